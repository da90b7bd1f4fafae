/*
 * Reads one message from JSON: title and content are optional, while id, status and creation time
 * use throwing getters.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

/**
 * 消息Bean
 */
public class MessageBean {
	public String id = "-1";
	public String title = "";
	public String content = "";
	public int status = 1;
	public String timeCreate = "";

	/**
	 * 获取实例
	 * @param jObj
	 * @return
	 */
	public static MessageBean getBean(JSONObject jObj) {
		MessageBean msg = new MessageBean();
		try {	
			msg.id = jObj.getString("message_id");
			msg.title = jObj.optString("message_title", "");
			msg.content = jObj.optString("message_content", "");
			// If message_status is absent or not numeric, status keeps its default of 1 and
			// timeCreate stays empty.
			msg.status = jObj.getInt("message_status");
			msg.timeCreate = jObj.getString("message_time_create");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return msg;
	}
}
