/*
 * Builds a survey entry from JSON with opt reads and keeps the raw JSON text in originData.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

public class SurveyBean {
    public String id = "-1";
    public String title = "";
    public String score = "0";
    public String deadline = "";
    public int feedbackId = 0;
    public String originData = "";

    public static SurveyBean getBean(JSONObject jObj) {
        SurveyBean bean = new SurveyBean();
        bean.originData = jObj.toString();
        try {
            // A missing survey_id yields "0", while the field's own initializer is "-1".
            bean.id = jObj.optString("survey_id", "0");
            bean.title = jObj.optString("survey_title", "");
            bean.score = jObj.optString("survey_score", "0");
            bean.feedbackId = jObj.optInt("feedback_id", 0);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bean;
    }
}
