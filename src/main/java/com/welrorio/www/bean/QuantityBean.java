/*
 * Reads a customer entry from JSON in one of two layouts, chosen by QuantityType. The two layouts
 * differ only in which timestamp fills timeCreate.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

public class QuantityBean {
    /**
     * Selects the timestamp key: TYPE_REGISTER reads customer_time_create and TYPE_ACTIVE reads
     * customer_time_lastlogin.
     */
    public static enum QuantityType { TYPE_REGISTER, TYPE_ACTIVE }

    public String customerId = "-1";
    public String name = "";
    public String timeCreate = "";

    public static QuantityBean getBean(JSONObject jObj, QuantityType type) {
        QuantityBean bean = new QuantityBean();

        try {
            // A null type makes equals throw a NullPointerException. The catch absorbs it and the
            // bean is returned with all defaults.
            if(type.equals(QuantityType.TYPE_REGISTER)) {
                bean.customerId = jObj.getString("customer_id");
                bean.name = jObj.getString("customer_name");
                bean.timeCreate = jObj.getString("customer_time_create");
            }
            else if(type.equals(QuantityType.TYPE_ACTIVE)) {
                bean.customerId = jObj.getString("customer_id");
                bean.name = jObj.getString("customer_name");
                bean.timeCreate = jObj.getString("customer_time_lastlogin");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bean;
    }
}
