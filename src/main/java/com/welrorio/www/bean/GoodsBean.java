/*
 * Reads a goods item from JSON; id, name, image and score must be present or parsing stops, while
 * flg_buy is optional and defaults to 0.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

public class GoodsBean {
	public String id = "-1";
	public String name = "";
	public String image = "";
	public String score = "0";
	public int flg_buy = 0;
	public String originData = "";
	
	/**
	 * 从json对象创建实例
	 * @param jObj
	 * @return
	 */
	public static GoodsBean getBean(JSONObject jObj) {
		GoodsBean goods = new GoodsBean();
		// Stored before the try, so the raw input is kept even on partial failure.
		goods.originData = jObj.toString();
		try {	
			goods.id = jObj.getString("goods_id");
			goods.name = jObj.getString("goods_name");
			goods.image = jObj.getString("goods_image");
			goods.score = jObj.getString("goods_score");
			goods.flg_buy = jObj.optInt("flg_buy", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return goods;
	}
}
