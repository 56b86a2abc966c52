/*
 * Holds one claim record built from a JSON object; each field is read with optString, so a missing
 * key leaves an empty string rather than null.
 */
package cn.dorralor.niuxiaobao.orders;

import java.io.Serializable;

import org.json.JSONObject;

public class ClaimInfo implements Serializable {
	String id;
	String idcardZm;
	String idcardFm;
	String phoneImage1;
	String phoneVideo;
	String isPass;
	String orderId;
	public ClaimInfo(JSONObject data) {
		id = data.optString("id");
		idcardZm = data.optString("idcard_zm");
		idcardFm = data.optString("idcard_fm");
		phoneImage1 = data.optString("phone_image_1");
		phoneVideo = data.optString("phone_video");
		isPass = data.optString("is_pass");
		orderId = data.optString("order_id");
	}
}
