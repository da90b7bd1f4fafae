/*
 * Colours the range start to end of a text with a foreground span and shows it in a TextView.
 */
package com.talvevio.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class TextViewUtils {


	public static void setTextSpanColor(TextView tv,String text,int color,int start ,int end) {
		Spannable textSpan = new SpannableString(text);
		// Start is inclusive and end exclusive; a range outside the text throws
		// IndexOutOfBoundsException.
		textSpan.setSpan(new ForegroundColorSpan(color), start, end,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(textSpan);
	}
}
