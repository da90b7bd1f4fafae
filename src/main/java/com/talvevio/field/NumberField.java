/*
 * TextField variant whose input accepts only digits and at most nine characters; otherwise it
 * behaves as a text field but reports type NUMBER.
 */
package com.talvevio.field;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberField extends TextField {

	public NumberField(Context context, JSONObject config, int index) throws JSONException {
		super(context, config, index);
		etInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Nine digits cap the value at 999999999, below the int maximum of 2147483647.
		etInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
	}

	@Override
	public FieldUtils.FieldType getType() {
		return FieldUtils.FieldType.NUMBER;
	}
}
