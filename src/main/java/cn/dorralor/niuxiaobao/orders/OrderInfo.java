/*
 * Holds one order parsed from a server JSON object and is passed between screens as a Serializable
 * extra. Missing keys read as empty strings.
 */
package cn.dorralor.niuxiaobao.orders;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderInfo implements Serializable {
	public String id;
	public String productId;
	public String storeId;
	public String userId;
	public String isPass;
	public String clientName;
	public String clientTel;
	public String idcardNo;
	public String idcardZm;//身份证正面照片
	public String idcardFm;//身份证反面照片
	public String phoneImage1;
	public String phoneImage2;
	public String phoneImage3;
	public String phoneImageImei;
	public String phoneVideo;
	public String telImei;
	public String phoneInfo;
	public String price;
	public String salePrice;
	public String mainImg;
	public ClaimInfo orderSafe;

	public OrderInfo(JSONObject data) {
		id = data.optString("id");
		productId = data.optString("product_id");
		storeId = data.optString("store_id");
		userId = data.optString("user_id");
		// A missing review state defaults to "wait", which OrderActivity.refreshStatus treats as
		// under review with the cancel button disabled.
		isPass = data.optString("is_pass","wait");
		clientName = data.optString("client_name");
		clientTel = data.optString("client_tel");
		telImei = data.optString("tel_imei");
		phoneInfo = data.optString("phone_info");
		idcardNo = data.optString("idcard_no");
		idcardZm = data.optString("idcard_zm");
		idcardFm = data.optString("idcard_fm");
		phoneImage1 = data.optString("phone_image_1");
		phoneImage2 = data.optString("phone_image_2");
		phoneImage3 = data.optString("phone_image_3");
		phoneImageImei = data.optString("phone_image_imei");
		phoneVideo = data.optString("phone_video");
		mainImg = data.optString("main_img");
		price = data.optString("price");
		salePrice = data.optString("sale_price");
		// Only the first entry of the ordersafe array is kept; when the array is absent or empty,
		// orderSafe stays null and the order screen offers a new claim instead of its status.
		JSONArray safes = data.optJSONArray("ordersafe");
		if (safes != null && safes.length() > 0) {
			orderSafe = new ClaimInfo(safes.optJSONObject(0));
		}
	}
}
