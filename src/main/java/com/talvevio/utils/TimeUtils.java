/*
 * Trims timestamp strings split on a space and formats the current time or a given Date with
 * SimpleDateFormat.
 */
package com.talvevio.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
	
	public static String getTimeButSecond(String originTime) {
		String strTime;
		if (originTime == null || originTime.equals("")) {
			return "";
		}
		String[] times = originTime.split(" ");

		strTime = times[0];

		if (times.length > 1) {
			// Keeps the first five characters of the time part, so "HH:mm:ss" becomes "HH:mm"; a
			// shorter time part throws.
			strTime = strTime + " " + times[1].substring(0, 5);
		}
		return strTime;
	}

	public static String getTimeOnlyDate(String originTime) {

		if (originTime == null || originTime.equals("")) {
			return "";
		}

		// Returns the text before the first space, or the whole string when there is none.
		String[] times = originTime.split(" ");

		return times[0];
	}

	public static String getTimeString() {
		return getTimeString("yyyy-MM-dd HH:mm:ss");
	}
	public static String getTimeString(String formate) {
		// Builds a new formatter on each call with the default locale and time zone.
		return new SimpleDateFormat(formate).format(new Date());
	}

	public static String getTimeString(java.util.Date d) {
		return getTimeString(d, "yyyy-MM-dd HH:mm:ss");
	}
	public static String getTimeString(java.util.Date d, String formate) {
		return new SimpleDateFormat(formate).format(d);
	}
	
}
