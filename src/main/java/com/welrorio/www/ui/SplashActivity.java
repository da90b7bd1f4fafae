/*
 * Shows the app version on a splash screen, then after a delay reads the stored login settings and
 * either opens the login screen or starts an automatic login with the saved name and password.
 * onCreate schedules checkInit on a Handler and starts the update check. onDestroy drops any
 * pending callback, so checkInit does not run once the screen is destroyed.
 */
package com.welrorio.www.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorio.www.base.AppHelper;
import com.welrorio.www.base.BaseActions;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.utils.AndroidUtils;

/**
 * 欢迎界面
 */
public class SplashActivity extends BaseActivity {
	ImageView ivImage;
	TextView tvAppVersion;
	SharedPreferences pref;
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
		tvAppVersion.setText("v" + AndroidUtils.getAppVersionName(this));

		ivImage = (ImageView) findViewById(R.id.ivImage);
		pref = this.getSharedPreferences("welrorio",
				Context.MODE_PRIVATE);

		// After 2000 ms the stored login settings decide the next screen, unless the splash was
		// closed before. The update check below starts right away and does not wait for this delay.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				checkInit();

			}
		}, 2000);

		AppHelper.initCheckUpdate();

	}

	@Override
	protected void onDestroy() {
		// A null token removes every callback and message posted to this handler, including the
		// pending checkInit.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 欢迎界面延时结束后处理
	 */
	private void checkInit() {
		// With no stored flag, auto_login defaults to false, so a first launch goes to the login
		// screen. The empty-string defaults for name and password are only used by the auto-login
		// branch.
		boolean isAutoLogin = pref.getBoolean("auto_login", false);
		String strUserName = pref.getString("user_name", "");
		String strUserPassword = pref.getString("user_psd", "");
		if (!isAutoLogin) {
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right,
					android.R.anim.fade_out);
			// Finishing takes the splash off the back stack, so pressing Back from the login
			// screen does not return here.
			finish();
		} else {
			// Unlike the login branch, this branch does not finish the splash here.
			BaseActions.doLogin(this, strUserName, strUserPassword, true, true,
					true, null);
		}
	}

}
