/*
 * Reads an exam summary from JSON using throwing getters, so the first missing or mistyped key
 * stops parsing and later fields keep their defaults.
 */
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
		ExamBean exam = new ExamBean();
		// Set before the try, so the full input text is kept even when parsing fails partway.
		exam.originData = jObj.toString();
		try {
			exam.id = jObj.getString("exam_id");
			exam.title = jObj.getString("exam_title");
			exam.score = jObj.getString("exam_score");
			exam.deadline = jObj.getString("exam_date_deadline");
			exam.unread = jObj.getInt("unread");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exam;
	}
}
