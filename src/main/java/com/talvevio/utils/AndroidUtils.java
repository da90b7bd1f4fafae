/*
 * Static helpers for an Android app: dp-to-pixel conversion and view sizing from the screen width,
 * network, version and device queries, and calls that start the camera, the dialer or the package
 * installer, show a dialog, hide the keyboard or vibrate. None of the methods keeps state; each
 * reads what it needs from the Context or Activity it is given. keepViewRatioWithScreenWidth
 * delegates to the margin variant, which measures with getScreenSize and dip2px, and installApp
 * resolves its file through FileUtils.getFullPath.
 */
package com.talvevio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public class AndroidUtils {

	/**
	 * Inflates with no parent, so the root of the layout is returned.
	 */
	public static View getViewByLayoutId(Context context, int layoutId) {
		return LayoutInflater.from(context).inflate(layoutId, null);
	}

	public static int dip2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds a non-negative result to the nearest pixel instead of
		// truncating: 3dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * [0] is the width and [1] the height, in pixels.
	 */
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * Sets the view's height to the screen width times ratio.
	 */
	public static void keepViewRatioWithScreenWidth(Activity activity, View view, double ratio) {
		keepViewRatioWithScreenWidthAndMargin(activity, view, 0, ratio);
	}

	/**
	 * As keepViewRatioWithScreenWidth, for a view with a margin of marginDp on each side.
	 */
	public static void keepViewRatioWithScreenWidthAndMargin(Activity activity, View view,
			int marginDp, double ratio) {
		// The margin is removed from both sides. For example, a 1080px screen with 16dp margins at
		// density 3 loses 48px per side, giving 984, and a ratio of 0.5 then sets the height to
		// 492.
		int width = getScreenSize(activity)[0] - dip2px(activity, marginDp) * 2;
		// The view must already have layout params, for example from being inflated into a parent;
		// otherwise this is null and the next line throws.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = (int) (width * ratio);
		view.setLayoutParams(params);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, so the null check is
		// needed before isConnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty name rather than null when the package cannot be looked up, so callers can
			// concatenate the result directly.
			return "";
		}
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Zero stands for an unknown version code.
			return 0;
		}
	}

	/**
	 * For example "Android 4.0.3".
	 */
	public static String getSystemName() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * The camera writes the photo to fullFilePath.
	 */
	public static void startCameraActivity(Activity activity, String fullFilePath, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera app writes the full-size picture to the file, and the
		// caller reads it from there in onActivityResult.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fullFilePath)));
		activity.startActivityForResult(intent, requestCode);
	}

	public static void showDialog(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public static void makeCall(Activity activity, String phone) {
		// ACTION_CALL places the call directly rather than opening the dialer, and it needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		activity.startActivity(intent);
	}

	/**
	 * Opens the apk that DownloadFile saved as dir/fileName.
	 */
	public static void installApp(Context context, String dir, String fileName) {
		String path = FileUtils.getFullPath(context, dir + File.separator + fileName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// NEW_TASK is required because the context may not be an Activity, and starting an
		// activity from a non-Activity context without it throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// Without a focused view there is no window token to pass, so nothing is hidden.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * repeat plays the pattern again from its start until the vibrator is cancelled.
	 */
	public static void Vibrate(Activity activity, long[] pattern, boolean repeat) {
		Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// A repeat index of 0 loops the pattern from its first element; -1 plays it once.
		vib.vibrate(pattern, repeat ? 0 : -1);
	}
}
