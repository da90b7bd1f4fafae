/*
 * Checks the text of form fields against fixed rules. Each public method returns true on a pass.
 * On a failure it focuses the field, asks for the soft keyboard through focusEdittext, sets an
 * error message from resources, and returns false. Validators are independent, so callers chain
 * them and stop at the first false.
 */
package com.talvevio.validator;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalrito.www.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormValidator {
	
	//验证手机号码
	public static boolean phoneValidator(Context context,EditText et){
		boolean isPhone = false;
		// Eleven digits starting with 1 and then 3 to 9: "13812345678" passes, "12812345678"
		// fails.
		String expression = "^1[3-9]\\d{9}$";
		CharSequence inputStr = et.getText().toString();
 
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);
		if(matcher.matches()){
			isPhone = true;
		}
		else{
			focusEdittext(context,et);
			et.setError(context.getResources().getString(R.string.user_phone_error));
		}
		
		return isPhone;
	}

	//验证邮箱
	public static boolean emailValidator(Context context,EditText et){
		boolean isEmail = false;
		String expression = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$";
		CharSequence inputStr = et.getText().toString();

		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);
		if(matcher.matches()){
			isEmail = true;
		}
		else{
			focusEdittext(context,et);
			et.setError(context.getResources().getString(R.string.user_email_error));
		}

		return isEmail;
	}
	
	//验证6位邮政编码
		public static boolean zipcodeValidator(Context context,EditText et){
			boolean isZipCode = false;
			// Six digits with no leading zero: "100080" passes, "012345" fails.
			String expression = "^[1-9]\\d{5}$";
			CharSequence inputStr = et.getText().toString();

			Pattern pattern = Pattern.compile(expression);
			Matcher matcher = pattern.matcher(inputStr);
			if(matcher.matches()){
				isZipCode = true;
			}
			else{
				focusEdittext(context,et);
				et.setError(context.getResources().getString(R.string.zipcode_error));
			}
			
			return isZipCode;
		}
		
		//验证不能为空
		public static boolean notEmptyValidator(Context context,EditText et){
			boolean isNotEmpty = false;
			CharSequence inputStr = et.getText().toString();
			
			// Only length is checked, so text made of spaces counts as not empty.
			if (inputStr.length()>0) {
				isNotEmpty = true;
			}
			else {
				focusEdittext(context,et);
				et.setError(context.getResources().getString(R.string.not_empty_error));
			}
			
			return isNotEmpty;
		}
		
		//验证长度 isNumber true 数字长度  false 字符长度
		public static boolean matchLengthValidator(Context context,EditText et,int length,boolean isNumber){
			boolean isMatchLength = false;
			CharSequence inputStr = et.getText().toString();
			
			// 只检查是否全为数字，长度由下面单独比较
			String expression = "^\\d*$";

			Pattern pattern = Pattern.compile(expression);
			Matcher matcher = pattern.matcher(inputStr);
			
			// With length 4, "12a4" passes when isNumber is false but fails when it is true. The
			// error text is formatted with the expected length.
			if (inputStr.length()==length && (!isNumber||matcher.matches())) {
				isMatchLength = true;
			}
			else {
				focusEdittext(context,et);
				et.setError(context.getResources().getString(isNumber?R.string.match_length_error_about_number:R.string.match_length_error,length));
			}
			
			return isMatchLength;
	    }
		
		//验证输入是否相同
		public static boolean consistencyValidator(Context context,EditText et,EditText et_confirm){
			boolean isEqual = false;
			CharSequence inputStr1 = et.getText().toString();
			CharSequence inputStr2 = et_confirm.getText().toString();
			
			// The comparison is exact and case-sensitive. Focus goes to the first field, but the
			// error appears on the confirmation field.
			if (inputStr1.equals(inputStr2)) {
				isEqual = true;
			}
			else {
				focusEdittext(context, et);
				et_confirm.setError(context.getResources().getString(R.string.user_psd_confirm_error));
			}
			
			return isEqual;
		}


	private static void focusEdittext(Context context,EditText et){
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT marks this as an implicit request, so the system may choose not to show
		// the keyboard.
		imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}
}
