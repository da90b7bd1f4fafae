/*
 * Reads a notice from JSON, taking four keys, each with a default so an absent key never throws.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

/**
 * 通知Bean
 */
public class NoticeBean {
	
	/** 通知ID */
	public String id = "-1";
	/** 跳转页面 */
	public int targetType = 0;
	/** 跳转页面目标ID */
	public int targetId = 0;
	/** 内容图片 */
	public String image = "";
	
	/**
	 * 通过JSONObject获取实例
	 * @param jObj
	 * @return
	 */
	public static NoticeBean getBean(JSONObject jObj) {
		NoticeBean bean = new NoticeBean();
		
		// None of these reads throws for a missing key; a null jObj throws on the first call, is
		// caught, and yields a default bean.
		try {
			bean.id = jObj.optString("notice_id", "-1");
			bean.targetType = jObj.optInt("notice_target_type", 0);
			bean.targetId = jObj.optInt("notice_target_id", 0);
			bean.image = jObj.optString("notice_image_content", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bean;
	}

}
