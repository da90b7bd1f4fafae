/*
 * Parses one review of a topic reply from JSON with required get reads, keeping the raw text in
 * originData. The first missing key stops parsing and leaves that field and the later ones at
 * their defaults.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

public class TopicReplyReviewBean {
    public String id = "-1";
    public String customerId = "";
    public String content = "";
    public String timeCreated = "";
    public String customerNickName = "";
    public String customerAvatar = "";
    public String rankTitle = "";

    public String originData = "";

    public static TopicReplyReviewBean getBean(JSONObject jObj) {
        TopicReplyReviewBean bean = new TopicReplyReviewBean();
        bean.originData = jObj.toString();
        try {
            // Same key order as the declarations. For example, a missing "customer_avatar" still
            // leaves id through customerNickName filled, but rankTitle stays "".
            bean.id = jObj.getString("topic_reply_review_id");
            bean.customerId = jObj.getString("customer_id");
            bean.content = jObj.getString("topic_reply_review_content");
            bean.timeCreated = jObj.getString("topic_reply_review_time_create");
            bean.customerNickName = jObj.getString("customer_nickname");
            bean.customerAvatar = jObj.getString("customer_avatar");
            bean.rankTitle = jObj.getString("customer_ranktitle");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bean;
    }
}
