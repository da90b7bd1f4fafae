/*
 * Reads a finished exam's result and its list of answer records from JSON. getBean(JSONObject)
 * fills the header fields, then builds one Answer per entry of "answer_list". The String overload
 * parses text first and falls back to an empty object on bad input. All reads use throwing
 * getters, so a missing key ends parsing at that point.
 */
package com.welrorio.www.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>标题: ExamHistoryBean类</p>
 */
public class ExamHistoryBean {
	public String id = "-1";
	public String title = "";
	public String average = "0";
	public String score = "0";
	public ArrayList<Answer> listAnswer = new ArrayList<Answer>();
	public String originData = "";
	
	/**
	 * <p>标题: 通过json对象获取ExamHistoryBean实例</p>
	 *
	 * @param jObj
	 * @return
	 */
	public static ExamHistoryBean getBean(JSONObject jObj) {
		ExamHistoryBean examHistory = new ExamHistoryBean();
		examHistory.originData = jObj.toString();
		try {
			examHistory.id = jObj.getString("exam_id");
			examHistory.title = jObj.getString("exam_title");
			// average reads point_avg and score reads score_total; the field names differ from the
			// keys.
			examHistory.average = jObj.getString("point_avg");
			examHistory.score = jObj.getString("score_total");
			
			JSONArray jArrAnswer = jObj.getJSONArray("answer_list");
			int len = jArrAnswer.length();
			for (int i = 0; i < len; i++) {
				// If an entry is not an object, the loop stops and answers added before it are
				// kept. A failure inside Answer.getBean is caught there, and a partly filled
				// Answer is still added.
				examHistory.listAnswer.add(Answer.getBean(jArrAnswer.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return examHistory;
	}
	
	/**
	 * <p>标题: 通过json字符串获取ExamHistoryBean实例</p>
	 *
	 * @param strObj
	 * @return
	 */
	public static ExamHistoryBean getBean(String strObj) {
		JSONObject jObj = new JSONObject();
		try {
			jObj = new JSONObject(strObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getBean(jObj);
	}
	
	/**
	 * <p>标题: 答案Bean</p>
	 */
	public static class Answer {
		public String id = "-1";
		public String examId = "-1";
		public String score = "0";
		public String point = "0";
		public String timeBegin = "";
		
		/**
		 * Fields are read in order, so a missing key leaves that field and every later one at its
		 * default.
		 */
		public static Answer getBean(JSONObject jObj) {
			Answer answer = new Answer();
			try {
				answer.id = jObj.getString("answer_id");
				answer.examId = jObj.getString("exam_id");
				answer.score = jObj.getString("answer_score");
				answer.point = jObj.getString("answer_point");
				answer.timeBegin = jObj.getString("answer_time_begin");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return answer;
		}
	}
}
