/*
 * Converts one project history JSON object into a bean using only opt reads. Missing keys take the
 * given fallbacks, so no exception handling is needed. Unlike ProjectBean, it keeps no copy of the
 * raw JSON text.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

/**
 * 项目需求实体
 */

public class ProjectHistoryBean {
    public int id = 0;
    public int projectId = 0;
    public int clientVisitId = 0;
    public String demand = "";
    public String price = "";
    public String progressDesc = "";
    public int progress = 0;
    public String timeCreate = "";
    public String projectName = "";
    public int flgEditable = 0;

    public static ProjectHistoryBean getBean(JSONObject jObj) {
        ProjectHistoryBean bean = new ProjectHistoryBean();

        bean.id = jObj.optInt("project_history_id", 0);
        bean.projectId = jObj.optInt("project_id", 0);
        bean.clientVisitId = jObj.optInt("client_visit_id", 0);
        bean.demand = jObj.optString("project_demand", "");
        // The fallback is "0.00", not the initializer "", so a parsed bean without business_price
        // shows a zero amount rather than a blank.
        bean.price = jObj.optString("business_price", "0.00");
        bean.progressDesc = jObj.optString("project_progress_desc", "");
        bean.progress = jObj.optInt("project_progress", 0);
        bean.timeCreate = jObj.optString("project_history_time_create", "");
        bean.projectName = jObj.optString("project_name", "");
        bean.flgEditable = jObj.optInt("flg_editable", 0);

        return bean;
    }
}
