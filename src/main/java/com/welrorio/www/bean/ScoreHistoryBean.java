/*
 * Parses a score history entry from JSON with opt reads and resolves its numeric type to a reason
 * string resource through a fixed lookup table. getBean fills the fields, and getReason reads only
 * type.
 */
package com.welrorio.www.bean;

import com.jalrito.www.R;

import org.json.JSONObject;

public class ScoreHistoryBean {
    /**
     * Indexed by type minus one, so position matters. Type 1 is the first entry and type 23 is the
     * last. Positions 8 and 9 hold the same resource, so types 8 and 9 give the same reason text.
     */
    private static final Integer[] reasons = { R.string.score_reason_for_train, R.string.score_reason_for_exam,
            R.string.score_reason_for_survey, R.string.score_reason_for_lottery, R.string.score_reason_for_order,
            R.string.score_reason_for_order_cancel, R.string.score_reason_for_login, R.string.score_reason_for_score_adjust,
            R.string.score_reason_for_score_adjust, R.string.score_reason_for_register, R.string.score_reason_for_weichant,
            R.string.score_reason_for_topic_speak, R.string.score_reason_for_reply_review, R.string.score_reason_for_reply_favorite,
            R.string.score_reason_for_upload_case, R.string.score_reason_for_download_file, R.string.score_reason_for_solution,
            R.string.score_reason_for_product, R.string.score_reason_for_news, R.string.score_reason_for_experience_interview,
            R.string.score_reason_for_experience_share, R.string.score_reason_for_magazine, R.string.score_reason_for_industry};

    public String id = "-1";
    public int type = 1;
    public String amount = "0";
    public String remark = "";
    public String timeCreate = "-1";
    public String typeTitle = "";

    public static ScoreHistoryBean getBean(JSONObject jObj) {
        ScoreHistoryBean bean = new ScoreHistoryBean();
        try {
            bean.id = jObj.optString("customer_score_id", "0");
            // A missing type yields 0, not the initializer 1, so getReason returns 0 for such
            // entries.
            bean.type = jObj.optInt("customer_score_type", 0);
            bean.amount = jObj.optString("customer_score_amount", "0");
            bean.remark = jObj.optString("customer_score_remark", "");
            bean.timeCreate = jObj.optString("customer_score_time_create", "");
            bean.typeTitle = jObj.optString("customer_score_type_title", "");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return bean;
    }

    public Integer getReason() {
        // Only types 1 to reasons.length (23) index the table. For example, type 5 returns
        // reasons[4], the order reason. Type 0 or 24 returns 0, which is not a valid Android
        // resource ID, so callers must check for it before passing it to getString.
        return type > 0 && type <= reasons.length ? reasons[type - 1] : Integer.valueOf(0);
    }
}
