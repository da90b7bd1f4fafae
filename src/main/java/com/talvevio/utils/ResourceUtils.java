/*
 * Looks up string and drawable resources by name at run time. It also joins the strings for a list
 * of names, skipping names with no matching resource.
 */
package com.talvevio.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class ResourceUtils {

	public static String getResourceTitle(Context context,String code) {
		String packageName = context.getPackageName();
		// getIdentifier returns 0 when there is no string resource with that name, which gives "".
		int resId = context.getResources().getIdentifier(code, "string", packageName);
		return resId == 0 ? "" : context.getResources().getString(resId);
	}
	
	public static int getResourceDrawale(Context context,String code) {
		// Resource names are lowercase, so the code is lowercased before lookup; the result is 0
		// when nothing matches.
		code = code.toLowerCase();
		String packageName = context.getPackageName();
		return context.getResources().getIdentifier(code, "drawable", packageName);
	}
	
	public static String getResourceText(Activity activity,ArrayList<String> messageLists) {
		String warning = "";

		for (String msg : messageLists){
			String txt = getResourceTitle(activity, msg);
			if(txt != ""){
				// The separator goes only between found texts; for example, two found names give
				// "a<br />b".
				warning += (warning.length() > 0 ? "<br />" : "") + txt;
			}
		}
		return  warning;
	}
	public static String getResourceText(Activity activity,ArrayList<String> messageLists, String line) {
		// A null separator falls back to a newline.
		if (line == null) {
			line = "\n";
		}
		String warning = "";

		for (String msg : messageLists){
			String txt = getResourceTitle(activity, msg);
			if(txt != ""){
				warning += (warning.length() > 0 ? line : "") + txt;
			}
		}
		return  warning;
	}
}
