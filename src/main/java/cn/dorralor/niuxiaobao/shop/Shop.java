/*
 * Model of one store, built from a JSON object returned by the store endpoints and passed between
 * screens as a Serializable intent extra. Its certificate is held as a nested ShopCertificate when
 * present.
 */
package cn.dorralor.niuxiaobao.shop;

import cn.dorralor.niuxiaobao.misc.MiscHelper;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Shop implements Serializable
{
  public String id;
  public String name;
  public String province;
  public String city;
  public String area;
  public String placeId;
  public String address;

  public ArrayList<String> images = new ArrayList<>();
  double longitude;
  double latitude;

  public String certificateId;
  public String serviceFee;
  public String boss;
  public String storeBoss;

  public int todayOrderTotal;
  public int allOrderTotal;

  public ShopCertificate certificate;

  public String getPassStatus()
  {
    return certificate == null ? null : certificate.isPass;
  }

  public Shop(JSONObject object)
  {
    id = object.optString("id");
    name = object.optString("name");
    // Missing coordinates fall back to one fixed default point rather than to zero.
    longitude = object.optDouble("longitude", 102.726103851);
    latitude = object.optDouble("latitude", 25.04443635);
    province = object.optString("province");
    city = object.optString("city");
    area = object.optString("area");
    placeId = object.optString("place_id");
    address = object.optString("address");

    certificateId = object.optString("icertificate_id");
    // sxmoney is read as an integer in hundredths and shown with two decimals, e.g. 1234 becomes
    // 12.34.
    serviceFee = String.format("%.2f", object.optInt("sxmoney") / 100.0);
    boss = object.optString("boss");
    storeBoss = object.optString("store_boss");
    images = MiscHelper.parseImageList(object.optString("img_json"));
    todayOrderTotal = object.optInt("totay_order_total");
    allOrderTotal = object.optInt("all_order_total");

    JSONObject certificateObj = object.optJSONObject("icertificate");
    // certificate stays null when there is no icertificate object, and getPassStatus then reports
    // null.
    if (certificateObj != null) {
      certificate = new ShopCertificate(certificateObj);
    }
  }
}
