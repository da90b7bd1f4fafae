/*
 * Builds a category tree from JSON, recursing into the optional "children" array so that each node
 * holds its subcategories as CategoryBean instances. A null object yields a default bean with id
 * "-1".
 */
package com.welrorio.www.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryBean {
	public String id = "-1";
	public String title = "";
	public String desc = "";
	public String image = "";
	public String originData = "";
	public ArrayList<CategoryBean> children = new ArrayList<CategoryBean>();
	
	public static CategoryBean getBean(JSONObject jObj) {		
		CategoryBean bean = new CategoryBean();
		if (jObj != null) {
			bean.originData = jObj.toString();
			bean.id = jObj.optString("category_id", "-1");
			bean.title = jObj.optString("category_title", "");
			bean.desc = jObj.optString("category_desc", "");
			bean.image = jObj.optString("category_image", "");
			
			JSONArray jArr = jObj.optJSONArray("children");
			if (jArr != null) {
				int len = jArr.length();
				for (int i = 0; i < len; i++) {
					// For a non-object array entry, optJSONObject returns null, so a default child
					// is added rather than the entry being skipped.
					bean.children.add(getBean(jArr.optJSONObject(i)));
				}
			}
		}
		
		return bean;
	}
}
