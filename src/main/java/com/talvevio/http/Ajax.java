/*
 * Sends form POST requests through one static AsyncHttpClient shared by all instances, so the
 * cookie store and headers set by initCookies and initHeader apply to every request made after
 * them. Each instance collects parameters in RequestParams for sending and mirrors them as strings
 * for logging and getParam. post() prefixes relative URLs with Config.HOST, shows a progress HUD
 * and routes the outcome to overridable hooks: a transport failure calls onCommonFailure then
 * onError, a parsed reply calls onSuccess or the failure hooks depending on its success flag, and
 * onComplete runs when the request finishes.
 */
package com.talvevio.http;

import com.talvevio.base.Config;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.jalrito.www.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.talvevio.app.BaseApplication;
import com.talvevio.hud.ProgressHUD;
import com.talvevio.utils.AndroidUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class Ajax {
	public enum MethodType {
		GET, POST, PUT, DELETE
	}

	public static PersistentCookieStore myCookieStore;
	private static AsyncHttpClient client = new AsyncHttpClient();
	private String url = "";
	private String msg = null;
	private Context context;
	private RequestParams params = new RequestParams();
	private ProgressHUD progressHUD;
	/**
	 * Mirrors params as plain strings, with file params stored as their path, so values can be
	 * logged after a response and read back by getParam.
	 */
	private HashMap<String, String> mapParams = new HashMap<String, String>();
	private boolean enableShowProgress = true;
	private boolean progressCancelable = true;

	private boolean enableShowNetErrorInfo = true;
	
	public static void initCookies(Context context) {
		myCookieStore = new PersistentCookieStore(context);
		client.setCookieStore(myCookieStore);
	}

	public static void initHeader(Context context) {
		client.addHeader("app-version", AndroidUtils.getAppVersionName(context));
		client.addHeader("mobile-system", AndroidUtils.getSystemName());
		client.addHeader("mobile-name", AndroidUtils.getDeviceName());
	}

	public static void addHeader() {

	}

	public Ajax(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public Ajax(Context context, String url, String msg) {
		this.context = context;
		this.url = url;
		this.msg = msg;
	}

	public Ajax(Context context, String url, int msgRid) {
		this(context, url, context.getResources().getString(msgRid));
	}

	public Ajax post() {
		// The prefix is written back into url, so a second post() on the same instance, such as
		// the retry after re-authentication, sees an absolute URL and is not prefixed twice;
		// "user/info" becomes Config.HOST + "user/info".
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = Config.HOST + url;
		}
		if (enableShowProgress) {
			// The HUD is created on the first post and only reshown on later ones, so msg and
			// progressCancelable take effect for the first call only.
			if (progressHUD == null) {
				progressHUD = ProgressHUD.show(context, msg, true,
						progressCancelable, null);
			} else {
				progressHUD.show();
			}
		}

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				error.printStackTrace();
				// The toast comes before the hooks, and onError gets the raw body text rather than
				// a JsonData because a transport failure is never parsed.
				if (enableShowNetErrorInfo) {
					Toast.makeText(context, R.string.net_error_msg, Toast.LENGTH_LONG)
							.show();
				}
				try {
					onCommonFailure();
					onError(content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				onComplete();
				if(enableShowProgress)
				progressHUD.dismiss();
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				Log.e("klj_response", content);
				Iterator<Map.Entry<String, String>> iter = mapParams.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					Object key = entry.getKey();
					// 密码类参数不写入日志
					Object val = String.valueOf(key).contains("password") ? "***"
							: entry.getValue();
					Log.e("klj_ajax_params", key + "\t" + val);
				}
				Log.e("klj", content);
				// JsonData does not throw on bad JSON; fields it could not read keep their
				// defaults, so an unparsable body has success false and takes the failure path.
				JsonData jsonData = new JsonData(content);
				try {
					if (jsonData.success) {
						Ajax.this.onSuccess(jsonData);
					} else {
						// 如果登录过期，重新认证
						if (jsonData.code == 412
								&& (context instanceof Activity)) {

						} else {
							onCommonFailure();
							// A 401 while a customer is cached sends a login request with the
							// stored code and password; when that succeeds, the original request
							// is posted again with the same params, and onFailure is not called
							// for the 401. If the login fails, its inherited onFailure toasts the
							// login reply's detail.
							if (jsonData.code == 401
									&& BaseApplication.customerBean != null) {
								(new Ajax(context, "common/authenticate") {
									@Override
									public void onSuccess(JsonData data)
											throws JSONException {
										Ajax.this.post();
									}

									@Override
									public void onFailure(JsonData data)
											throws JSONException {
										super.onFailure(data);
									};
								}).addParam("customer_code",
										BaseApplication.customerBean.code)
										.addParam("customer_password",
												BaseApplication.customerBean.password)
										.post();
							} else {
								Ajax.this.onFailure(jsonData);
							}
						}

						Log.e("klj_ajax_error_url", url);
						Log.e("klj_ajax_failure_url", url);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		return this;
	}

	public Ajax get(String filePath) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = Config.HOST + url;
		}
		client.get(url, new BinaryHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, byte[] binaryData) {
				super.onFailure(error, binaryData);
			}

			@Override
			public void onSuccess(byte[] content) {
				super.onSuccess(content);
				Log.e("klj", content.toString());
			}
		});
		return this;
	}

	public Ajax addParam(String name, String value) {
		params.put(name, value);
		mapParams.put(name, value);
		return this;
	}

	/**
	 * When the file is missing, the error is only printed and no file is queued for sending, but
	 * the path is still recorded in mapParams, so getParam returns it.
	 */
	public Ajax addFileParam(String name, String value) {
		try {
			params.put(name, new File(value));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		mapParams.put(name, value);
		return this;
	}

	/**
	 * Keys are indexed as name[i]; "img" with two paths gives img[0] and img[1]. A missing file
	 * ends the loop, so earlier entries stay and later ones are never added.
	 */
	public Ajax addFileArrayParam(String name, ArrayList<String> values) {
		try {
			int len = values.size();
			for (int i = 0; i < len; i++) {
				params.put(name + "[" + i + "]", new File(values.get(i)));
				mapParams.put(name + "[" + i + "]", values.get(i));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return this;
	}

	public Ajax addArrayParam(String name, ArrayList<String> values) {
		int len = values.size();
		for (int i = 0; i < len; i++) {
			params.put(name + "[" + i + "]", values.get(i));
			mapParams.put(name + "[" + i + "]", values.get(i));
		}
		return this;
	}

	/**
	 * Clears indices 0 to 999 as written by the array setters; entries at index 1000 or above
	 * remain.
	 */
	public Ajax removeArrayParam(String name) {
		for (int i = 0; i < 1000; i++) {
			String pn = name + "[" + i + "]";
			params.remove(pn);
			mapParams.remove(pn);
		}

		return this;
	}

	public Ajax removeParam(String name) {
		params.remove(name);
		mapParams.remove(name);
		return this;
	}

	public String getParam(String name) {
		return mapParams.get(name);
	}

	public void onSuccess(JsonData content) throws JSONException {

	}

	public void onFailure(JsonData content) throws JSONException {
		Toast.makeText(context, content.detail, Toast.LENGTH_SHORT).show();
	}

	public void onError(String content) throws JSONException {

	}

	// 公共的失败事件，如网络出错事件
	public void onCommonFailure() {

	}

	/**
	 * Runs from onFinish after every request, whether it succeeded or failed, before the HUD is
	 * dismissed.
	 */
	public void onComplete() {

	}

	public boolean isEnableShowProgress() {
		return enableShowProgress;
	}

	public Ajax setEnableShowProgress(boolean enableShowProgress) {
		this.enableShowProgress = enableShowProgress;
		return this;
	}

	public Ajax setProgressCancelable(boolean progressCancelable) {
		this.progressCancelable = progressCancelable;
		return this;
	}

	public Ajax setEnableShowNetErrorInfo(boolean enableShowNetErrorInfo) {
		this.enableShowNetErrorInfo = enableShowNetErrorInfo;
		return this;
	}
}
