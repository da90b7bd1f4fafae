/*
 * Builds a single-choice question from the inherited options array, turning each option into a
 * radio button inside a CustomRadioGroup. Options of type TEXT also get a hidden EditText placed
 * right after their button. These inputs are kept in mapInputs, keyed by the option_id string,
 * which is also set as the button's view id, so a checked id can be looked up directly. A
 * checked-change listener shows the checked option's input and hides the rest. getValue,
 * getValueMap and getName read the checked id back, while setValue and initValue restore an
 * earlier answer.
 */
package com.talvevio.field;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.welrorio.www.base.AppHelper;
import com.jalrito.www.R;
import com.talvevio.custom.CustomRadioGroup;
import com.talvevio.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioGroupField extends BaseField{

    /**
     * Keyed by String.valueOf(option_id); only options whose type is TEXT have an entry here.
     */
    protected HashMap<String,EditText> mapInputs = new HashMap<String,EditText>();
    /**
     * Holds one button per option in options order, so index i here matches options index i, which
     * initValue relies on.
     */
    protected ArrayList<RadioButton> listRadios = new ArrayList<RadioButton>();
    /**
     * Mark icons of the options flagged option_flg_correct; they stay hidden until markAnswer
     * shows them.
     */
    protected ArrayList<ImageView> listMark = new ArrayList<ImageView>();
    protected CustomRadioGroup rgInput;

    public RadioGroupField(Context context, JSONObject property,int pIndex) throws JSONException{
    	super(context,property,pIndex);
        rgInput = new CustomRadioGroup(context);
        rgInput.setLayoutParams(matchLayoutParams);
        rgInput.setOrientation(LinearLayout.VERTICAL);

        svContent.addView(rgInput);

        // Used for the container's vertical padding and again as the side margins of the text
        // inputs.
        int padding10 = AndroidUtils.dip2px(context,10);
        svContent.setPadding(0, padding10, 0, padding10);

        for (int i = 0; i < options.length(); i++) {

            View wrap = AndroidUtils.getViewByLayoutId(context,R.layout.field_radio_mark);
            ImageView ivMark = (ImageView) wrap.findViewById(R.id.ivMark);

            RadioButton radioButton = (RadioButton) wrap.findViewById(R.id.rb);

            JSONObject jObj = options.getJSONObject(i);
            
            // option_id is required; getInt throws JSONException when it is missing, which aborts
            // construction of the whole field.
            int rbId = jObj.getInt("option_id");
            radioButton.setText(AppHelper.getOptionPrefix(i)+jObj.getString("option_title"));
            // The view id doubles as the option id, so getCheckedCompoundButtonId later yields the
            // option_id directly.
            radioButton.setId(rbId);

            rgInput.addView(wrap);

            listRadios.add(radioButton);

            // The has() check means options without the flag are simply left unmarked.
            if(jObj.has("option_flg_correct") && jObj.getBoolean("option_flg_correct")){
                listMark.add(ivMark);
            }

            // Options without option_type default to READONLY and get no text input.
            FieldUtils.OptionType type = FieldUtils.OptionType.READONLY;
            if(jObj.has("option_type")){
                type = FieldUtils.getOptionType(jObj.getString("option_type"));
            }

            if(type.equals(FieldUtils.OptionType.TEXT)){
                EditText etInput = (EditText) AndroidUtils.getViewByLayoutId(context,R.layout.field_text);
                etInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Starts hidden; the change listener, setValue or initValue make it visible.
                etInput.setVisibility(View.GONE);
                rgInput.addView(etInput);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etInput.getLayoutParams();
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.setMargins(padding10,0,padding10,0);

                mapInputs.put(String.valueOf(rbId), etInput);
            }
        }

        initActions();
    }

    private void initActions() {

        rgInput.setOnCheckedChangeListener(new CustomRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View v) {
                // Skipped while the group is disabled, so no input is revealed then.
                if(rgInput.isEnabled()){
                    String strId = String.valueOf(rgInput.getCheckedCompoundButtonId());

                    // Hides every text input and dismisses the keyboard first, so at most one
                    // input is visible once the block below runs.
                    Iterator<Map.Entry<String, EditText>> iter = mapInputs.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, EditText> entry = iter.next();
                        EditText etInput = entry.getValue();

                        etInput.setVisibility(View.GONE);
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(
                                etInput.getWindowToken(), 0);
                    }

                    // Only a TEXT option has an entry; for any other option all inputs stay
                    // hidden.
                    if(mapInputs.containsKey(strId)){
                        EditText etInput = mapInputs.get(strId);
                        etInput.setVisibility(View.VISIBLE);
                        etInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });
    }

    @Override
    public String getValue() {
        // Returns "" when nothing is checked, "1" for a checked plain option, and the typed text
        // for a checked TEXT option, which is also "" if nothing was typed.
        int checkedRadioId = rgInput.getCheckedCompoundButtonId();
        String value;
        if (checkedRadioId == -1) {
            //no radio button is checked
            value = "";
        } else {
        	value = "1";//选中
            if(mapInputs.containsKey(String.valueOf(checkedRadioId))){
                EditText etInput = mapInputs.get(String.valueOf(checkedRadioId));
                value = etInput.getText().toString();
            }
        }

        return value;
    }

	@Override
	public HashMap<String, String> getValueMap() {
		// Example: checking option 7 gives {"7":"1"}; checking TEXT option 9 with "abc" typed
		// gives {"9":"abc"}, but with empty text the map stays empty, the same as when nothing is
		// checked.
		HashMap<String, String> values = new HashMap<String, String>();
		int checkedRadioId = rgInput.getCheckedCompoundButtonId();
	    String strRid = String.valueOf(checkedRadioId);
	    if (checkedRadioId != -1) {
	        String v = "1";
	        if(mapInputs.containsKey(strRid)){
                EditText etInput = mapInputs.get(strRid);
                v = etInput.getText().toString();
            }
	        if(v.length()> 0){
	        	values.put(String.valueOf(checkedRadioId), v);
	        }
	    }
	    return values;
	}
	
    @Override
    public String getName() {
        // Yields "-1" when no button is checked.
        return String.valueOf(rgInput.getCheckedCompoundButtonId());
    }

    @Override
    public void setValue(JSONObject value) throws JSONException {
        // Each key is taken as an option id and checked in turn; a non-numeric key makes
        // Integer.valueOf throw NumberFormatException.
        Iterator<String> iter = value.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            int ckId = Integer.valueOf(key);

            if(mapInputs.containsKey(key)){
                EditText etInput = mapInputs.get(key);
                // For TEXT options the value is the typed text, and the input is shown here
                // directly rather than relying on the listener.
                etInput.setText(value.getString(key));
                etInput.setVisibility(View.VISIBLE);
            }

            rgInput.check(ckId);
        }
    }

    @Override
    public FieldUtils.FieldType getType() {
        return FieldUtils.FieldType.RADIOGROUP;
    }

    @Override
    public View getInputField() {
        return svContent;
    }

    @Override
    public void disable() {
        // The listener is removed so that later checks no longer toggle inputs or the keyboard.
        rgInput.setEnabled(false);
        rgInput.setOnCheckedChangeListener(null);

        for(RadioButton radioButton : listRadios){
            radioButton.setEnabled(false);
            radioButton.setClickable(false);
            radioButton.setFocusable(false);
        }

        for(EditText etInput: mapInputs.values()){
            etInput.setEnabled(false);
            etInput.setFocusableInTouchMode(false);
            etInput.setFocusable(false);
        }
    }

    /**
     * 标记正确答案
     */
    @Override
    public void markAnswer(){
    	// Base marking runs first, then the correct options' icons are shown; if no option is
    	// flagged, nothing extra appears.
    	super.markAnswer();
        for(ImageView view : listMark){
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getTypeName() {
        return context.getString(R.string.field_type_radio);
    }

    @Override
    public void initValue() throws JSONException {
        // Stops at the first option with selected equal to 1, so only one option is restored;
        // options is read by the same index i as listRadios.
        for(int i = 0;i<listRadios.size();i++){
            JSONObject jObj = options.getJSONObject(i);
            if(jObj.optInt("selected", 0)==1){
                RadioButton rb = listRadios.get(i);
                rb.setChecked(true);

                String rbId =""+jObj.getInt("option_id");

                if(mapInputs.containsKey(rbId)){
                    EditText etInput = mapInputs.get(rbId);
                    
                    if(etInput!=null){
                        etInput.setText(jObj.optString("value",""));//获取textfield 输入的内容
                        etInput.setVisibility(View.VISIBLE);
                    }
                }

                break;
            }
        }
		// The base initValue runs only after the radio and text state are restored.
		super.initValue();
    }

	@Override
	public void addFooterView(View view) {
		// The footer goes inside the radio group, below the last option and its text input.
		rgInput.addView(view);
	}
}
