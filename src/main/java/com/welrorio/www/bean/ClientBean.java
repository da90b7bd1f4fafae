/*
 * Holds a client record read from JSON, with two client type codes mapped to string resource ids
 * for display. The String overload parses the text and passes it to the JSONObject overload. That
 * overload reads each key with a default, so an absent key leaves the field at its initial value.
 */
package com.welrorio.www.bean;

import com.jalrito.www.R;

import org.json.JSONObject;

public class ClientBean {
	
	public static final int CLIENT_TYPE_DEALER = 1;
	public static final int CLIENT_TYPE_FINAL = 2;
	/**
	 * Each row pairs a type code with its label resource id; lookups must match on column 0, since
	 * row order is not tied to the code value.
	 */
	public static final int[][] ARR_CLIENT_TYPE = new int[][] {
		{ CLIENT_TYPE_DEALER, R.string.client_type_dealer },
		{ CLIENT_TYPE_FINAL,  R.string.client_type_final },
	};
	
	public int id = -1;
	public int type = 0;
	public String name = "";
	public int provinceId = 0;
	public int cityId = 0;
	public int industryCategoryId = 0;
	public String desc = "";
	public String business = "";
	public String cityTitle = "";
	public String provinceTitle = "";
	public String originData = "";
	
	/**
	* 通过json字符串获取对象
	* @param strJobj
	* @return
	 */
	public static ClientBean getBean(String strJobj) {
		// Starts as an empty object so that unparseable text still yields a bean with every field
		// at its default.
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
	public static ClientBean getBean(JSONObject jObj) {
		ClientBean bean = new ClientBean();
		// jObj must not be null, since toString runs before the try block.
		bean.originData = jObj.toString();
		try {
			bean.id = jObj.optInt("client_id", -1);
			bean.type = jObj.optInt("client_type", 0);
			bean.name = jObj.optString("client_name", "");
			bean.provinceId = jObj.optInt("province_id", 0);
			bean.cityId = jObj.optInt("city_id", 0);
			bean.industryCategoryId = jObj.optInt("industry_category_id", 0);
			bean.desc = jObj.optString("client_desc", "");
			bean.business = jObj.optString("client_business", "");
			bean.cityTitle = jObj.optString("city_title", "");
			bean.provinceTitle = jObj.optString("province_title", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}

}
