/*
 * Builds a training entry from JSON with opt reads, keeping the raw JSON text in originData.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

public class TrainBean {
    public String id = "-1";
    public String title = "";
    public String image = "";
    public String score = "0";
    public String deadline = "";
    public int unread = 0;
    public String originData = "";

    public static TrainBean getBean(JSONObject jObj) {
        TrainBean bean = new TrainBean();
        bean.originData = jObj.toString();
        try {
            // A missing training_id yields "", not the initializer "-1". A missing score yields
            // "0", and a missing unread count yields 0.
            bean.id = jObj.optString("training_id", "");
            bean.title = jObj.optString("training_title", "");
            bean.image = jObj.optString("training_image", "");
            bean.score = jObj.optString("training_score", "0");
            bean.deadline = jObj.optString("training_date_deadline", "");
            bean.unread = jObj.optInt("unread", 0);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bean;
    }
}
