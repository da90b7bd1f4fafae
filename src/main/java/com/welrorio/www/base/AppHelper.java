/*
 * Static helpers shared by the app's screens: a once-per-run update check, text formatting for
 * timers, durations, answer options and score messages, a score pop-up that hides itself after
 * seven seconds, a like icon, a cached customer id, share dialog setup and the cart badge. Several
 * helpers read or write process-wide state on BaseApplication (customerId, cartBean) or the
 * private isCheckVersion flag. initShareDefaultImage should run before showShare falls back to the
 * local default image. initCartBadgeCount needs BaseApplication.cartBean already loaded, which is
 * how BaseActions calls it.
 */
package com.welrorio.www.base;

import com.talvevio.base.Config;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareResultCallback;

import com.welrorio.www.fragment.MessagePopFramgment;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.helper.DetectAppVersion;
import com.talvevio.utils.FileUtils;
import com.talvevio.utils.StringUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {
	
	/**
	 * Set after the first update check starts, so later calls to doCheckAppUpdate do nothing until
	 * initCheckUpdate clears it again.
	 */
	private static boolean isCheckVersion = false;

	public static void initCheckUpdate() {
		isCheckVersion = false;
	}

	/**
	 * Starts DetectAppVersion with the version, download and app-name settings from Config at most
	 * once while the flag stays set.
	 */
	public static void doCheckAppUpdate(Activity activity) {
		if (!isCheckVersion) {
			new DetectAppVersion(activity, Config.VERSION_PATH,
					Config.APP_PATH, Config.APP_NAME).start();
			isCheckVersion = true;
		}
	}

	public static void setScoreMessageData(Activity activity,
			TextView tvMessage, String message, String gain, String total) {
		// gain is searched from the front and total from the back, so the two highlights land on
		// different spots even when both strings are equal. For example, with "You got 5 of 100",
		// gain "5" and total "100", s1 is 8 and s2 is 13, so characters 8 to 9 and 13 to 16 turn
		// orange.
		int s1 = message.indexOf(gain);		
		int s2 = message.lastIndexOf(total);
		Spannable textSpan = new SpannableString(message);
		textSpan.setSpan(
				new ForegroundColorSpan(activity.getResources().getColor(
						R.color.bg_orange_color)), s1, s1 + gain.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textSpan.setSpan(new ForegroundColorSpan(activity.getResources()
				.getColor(R.color.bg_orange_color)), s2, s2 + total.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvMessage.setText(textSpan);
	}

	public static String getOptionPrefix(int order) {
		// Wraps past Z using the 26-letter OPTION_INDEX: order 0 gives "A:  ", 25 gives "Z:  " and
		// 27 gives "B:  ".
		int position = order % Constant.OPTION_INDEX.length();
		return Constant.OPTION_INDEX.charAt(position) + ":  ";
	}
	
	/**
	 * Converts to whole seconds and then to hh:mm:ss. For example, 3,725,000 ms is 3725 s, which
	 * gives 01:02:05. Hours are not wrapped, and %02d only sets a minimum width, so 100 hours
	 * prints as 100.
	 */
	public static String getCountdownTimer(long millisUntilFinished) {
		long second = millisUntilFinished / 1000;
		long s = second % 60;
		long m = (second / 60) % 60;
		long h = second / 3600;
		return String.format("%02d:%02d:%02d", h, m, s);
	}
	
	/**
	 * Uses the same split as getCountdownTimer, but adds the hours part only when h is above zero.
	 * For example, 125,000 ms gives 2 minutes 5 seconds with no hours part.
	 */
	public static String getDuration(long millisUntilFinished) {
		long second = millisUntilFinished / 1000;
		long s = second % 60;
		long m = (second / 60) % 60;
		long h = second / 3600;
		String duration = "";
		if (h > 0) {
			duration += String.format("%02d小时", h);
		}
		duration += String.format("%02d分钟%02d秒", m, s);
		return duration;
	}
	
	public static void showMessagePopInfo(final FragmentActivity activity,
			final MessagePopFramgment popup, String message, String gain, String total) {
		// commitAllowingStateLoss lets the show go through even after the activity has saved its
		// state, so the pop-up cannot crash a screen that is going away.
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.beginTransaction()
				.setCustomAnimations(android.R.anim.fade_in,
						R.anim.animate_null, R.anim.animate_null,
						android.R.anim.fade_out).show(popup).commitAllowingStateLoss();
		popup.showInfo(message, gain, total);
		// new Handler() binds to the calling thread's looper, so this must be called on a looper
		// thread, normally the main thread. The delayed hide runs 7000 ms later through the
		// guarded hideMessagePopInfo.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideMessagePopInfo(activity, popup);
			}
		}, 1000 * 7);
	}
	
	public static void hideMessagePopInfo(FragmentActivity activity, MessagePopFramgment popup) {
		// A screen destroyed without finishing, as on a rotation, has let go of the pop-up.
		if (!activity.isFinishing() && popup.isAdded()) {
			FragmentManager fm = activity.getSupportFragmentManager();
			fm.beginTransaction().hide(popup).commitAllowingStateLoss();
		}
	}
	
	public static void initMessagePopInfo(final FragmentActivity activity,
			JSONObject jScore) {
		// The pop-up is the fragment with id fragmentMessage in the activity's own layout, so
		// every activity that calls this must declare it.
		final MessagePopFramgment messagePopFramgment = (MessagePopFramgment) activity
				.getSupportFragmentManager().findFragmentById(
						R.id.fragmentMessage);
		if (jScore == null) {
			hideMessagePopInfo(activity, messagePopFramgment);
		} else {
			try {
				// message defaults to an empty string, but gain and total are required. If either
				// is missing, getString throws and the catch hides the pop-up instead.
				showMessagePopInfo(activity, messagePopFramgment,
						jScore.optString("message", ""),
						jScore.getString("gain"), jScore.getString("total"));
			} catch (JSONException e) {
				e.printStackTrace();
				hideMessagePopInfo(activity, messagePopFramgment);
			}
		}
	}
	
	public static void setTopicReplyLikeDrawable(Activity activity, TextView tvLike, int isLike) {
		// Any positive isLike shows the liked icon; zero or a negative value shows the unliked
		// one. The icon is placed on the left of the text.
		Drawable drawable = activity.getResources().getDrawable(
				isLike > 0 ? R.drawable.icon_like_small : R.drawable.icon_unlike_small);
		tvLike.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}
	
	public static String getCustomerId(Activity activity) {
		// Read once from the assets file "customerId", trimmed and passed through
		// StringUtils.getNum. The + "" turns the result into a String. After that the cached value
		// is returned without reading the asset again.
		if (BaseApplication.customerId == null) {
			BaseApplication.customerId = StringUtils.getNum(
					FileUtils.getFromAssets(activity, "customerId").trim()) + "";
		}
		return BaseApplication.customerId;
	}
	
	public static void showShare(final Context context, String content, String title, 
			String image, String url, ShareResultCallback callback) {
		 OnekeyShare oks = new OnekeyShare();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.icon, context.getString(R.string.app_name));
		// title标题，微信、QQ和QQ空间等平台使用
		oks.setTitle(context.getString(R.string.share));
		// imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
		if (image != null && image.length() > 0) {
			oks.setImageUrl(image);
		} else {
			oks.setImagePath(FileUtils.getFullPath(context, Constant.BASE_DIR
					+ File.separator + Constant.DEFAULT_SHARE_IAMGE_NAME));// 本地图标
		}
		// A non-empty title replaces the default title set above.
		if (title != null && title.length() > 0) {
			oks.setTitle(title);
		}
		// titleUrl QQ和QQ空间跳转链接
		oks.setTitleUrl("http://www.app-site.example/");
		// text是分享文本，所有平台都需要这个字段
		oks.setText(content);
		// url在微信、Facebook等平台中使用
		oks.setUrl("http://www.app-site.example/");
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(context.getString(R.string.app_name));
		// A null or empty url falls back to the default site address. The text is then reset to
		// the url, a space and the content, for example "<url> Hi" for content "Hi", and setUrl is
		// called again with the same url.
		if (url == null || url.length() == 0) {
			url = "http://www.app-site.example/";
		}
		oks.setText(url + " " + content);
		oks.setUrl(url);
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(url);
		oks.setSilent(false);
		oks.setResultCallback(callback);
		oks.show(context);
	}
	
	/**
	 * Reads BaseApplication.cartBean without a null check, so the cart must already be loaded. A
	 * null TextView is skipped. An empty cart hides the badge and resets its text to "0".
	 */
	public static void initCartBadgeCount(TextView tvCount) {
		if (tvCount != null) {
			if (BaseApplication.cartBean.quantityTotal > 0) {
				tvCount.setVisibility(View.VISIBLE);
				tvCount.setText(BaseApplication.cartBean.quantityTotal + "");
			} else {
				tvCount.setVisibility(View.GONE);
				tvCount.setText("0");
			}
		}
	}
	
	public static void initShareDefaultImage(Context context) {
		// Copies the asset of that name only when the file is not already found under BASE_DIR, so
		// repeated calls do no extra copying.
		if (!FileUtils.isFileExist(context, Constant.BASE_DIR + File.separator
				+ Constant.DEFAULT_SHARE_IAMGE_NAME)) {
			FileUtils
					.copyAssetsFile(context, Constant.DEFAULT_SHARE_IAMGE_NAME);
		}
	}

}
