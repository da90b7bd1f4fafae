package com.welrorio.www.bean;

import org.json.JSONObject;

/**
 * 考试Bean
 */
public class ExamBean {
	public String id = "-1";
	public String title = "";
	public String score = "0";
	public String deadline = "";
	public int unread = 0;
	public String originData = "";
	
	/**
	 * 从JSONObject创建对象 
	 * @param jObj
	 * @return
	 */
	public static ExamBean getBean(JSONObject jObj) {
		ExamBean answer = new ExamBean();
		answer.originData = jObj.toString();
		try {
			answer.id = jObj.getString("exam_id");
			answer.title = jObj.getString("exam_title");
			answer.score = jObj.getString("exam_score");
			answer.deadline = jObj.getString("exam_date_deadline");
			answer.unread = jObj.getInt("unread");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return answer;
	}
}
