/*
 * Holds a key contact of a client, read from JSON with a default for every key, and builds a
 * display address from region titles and street text. The String overload parses the text and
 * passes it to the JSONObject overload; bad text gives a bean with all defaults.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

public class KeyPersonBean {
	
	public int id = -1;
	public int clientId = -1;
	public String name = "";
	public String position = "";
	public String landline = "";
	public String email = "";
	public String phone = "";
	public String birthday = "";
	public String desc = "";
	public int provinceId = 0;
	public int cityId = 0;
	public int districtId = 0;
	public String addressContent = "";
	public String fullAddress = "";
	
	public String provinceTitle = "";
	public String cityTitle = "";
	public String districtTitle = "";
	public String originData = "";
	
	/**
	* 通过json字符串获取对象
	* @param strJobj
	* @return
	 */
	public static KeyPersonBean getBean(String strJobj) {
		JSONObject jObj = new JSONObject();
		try {
			jObj = new JSONObject(strJobj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getBean(jObj);
	}
	
	/**
	 * 通过JSONObject对象获取实例
	 * @param jObj
	 * @return
	 */
	public static KeyPersonBean getBean(JSONObject jObj) {
		KeyPersonBean bean = new KeyPersonBean();
		bean.originData = jObj.toString();
		// An absent id reads as 0, not the initial -1 the field starts with.
		bean.id = jObj.optInt("key_person_id", 0);
		bean.clientId = jObj.optInt("client_id", 0);
		bean.name = jObj.optString("key_person_name", "");
		bean.position = jObj.optString("key_person_position", "");
		bean.landline = jObj.optString("key_person_landline", "");
		bean.email = jObj.optString("key_person_email", "");
		bean.phone = jObj.optString("key_person_phone", "");
		bean.birthday = jObj.optString("key_person_birthday", "");
		bean.provinceId = jObj.optInt("province_id", 0);
		bean.cityId = jObj.optInt("city_id", 0);
		bean.districtId = jObj.optInt("district_id", 0);
		bean.addressContent = jObj.optString("key_person_address_content", "");
		bean.desc = jObj.optString("key_person_desc", "");
		bean.provinceTitle = jObj.optString("province_title", "");
		bean.cityTitle = jObj.optString("city_title", "");
		bean.districtTitle = jObj.optString("district_title", "");
		// Must run after the titles are read. Joins four parts with single spaces and keeps empty
		// parts: province "A", city "B", an empty district and address "C" give "A B  C" with two
		// spaces in the middle.
		bean.fullAddress = String.format("%s %s %s %s", bean.provinceTitle, bean.cityTitle, bean.districtTitle, bean.addressContent);
		
		return bean;
	}
}
