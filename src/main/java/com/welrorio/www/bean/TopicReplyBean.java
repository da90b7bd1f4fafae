/*
 * Converts a topic reply between JSON and bean fields. getBean reads required keys with get
 * methods and an optional image array. The String overload parses text first. toJsonString writes
 * the same keys back, so its output can be fed to getBean(String) to rebuild the reply. originData
 * keeps the text the bean was parsed from.
 */
package com.welrorio.www.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicReplyBean {
    public String id = "-1";
    public String customerId = "";
    public String content = "";
    public ArrayList<String> image = new ArrayList<String>();
    public int countShare = 0;
    public int countLike = 0;
    public int countReview = 0;
    public String timeCreated = "";
    public String customerNickName = "";
    public String customerAvatar = "";
    /**
     * Filled from the integer key "liked". It is written back under that same key by toJsonString.
     */
    public int like = 0;
    public String rankTitle = "";
    public String originData = "";

    public static TopicReplyBean getBean(JSONObject jObj) {
        TopicReplyBean bean = new TopicReplyBean();
        bean.originData = jObj.toString();
        try {
            // Required keys are read in order. The first missing or mistyped one aborts the rest,
            // which keep their defaults, including the image list.
            bean.id = jObj.getString("topic_reply_id");
            bean.customerId = jObj.getString("customer_id");
            bean.content = jObj.getString("topic_reply_content");
            bean.countShare = jObj.getInt("topic_reply_count_share");
            bean.countLike = jObj.getInt("topic_reply_count_like");
            bean.countReview = jObj.getInt("review_count");
            bean.timeCreated = jObj.getString("topic_reply_time_create");
            bean.customerNickName = jObj.getString("customer_nickname");
            bean.customerAvatar = jObj.getString("customer_avatar");
            bean.like = jObj.getInt("liked");
            bean.rankTitle = jObj.getString("customer_ranktitle");

            // optJSONArray returns null when the key is absent or not an array. length() then
            // throws a NullPointerException that the catch absorbs, leaving image empty. Because
            // this block runs last, all scalar fields are already set.
            JSONArray jArrImage = jObj.optJSONArray("topic_reply_image");
            for(int i = 0, len = jArrImage.length(); i < len; i++) {
                bean.image.add(jArrImage.getString(i));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bean;
    }

    /**
     * Malformed text leaves jObj empty, producing a bean with originData "{}" and default fields.
     */
    public static TopicReplyBean getBean(String strObj) {
        JSONObject jObj = new JSONObject();
        try {
            jObj = new JSONObject(strObj);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        return TopicReplyBean.getBean(jObj);
    }
    
    /**
     * Serializes every field that getBean reads, under the same key names, but not originData.
     * Parsing the result sets originData to this new text. Images are written in list order.
     */
    public String toJsonString() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("topic_reply_id", id);
            jObj.put("customer_id", customerId);
            jObj.put("topic_reply_content", content);
            jObj.put("topic_reply_count_share", countShare);
            jObj.put("topic_reply_count_like", countLike);
            jObj.put("review_count", countReview);
            jObj.put("topic_reply_time_create", timeCreated);
            jObj.put("customer_nickname", customerNickName);
            jObj.put("customer_avatar", customerAvatar);
            jObj.put("liked", like);
            jObj.put("customer_ranktitle", rankTitle);
            
            JSONArray jArrImage = new JSONArray();
            for(String strImage : image) {
            	jArrImage.put(strImage);
            }
            jObj.put("topic_reply_image", jArrImage);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        
        return jObj.toString();
    }
}
