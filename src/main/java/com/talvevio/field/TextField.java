/*
 * Single-line text question backed by one EditText, inflated from field_text and added to the
 * inherited container. Reads are trimmed, the map form keys the text by the inherited field name,
 * and initValue takes the starting text from the first option's value.
 */
package com.talvevio.field;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalrito.www.R;
import com.talvevio.utils.AndroidUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TextField extends BaseField{

    protected EditText etInput;

    public TextField(Context context, JSONObject property,int pIndex) throws JSONException{
    	super(context,property,pIndex);

        etInput = (EditText) AndroidUtils.getViewByLayoutId(context,R.layout.field_text);
        svContent.addView(etInput);
    }

    @Override
    public String getValue() {
        // Trimmed, so input made only of whitespace reads as "".
        return etInput.getText().toString().trim();
    }

	@Override
	public HashMap<String, String> getValueMap() {
		HashMap<String, String> values = new HashMap<String, String>();
		String v = etInput.getText().toString().trim();
		//empty input is not sent
        if(v.length()> 0){
        	// Example: typing "  hi " stores {name: "hi"}.
        	values.put(name, v);
        }
		return values;
	}
	
    @Override
    public void setValue(JSONObject data) throws JSONException {
        // A missing key clears the input to "" rather than leaving the old text in place.
        etInput.setText(data.optString(name,""));
    }

    @Override
    public FieldUtils.FieldType getType() {
        return FieldUtils.FieldType.TEXT;
    }

    @Override
    public View getInputField() {
        // Returns the EditText itself, not the surrounding container.
        return etInput;
    }

    @Override
    public void initKeyboard() {
        etInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void disable() {
        etInput.setEnabled(false);
        etInput.setFocusableInTouchMode(false);
    	etInput.setFocusable(false);
    }

    @Override
    public String getTypeName() {
        return context.getString(R.string.field_type_text);
    }

    @Override
    public void initValue() throws JSONException {
    	if(etInput!=null){
    		// options needs at least one entry; getJSONObject(0) throws JSONException on an empty
    		// array.
    		etInput.setText(options.getJSONObject(0).optString("value", ""));//获取textfield 输入的内容
    	}
		super.initValue();
    }
}
