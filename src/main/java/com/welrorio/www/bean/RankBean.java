/*
 * Parses a ranking row from JSON whose key names depend on RankType. Each type reads its own
 * prefixed id, score and value keys, and then customer_id is read optionally.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

public class RankBean {
    /**
     * Picks the key family: CUSTOMER reads rank_customer_sales_*, SUPERVISOR reads
     * rank_customer_supervisor_*, and REGION reads rank_region_*.
     */
    public static enum RankType { CUSTOMER, SUPERVISOR, REGION }
    public String id = "-1";
    public String score = "";
    public String value = "";
    public String name = "";
    public String customerId = "";

    public static RankBean getBean(JSONObject jObj, RankType type) {
        RankBean bean = new RankBean();

        try {
            if(type.equals(RankType.CUSTOMER)) {
                bean.id = jObj.getString("rank_customer_sales_id");
                bean.score = jObj.getString("rank_customer_sales_score");
                bean.value = jObj.getString("rank_customer_sales_value");
                // CUSTOMER and SUPERVISOR take the name from customer_name, while REGION takes it
                // from rank_region_name.
                bean.name = jObj.getString("customer_name");
            }
            else if(type.equals(RankType.SUPERVISOR)) {
                bean.id = jObj.getString("rank_customer_supervisor_id");
                bean.score = jObj.getString("rank_customer_supervisor_score");
                bean.value = jObj.getString("rank_customer_supervisor_value");
                bean.name = jObj.getString("customer_name");
            }
            else if(type.equals(RankType.REGION)) {
                bean.id = jObj.getString("rank_region_id");
                bean.score = jObj.getString("rank_region_score");
                bean.value = jObj.getString("rank_region_value");
                bean.name = jObj.getString("rank_region_name");
            }

            // optString without a fallback gives "" when the key is absent. This line is reached
            // only if every getString above succeeded, so a missing ranking key also leaves
            // customerId at "".
            bean.customerId = jObj.optString("customer_id");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bean;
    }
}
