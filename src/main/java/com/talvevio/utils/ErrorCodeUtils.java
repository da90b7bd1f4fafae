/*
 * Maps an error code string to a string resource id; every code yields the app_name string.
 */
package com.talvevio.utils;

import com.jalrito.www.R;

public class ErrorCodeUtils {

	public static int getErrorCode(String errorCode) {
		return R.string.app_name;
	}
}
