/*
 * Holds one worker record read from a server JSON object; being Serializable lets it travel in
 * Intent extras between screens.
 */
package cn.dorralor.niuxiaobao.shop.employee;

import java.io.Serializable;

import org.json.JSONObject;

public class Employee implements Serializable {
	public String id;
	public String name;
	public String tel;
	public String headImg;
	public String openState;
	public boolean leader;
	
	public Employee(JSONObject object) {
		id = object.optString("id");
		name = object.optString("name");
		tel = object.optString("tel");
		headImg = object.optString("head_img");
		openState = object.optString("is_open");
		// True only for the exact value "on"; a missing key gives false.
		leader = "on".equals(object.optString("is_leader"));
	}
}
