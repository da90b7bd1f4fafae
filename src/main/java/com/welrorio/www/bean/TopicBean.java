/*
 * Parses a topic from a JSON object, or from JSON text through the String overload. The overload
 * falls back to an empty object when the text is malformed. TopicPromotionBean also uses this
 * parser for its nested topic.
 */
package com.welrorio.www.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicBean {
    public String id = "-1";
    public String title = "";
    public String desc = "";
    public String deadline = "";
    public int customerCount = 0;

    public String originData = "";

    public static TopicBean getBean(JSONObject jObj) {
        TopicBean bean = new TopicBean();
        bean.originData = jObj.toString();

        try {
            // The four getString reads are required and stop at the first missing key.
            // customer_count is optional and defaults to 0, but it is read only if all four
            // succeed.
            bean.id = jObj.getString("topic_id");
            bean.title = jObj.getString("topic_title");
            bean.desc = jObj.getString("topic_desc");
            bean.deadline = jObj.getString("topic_date_deadline");
            bean.customerCount = jObj.optInt("customer_count");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bean;
    }

    /**
     * On invalid text, jObj stays empty, so the bean has originData "{}" and default fields.
     */
    public static TopicBean getBean(String strObj) {
        JSONObject jObj = new JSONObject();
        try {
            jObj = new JSONObject(strObj);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        return TopicBean.getBean(jObj);
    }
}
