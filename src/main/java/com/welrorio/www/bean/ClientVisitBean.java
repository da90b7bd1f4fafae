/*
 * Holds one client visit record read from JSON, with face and phone visit type codes mapped to
 * string resource ids. The String overload parses the text and passes it to the JSONObject
 * overload. That overload reads every key with a fallback, so missing keys never throw.
 */
package com.welrorio.www.bean;

import com.jalrito.www.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientVisitBean {
	
	public static final int VISIT_TYPE_FACE = 1;
	public static final int VISIT_TYPE_PHONE = 2;
	public static final int[][] ARR_VISIT_TYPE = new int[][] {
		{ VISIT_TYPE_FACE,  R.string.visit_type_face },
		{ VISIT_TYPE_PHONE, R.string.visit_type_phone }, 
	};
	
	public int id = 0;
	public int clientId = 0;
	public int keyPersonId = 0;
	public int type = 0;
	public String time = "";
	public String clientName = "";
	public String keypersonName = "";
	public int businessStatus = 0;
	public String originData = "";
	public int flg_editable = 0;
	
	/**
	* 通过json字符串获取对象
	* @param strObj
	* @return
	 */
	public static ClientVisitBean getBean(String strObj) {
		// If parsing fails, the empty object is used, giving a bean whose fields all keep their
		// defaults.
		JSONObject jObj = new JSONObject();
		try {
			jObj = new JSONObject(strObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getBean(jObj);
	}
	
	/**
	 * 通过JSONObject对象获取实例
	 * @param jObj
	 * @return
	 */
	public static ClientVisitBean getBean(JSONObject jObj) {
		ClientVisitBean bean = new ClientVisitBean();
		bean.originData = jObj.toString();
		// Missing ids default to 0 here, whereas ClientBean defaults a missing client id to -1.
		bean.id = jObj.optInt("client_visit_id", 0);
		bean.clientId = jObj.optInt("client_id", 0);
		bean.keyPersonId = jObj.optInt("key_person_id", 0);
		bean.type = jObj.optInt("client_visit_type", 0);
		bean.time = jObj.optString("client_visit_time", "");
		bean.clientName = jObj.optString("client_name", "");
		bean.keypersonName = jObj.optString("key_person_name", "");
		bean.businessStatus = jObj.optInt("business_status", 0);
		// Keeps the raw integer flag; nothing here limits it to 0 or 1.
		bean.flg_editable = jObj.optInt("flg_editable", 0);
		return bean;
	}
}
