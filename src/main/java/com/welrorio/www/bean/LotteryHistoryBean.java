/*
 * Reads one lottery history record from JSON with throwing getters, so the first absent key stops
 * parsing and later fields keep their defaults.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

public class LotteryHistoryBean {
	
	public String id = "-1";
	public String customerId = "-1";
	public String goodsId = "-1";
	public String goodsName = "";
	public String score = "0";
	public int status = 0;
	public String timeCreate = "";
	public String originData = "";
	
	/**
	 * 获取实例
	 * @param jObj
	 * @return
	 */
	public static LotteryHistoryBean getBean(JSONObject jObj) {
		LotteryHistoryBean bean = new LotteryHistoryBean();
		bean.originData = jObj.toString();
		try {
			bean.id = jObj.getString("lottery_history_id");
			bean.customerId = jObj.getString("customer_id");
			bean.goodsId = jObj.getString("goods_id");
			bean.goodsName = jObj.getString("goods_name");
			bean.score = jObj.getString("lottery_history_score");
			// status must be an integer or a numeric string; other text throws here and leaves
			// timeCreate empty.
			bean.status = jObj.getInt("lottery_history_status"); 
			bean.timeCreate = jObj.getString("lottery_history_time_create");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}
}
