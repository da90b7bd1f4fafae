/*
 * Parses a JSON reply into public fields for items, detail, totalCount, success, addon and code,
 * and keeps the defaults for any field it could not read.
 */
package com.talvevio.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonData {
	public JSONArray items = new JSONArray();// 列表数据项
	public JSONObject addon = new JSONObject();// 附加数据项
	public String detail = "";// 提示说明
	public boolean success = false;// 是否成功
	public int totalCount = 0;// 总共有多少数据
	public int code = 200;// 提示编号，默认200
	public String originData;

	public JsonData(String res) {
		if (res != null) {
			originData = res;
			try {
				// Keys are read in order, and the first missing one throws and leaves that field
				// and all later ones at their defaults; without detail, success stays false. An
				// addon array is wrapped as {"data": array}.
				JSONObject jObj = new JSONObject(res);
				items = jObj.getJSONArray("items");
				detail = jObj.getString("detail");
				totalCount = jObj.getInt("totalCount");
				success = jObj.getBoolean("success");
				if(jObj.optJSONArray("addon")!=null){
				addon.put("data", jObj.getJSONArray("addon"));
				}else{
					addon = jObj.getJSONObject("addon");
				}
				code = jObj.getInt("code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
