/*
 * Parses a promotion entry from JSON that carries an image, a count and a nested topic object,
 * which TopicBean parses.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

public class TopicPromotionBean {
    public String id = "-1";
    public String topicId = "";
    public String image = "";
    public int customerCount = 0;
    public TopicBean topicBean = null;

    public String originData = "";

    public static TopicPromotionBean getBean(JSONObject jObj) {
        TopicPromotionBean bean = new TopicPromotionBean();
        bean.originData = jObj.toString();

        try {
            // id and topicId both come from "topic_id", so they always hold the same value after a
            // full parse.
            bean.id = jObj.getString("topic_id");
            bean.topicId = jObj.getString("topic_id");
            bean.image = jObj.getString("topic_promotion_image");
            bean.customerCount = jObj.getInt("customer_count");
            // Read last. A missing or non-object "topic" throws here and leaves topicBean null, so
            // users of topicBean must handle null.
            bean.topicBean = TopicBean.getBean(jObj.getJSONObject("topic"));
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bean;
    }
}
