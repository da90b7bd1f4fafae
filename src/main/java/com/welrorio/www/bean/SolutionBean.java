/*
 * Builds a solution entry from JSON with opt reads, keeping the raw JSON text in originData.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

public class SolutionBean {
    public String id = "-1";
    public String title = "";
    public String image = "";
    public String desc = "";
    public String originData = "";

    public static SolutionBean getBean(JSONObject jObj) {
        SolutionBean bean = new SolutionBean();
        bean.originData = jObj.toString();
        // The opt reads never throw for missing keys, so there is no try block here, unlike most
        // sibling beans.
        bean.id = jObj.optString("solution_id", "-1");
        bean.title = jObj.optString("solution_title", "");
        bean.image = jObj.optString("solution_image", "");
        bean.desc = jObj.optString("solution_desc", "");

        return bean;
    }
}
