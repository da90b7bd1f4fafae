/*
 * Abstract base for one question in a form built from a JSON config. The constructor inflates a
 * shared layout holding an index label, a title and a scroll area, fills in the label and title,
 * and takes the field name from the first option's id. Subclasses put their own input views into
 * svContent and report answers through getValueMap, which validate reads to decide whether a
 * required field is empty. Subclasses that override initValue apply stored answers first and then
 * call up so that isInitValue is set. destory, markAnswer and addFooterView do nothing here and
 * are overridden where a field needs them.
 */
package com.talvevio.field;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.www.R;
import com.talvevio.utils.AndroidUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseField {
	protected static final String QUESTION_TYPE = "question_type";
	protected static final String OPTION_ID = "option_id";
	protected static final String QUESTION_TITLE = "question_title";
	protected static final String OPTION_TITLE = "option_title";
	protected static final String QUESTION_ID = "question_id";
	protected static final String OPTION_LIST = "option_list";

	protected TextView tvIndex, tvTitle;
	protected ScrollView svContent;
	protected String name;// id（提交用与此id对应的内容）
	/**
	 * Zero-based position; the visible label shows index + 1.
	 */
	protected int index; // 0 1 2 3
	protected JSONObject config;
	/**
	 * A subclass that sets this to true, as DisplayField does, makes validate return NO_ERROR
	 * without reading any values.
	 */
	protected Boolean isAllowBlank = false;// 默认非空
	protected LinearLayout layout;
	protected boolean isInitValue = false;
	protected ViewGroup.LayoutParams matchLayoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	protected Context context;
	protected JSONArray options;

	/**
	 * config input
	 * 
	 * @param context
	 * @throws JSONException
	 */
	public BaseField(Context context, JSONObject config, int index)
			throws JSONException {
		this.context = context;
		this.config = config;
		this.index = index;
		layout = (LinearLayout) AndroidUtils.getViewByLayoutId(context, R.layout.layout_field);
		tvIndex = (TextView) layout.findViewById(R.id.tvIndex);
		tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
		svContent = (ScrollView) layout.findViewById(R.id.svContent);

		// Two-digit, one-based label: index 0 gives "01." and index 11 gives "12.".
		tvIndex.setText(String.format("%02d.", index + 1));
		// getTypeName is abstract and runs here, before the subclass constructor body, so an
		// override can rely only on fields already set above, such as context.
		tvTitle.setText(this.config.getString(QUESTION_TITLE) + " "
				+ getTypeName());

		// option_name
		options = config.getJSONArray(OPTION_LIST);
		// With an empty option list, name stays null.
		if (options.length() > 0) {
			name = options.getJSONObject(0).getString(OPTION_ID);
		}
	}

	public void hideIndex() {
		tvIndex.setVisibility(View.GONE);
	}

	public String getIndexText() {
		return tvIndex.getText().toString();
	}

	public View getView() {
		return layout;
	}

	public abstract String getValue();

	/**
	 * map[id,value]
	 * 
	 * @return
	 */
	public abstract HashMap<String, String> getValueMap();

	public abstract FieldUtils.FieldType getType();

	/**
	 * 根据传入的值设置输入内容
	 * 
	 * @param object
	 * @throws JSONException
	 */
	public abstract void setValue(JSONObject object) throws JSONException;

	/**
	 * 添加到LinearLayout ,内的内容显示到滚动布局中
	 * 
	 * @return
	 */
	public abstract View getInputField();

	/**
	 * 设置为不可编辑
	 */
	public abstract void disable();

	/**
	 * 是否允许为空
	 * 
	 * @return
	 */
	public Boolean getAllowBlank() {
		return isAllowBlank;
	}

	// 这是有关显示的类型
	public abstract String getTypeName();

	public String getName() {
		return name;
	}

	/**
	 * 返回输入域的名称
	 * 
	 * @return
	 */
	public String getFieldName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Only the map values count: an empty map or any empty-string value shows a toast and returns
	 * ERROR_NOT_ALLOW_BLANK. For example, {"7":""} fails and {"7":"1"} passes.
	 */
	public ValidateCode validate() {
		if (!isAllowBlank) {
			/**
			 * 文本、数字框，是否为空 图片，是否拍摄
			 */
			HashMap<String, String> values = getValueMap();
			if (values.values().isEmpty()) {
				Toast.makeText(context, R.string.not_empty_error,
						Toast.LENGTH_SHORT).show();
				return ValidateCode.ERROR_NOT_ALLOW_BLANK;
			} else {
				for (String v : values.values()) {
					if (v.length() == 0) {
						Toast.makeText(context, R.string.not_empty_error,
								Toast.LENGTH_SHORT).show();
						return ValidateCode.ERROR_NOT_ALLOW_BLANK;
					}
				}
				return ValidateCode.NO_ERROR;
			}

		} else {
			return ValidateCode.NO_ERROR;
		}
	}

	public void initKeyboard() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard for the window that this field's root view belongs to.
		imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
	}

	public void destory() {
		return;
	}

	// 对于用户选项（答案）进行标注
	public void markAnswer() {
		return;
	}

	/**
	 * @throws JSONException
	 */
	public void initValue() throws JSONException {
		// Subclass overrides call this last, so the flag is set only after their values are shown.
		isInitValue = true;
	}

	public void addFooterView(View view) {
		return;
	}

	public JSONObject getConfig() {
		return config;
	}

	public JSONArray getOptions() {
		return options;
	}

}
