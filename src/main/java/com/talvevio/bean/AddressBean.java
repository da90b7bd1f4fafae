/*
 * Turns one address record from the server's JSON into a flat bean of strings, and turns a bean
 * back into JSON. Either getBean overload gives a usable bean, falling back to default values when
 * the input is null, unparsable or missing keys. Callers can keep the raw JSON in orginData and
 * read the joined display text from fullContent.
 */
package com.talvevio.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressBean {
	/*
	 * "address_id"
	 * "province_id"
	 * "city_id"
	 * "district_id"
	 * "address_content"
	 * "address_zipcode"
	 * "address_name"
	 * "address_phone"
	 * "address_default_status"
	 * 
	 */	
	
	public String id = "-1";
	/**
	 * The four id fields keep "-1" unless the JSON carries address_id.
	 */
	public String provinceId = "-1";
	public String cityId = "-1";
	public String districtId = "-1";
	public String content = "-1";
	public String zipcode = "";
	public String name = "";
	public String phone = "";
	public String defaultStatus = "0";
	public String districtTitle = "";
	public String cityTitle = "";
	public String provinceTitle = "";
	public String fullContent = "";
	public String orginData = "";
	
	public static AddressBean getBean(JSONObject jObj) {
		AddressBean addressBean = new AddressBean();
		
		// Keeps the input exactly as it arrived; a null object leaves "" here and every other
		// field at its default.
		addressBean.orginData = null != jObj ? jObj.toString() : "";
		
		if ( null != jObj ) {
			// The four ids are read together only when address_id is present, so an object without
			// it keeps "-1" in all four, even if province_id and the others are there.
			if ( jObj.has("address_id") ) {
				addressBean.id = jObj.optString("address_id");
				addressBean.provinceId = jObj.optString("province_id");
				addressBean.cityId = jObj.optString("city_id");
				addressBean.districtId = jObj.optString("district_id");
			}
			
			
			// optString gives "" for a missing key, so these fields lose their defaults once the
			// object is non-null; content becomes "" rather than "-1".
			addressBean.content = jObj.optString("address_content");
			addressBean.zipcode = jObj.optString("address_zipcode");
			addressBean.name = jObj.optString("address_name");
			addressBean.phone = jObj.optString("address_phone");
			addressBean.districtTitle = jObj.optString("district_title");
			addressBean.provinceTitle = jObj.optString("province_title");
			addressBean.cityTitle = jObj.optString("city_title");
			
			if ( jObj.has("address_default_status") ) {
				addressBean.defaultStatus = jObj.optString("address_default_status");
			}

			// Joined with no separator: titles "A", "B", "C" and content "12 Road" give "ABC12
			// Road".
			addressBean.fullContent = addressBean.provinceTitle 
					+ addressBean.cityTitle
					+ addressBean.districtTitle
					+ addressBean.content;
		}
		
		return addressBean;
	}

	public static AddressBean getBean(String strBean) {
		// If parsing fails, this empty object is used, so the result has ids "-1", defaultStatus
		// "0", "" text fields and orginData "{}".
		JSONObject jObj = new JSONObject();
		try {
			jObj = new JSONObject(strBean);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return AddressBean.getBean(jObj);
	}
	
	/**
	 * Writes the keys getBean reads, but not fullContent or orginData; getBean on this output
	 * rebuilds fullContent from the titles.
	 */
	public String toJsonString() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("address_id", this.id);
			jObj.put("province_id", this.provinceId);
			jObj.put("city_id", this.cityId);
			jObj.put("district_id", this.districtId);
			jObj.put("address_content", this.content);
			jObj.put("address_zipcode", this.zipcode);
			jObj.put("address_name", this.name);
			jObj.put("address_phone", this.phone);
			jObj.put("address_default_status", this.defaultStatus);
			jObj.put("district_title", this.districtTitle);
			jObj.put("city_title", this.cityTitle);
			jObj.put("province_title", this.provinceTitle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jObj.toString();
	}

}
