/*
 * Builds a tree of regions from nested JSON arrays, where each node is [id, title] or [id, title,
 * [children...]]. The top-level array holds the roots, and each root is parsed recursively through
 * DistrictBean.getBean.
 */
package com.talvevio.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AreaBean {
	public ArrayList<DistrictBean> listDistrict = new ArrayList<DistrictBean>();
	
	public static AreaBean getBean(String strData) {
		JSONArray datas = new JSONArray();
		
		try {
			// On a parse error, datas stays empty, so the result has an empty listDistrict.
			datas = new JSONArray(strData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return AreaBean.getBean(datas);
	}

	public static AreaBean getBean(JSONArray datas) {
		AreaBean areaBean = new AreaBean();
		
		try {
			int len = datas.length();
			
			// A JSONException stops the loop, and the nodes added before it are kept.
			for ( int i=0; i<len; i++ ) {
				areaBean.listDistrict.add(DistrictBean.getBean(datas.getJSONArray(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return areaBean;
	}
	
	public static class DistrictBean {
		public String id = "-1";
		public String title = "";
		/**
		 * Null for a two-element node, so callers must check it before walking the tree.
		 */
		public ArrayList<DistrictBean> children;
		
		public static DistrictBean getBean(JSONArray datas) {
			DistrictBean districtBean = new DistrictBean();
			
			try {
				districtBean.id = datas.getString(0);
				districtBean.title = datas.getString(1);
				
				// Example: ["1","X",[["11","Y"]]] gives id "1", title "X" and one child with id
				// "11"; ["2","Z"] leaves children null.
				if ( datas.length() > 2) {
					districtBean.children = new ArrayList<AreaBean.DistrictBean>();
					JSONArray jArrChild = datas.getJSONArray(2);
					
					int len = jArrChild.length();
					
					for ( int i=0; i<len; i++ ) {
						districtBean.children.add(DistrictBean.getBean(jArrChild.getJSONArray(i)));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return districtBean;
		}
	}
}
