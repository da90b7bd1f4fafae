/*
 * Builds a project entity from JSON with opt reads, so missing keys fall back to defaults instead
 * of throwing.
 */
package com.welrorio.www.bean;

import org.json.JSONObject;

/**
 * 项目实体
 */

public class ProjectBean {
    public int id = 0;
    public int keyPersonId = 0;
    public String name = "";
    public String timeCreate = "";
    public String keyPersonName = "";
    public String originData = "";
    public int progress = 0;
    public int flgSelectable = 0;

    public static ProjectBean getBean(JSONObject jObj) {
        ProjectBean bean = new ProjectBean();
        bean.originData = jObj.toString();
        try {
            // A missing project_id yields -1, not the field initializer 0. Every other field falls
            // back to the same value it is initialized with.
            bean.id = jObj.optInt("project_id", -1);
            bean.keyPersonId = jObj.optInt("key_person_id", 0);
            bean.name = jObj.optString("project_name", "");
            bean.timeCreate = jObj.optString("project_time_create", "");
            bean.keyPersonName = jObj.optString("key_person_name", "");
            bean.progress = jObj.optInt("project_progress", 0);
            bean.flgSelectable = jObj.optInt("flg_selectable", 0);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bean;
    }
}
