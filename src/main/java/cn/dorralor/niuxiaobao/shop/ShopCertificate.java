/*
 * Holds the verification record nested in a store's JSON, read field by field with optString so
 * that missing keys become empty strings.
 */
package cn.dorralor.niuxiaobao.shop;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopCertificate implements Serializable
{
  public String id;
  public String idcardFront;
  public String idcardBack;
  public String businessLicense;
  public String handLicense;
  public String isPass;
  public String storeId;
  public String store;
  public String realName;
  public String idcardNo;

  public boolean isPassed()
  {
    // Only the exact value "on" counts as passed; an empty or any other is_pass value gives false,
    // and ProfileActivity then keeps the edit toggle.
    return "on".equals(isPass);
  }

  public ShopCertificate(JSONObject object)
  {
    id = object.optString("id");
    idcardFront = object.optString("idcard_zm");
    idcardBack = object.optString("idcard_fm");
    businessLicense = object.optString("business_license");
    handLicense = object.optString("hand_license");
    isPass = object.optString("is_pass");
    storeId = object.optString("store_id");
    store = object.optString("store");
    realName = object.optString("real_name");
    idcardNo = object.optString("idcard_no");
  }
}
