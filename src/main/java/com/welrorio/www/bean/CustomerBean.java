/*
 * Converts a customer profile between JSON and a CustomerBean in both directions. getBean reads
 * each key with a default, and the String overload parses text first. toJsonString writes back the
 * same fourteen keys that getBean reads, so a bean can be stored as text and rebuilt.
 */
package com.welrorio.www.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerBean {
	
	public String id = "-1";
	public String name = "";
	public String type = "";
	public String nickName = "";
	public String email = "";
	public String phone = "";
	public String code = "";
	public String region = "";
	public String avatar = "";
	public String score = "";
	public String channelCode = "";
	public int industryCategoryId = 0;
	public String positon = "";
	public String password = "";
	
	/**
	* 通过json对象获取对象
	* @param jObj
	* @return
	 */
	public static CustomerBean getBean(JSONObject jObj) {
		CustomerBean bean = new CustomerBean();
		bean.id = jObj.optString("customer_id", "-1");
		bean.name = jObj.optString("customer_name", "");
		bean.email = jObj.optString("customer_email", "");
		// An absent type falls back to "1", not to the empty string used by the other text fields.
		bean.type = jObj.optString("customer_type", "1");
		bean.phone = jObj.optString("customer_phone", "");
		bean.code = jObj.optString("customer_code", "");
		bean.avatar = jObj.optString("customer_avatar", "");
		bean.nickName = jObj.optString("customer_nickname", "");
		bean.score = jObj.optString("customer_score", "");
		bean.region = jObj.optString("region", "");
		bean.password = jObj.optString("password", "");
		bean.channelCode = jObj.optString("channel_code", "");
		bean.industryCategoryId = jObj.optInt("industry_category_id", 0);
		bean.positon = jObj.optString("customer_position", "");
		
		return bean;
	}
	
	/**
	* 通过json字符串获取实例
	* @param strJObj
	* @return
	 */
	public static CustomerBean getBean(String strJObj) {
		// Unparseable text leaves this empty object, so the result has every field at its default.
		JSONObject jObj = new JSONObject();
		try {
			jObj = new JSONObject(strJObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getBean(jObj);
	}
	
	/**
	* 将属性保存为Json字符串
	* @return
	 */
	public String toJsonString() {
		// Key names mirror those read in getBean(JSONObject); changing one side without the other
		// breaks rebuilding a bean from this text.
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("customer_id", id);
			jObj.put("customer_name", name);
			jObj.put("customer_email", email);
			jObj.put("customer_type", type);
			jObj.put("customer_phone", phone);
			jObj.put("customer_code", code);
			jObj.put("customer_avatar",avatar);
			jObj.put("customer_nickname", nickName);
			jObj.put("customer_score", score);
			jObj.put("region", region);
			jObj.put("password", password);
			jObj.put("channel_code", channelCode);
			// industryCategoryId is written as a number, the only non-string value here.
			jObj.put("industry_category_id", industryCategoryId);
			jObj.put("customer_position", positon);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jObj.toString();
	}
}
