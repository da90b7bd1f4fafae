/*
 * Multiple-choice question that builds one checkbox per option in a vertical layout inside the
 * scroll area. Each option's numeric option_id becomes the checkbox view id, so later lookups can
 * go from a checkbox back to its option. An option whose option_type maps to TEXT also gets a
 * hidden EditText keyed by that id, and the shared change listener shows it while the box is
 * checked. getValue joins the checked ids with commas, and getValueMap maps each checked id to "1"
 * or to its trimmed text for the base validate to read. Options flagged option_flg_correct keep
 * their mark image so that markAnswer can reveal them.
 */
package com.talvevio.field;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrorio.www.base.AppHelper;
import com.jalrito.www.R;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckboxGroupField extends BaseField {
	private LinearLayout llCheckbox;
	private ArrayList<CheckBox> listCheckboxes = new ArrayList<CheckBox>();
	private HashMap<String, EditText> mapInputs = new HashMap<String, EditText>();
	/**
	 * Holds only the mark images of options flagged as correct; markAnswer makes them visible.
	 */
	protected ArrayList<ImageView> listMark = new ArrayList<ImageView>();

	public CheckboxGroupField(Context context, JSONObject config, int index)
			throws JSONException {
		super(context, config, index);
		llCheckbox = new LinearLayout(context);
		llCheckbox.setLayoutParams(matchLayoutParams);
		llCheckbox.setOrientation(LinearLayout.VERTICAL);

		int padding10 = AndroidUtils.dip2px(context, 10);
		svContent.setPadding(0, padding10, 0, padding10);
		svContent.addView(llCheckbox);

		for (int i = 0; i < options.length(); i++) {
			JSONObject jObj = options.getJSONObject(i);
			// getInt throws if option_id is missing or not numeric. Its string form is the key
			// into mapInputs and into setValue's JSON.
			int cbId = jObj.getInt(OPTION_ID);
			View wrap = AndroidUtils.getViewByLayoutId(context,
					R.layout.field_checkbox_mark);

			ImageView ivMark = (ImageView) wrap.findViewById(R.id.ivMark);

			// The has() check means an option without the flag is not treated as correct.
			if ( jObj.has("option_flg_correct") && jObj.getBoolean("option_flg_correct") ) {
				//记录正确答案的标注
				listMark.add(ivMark);
			}
			
			CheckBox checkBox = (CheckBox) wrap.findViewById(R.id.cb);
			// The label is the prefix AppHelper gives for position i, followed by the option
			// title.
			checkBox.setText(AppHelper.getOptionPrefix(i)
					+ options.getJSONObject(i).getString(OPTION_TITLE));
			checkBox.setId(cbId);

			listCheckboxes.add(checkBox);
			llCheckbox.addView(wrap);
			checkBox.setOnCheckedChangeListener(checkChangeLinster);

			ViewGroup.LayoutParams lp = checkBox.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

			// An option without option_type counts as READONLY, so it gets no text input.
			// getOptionType returns TEXT for both code 2 and code 4.
			FieldUtils.OptionType type = FieldUtils.OptionType.READONLY;
			if (jObj.has(FieldUtils.OPTION_TYPE)) {
				type = FieldUtils.getOptionType(jObj
						.getString(FieldUtils.OPTION_TYPE));
			}
			if (type.equals(FieldUtils.OptionType.TEXT)) {
				EditText etInput = (EditText) AndroidUtils.getViewByLayoutId(
						context, R.layout.field_text);
				etInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
				// Starts hidden; checkChangeLinster shows it when its box is checked.
				etInput.setVisibility(View.GONE);
				llCheckbox.addView(etInput);

				// This cast holds because addView into llCheckbox, a LinearLayout, leaves the
				// child with LinearLayout.LayoutParams.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInput.getLayoutParams();
				params.width = LinearLayout.LayoutParams.MATCH_PARENT;
				params.setMargins(padding10, 0, padding10, 0);
				mapInputs.put(String.valueOf(cbId), etInput);
			}
		}
	}

	/**
	 * One listener is shared by every checkbox. It finds the input through the view id, and
	 * options without a text input have no map entry, hence the null checks.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeLinster = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			String strId = String.valueOf(buttonView.getId());
			EditText etInput = mapInputs.get(strId);
			if (isChecked) {
				if (etInput != null) {
					etInput.setVisibility(View.VISIBLE);
				}
			} else {
				if (etInput != null) {
					etInput.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	public String getValue() {
		// 返回选中项的id，以逗号分隔
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < listCheckboxes.size(); i++) {
			if (listCheckboxes.get(i).isChecked()) {
				ids.add(String.valueOf(listCheckboxes.get(i).getId()));
			}
		}
		return StringUtils.join(ids, ",");
	}

	@Override
	public HashMap<String, String> getValueMap() {
		HashMap<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < listCheckboxes.size(); i++) {
			CheckBox cb = listCheckboxes.get(i);
			if (cb.isChecked()) {
				// A plain checked box counts as "1"; with a text input the trimmed text is used
				// instead. Blank text leaves the id out of the map, so a checked box with empty
				// text still counts as unanswered in validate.
				String v = "1";
				String strId = String.valueOf(cb.getId());
				EditText etInput = mapInputs.get(strId);
				if (etInput != null) {
					v = etInput.getText().toString().trim();
				}
				if (v.length() > 0) {
					values.put(strId, v);
				}
			}
		}
		return values;
	}

	/**
	 * Returns the untrimmed text, or "1" for an option without an input, whether or not the box is
	 * checked.
	 */
	public String getValueById(String strId) {
		EditText etInput = mapInputs.get(strId);
		if (etInput != null) {
			return etInput.getText().toString();
		}
		return "1";
	}

	@Override
	public FieldUtils.FieldType getType() {
		return FieldUtils.FieldType.CHECKBOXGROUP;
	}

	@Override
	public void setValue(JSONObject value) {
		for (int i = 0; i < listCheckboxes.size(); i++) {
			CheckBox cb = listCheckboxes.get(i);
			String cbId = String.valueOf(cb.getId());
			if (value.has(cbId)) {
				cb.setChecked(true);
			}
		}
	}

	@Override
	public View getInputField() {
		return svContent;
	}

	@Override
	public void disable() {
		// Focus is removed as well as enabled state, so the text inputs cannot take the keyboard.
		for (EditText etInput : this.mapInputs.values()) {
			etInput.setEnabled(false);
			etInput.setFocusableInTouchMode(false);
			etInput.setFocusable(false);
		}
		for (CheckBox checkBox : this.listCheckboxes) {
			checkBox.setEnabled(false);
		}
	}

	
	@Override
	public void markAnswer() {
		super.markAnswer();
		for ( ImageView view: listMark) {
			
			view.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public String getTypeName() {
		return context.getString(R.string.field_type_checkbox);
	}

	@Override
	public void initValue() throws JSONException {
		// Relies on listCheckboxes lining up with options by position, as the constructor builds
		// them. An option with selected == 1 is checked, which also fires the listener, and its
		// input gets the stored value.
		for (int i = 0; i < listCheckboxes.size(); i++) {
			JSONObject jObj = options.getJSONObject(i);
			if (jObj.optInt("selected", 0) == 1) {
				listCheckboxes.get(i).setChecked(true);
				String cbId = "" + jObj.getInt(BaseField.OPTION_ID);
				if (this.mapInputs.containsKey(cbId)) {
					EditText etInput = mapInputs.get(cbId);
					if (etInput != null) {
						etInput.setText(jObj.optString("value", ""));
						etInput.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		super.initValue();
	}

	@Override
	public void addFooterView(View view) { 
		// The footer is appended below all options inside the scrolling content.
		llCheckbox.addView(view);
	}
	
}
