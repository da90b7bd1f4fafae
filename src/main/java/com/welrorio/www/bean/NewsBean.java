/*
 * Reads a news list entry from JSON text or from an object. The String overload falls back to an
 * empty object on bad text, and the object overload stops at the first missing key.
 */
package com.welrorio.www.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsBean {
	
	public String id = "-1";
	public String title = "";
	public String desc = "";
	public String categoryId = "0";
	public String originData = "";
	
	/**
	* 通过json字符串获取对象
	* @param strObj
	* @return
	 */
	public static NewsBean getBean(String strObj) {
		JSONObject jObj = new JSONObject();
		try {
			jObj = new JSONObject(strObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getBean(jObj);
	}
	
	/**
	* 通过JSONObject获取实例
	* @param jObj
	* @return
	 */
	public static NewsBean getBean(JSONObject jObj) {
		NewsBean bean = new NewsBean();
		// Set before the try, so it is filled even when later keys are missing.
		bean.originData = jObj.toString();
		try {	
			bean.id = jObj.getString("news_id");
			bean.title = jObj.getString("news_title");
			bean.desc = jObj.getString("news_desc");
			bean.categoryId = jObj.getString("news_category_id");
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return bean;
	}
}
