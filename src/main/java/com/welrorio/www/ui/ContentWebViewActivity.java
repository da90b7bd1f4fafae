/*
 * Shows one content item in a pull-to-refresh WebView. It first copies the HTTP client's session
 * cookies into the WebView cookie store, so page requests share the login. loadData reads a cached
 * copy of the item when one exists and renders it at once, then posts to the server; a server
 * reply is only rendered and cached when nothing was on screen. The shared field contentBean
 * decides whether the reply is rendered, what the "cache" flag says, whether progress is shown,
 * and whether sharing does anything. The back key first closes a fullscreen custom view, then
 * steps back through WebView history.
 */
package com.welrorio.www.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.ShareResultCallback;

import com.github.daldetro.cachemanager.CacheManager;
import com.github.daldetro.cachemanager.CacheTransactionException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.welrorio.www.base.AppHelper;
import com.welrorio.www.bean.ContentBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.hud.ProgressHUD;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.WebViewUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentWebViewActivity extends BaseFragmentActivity {

	private WebView mainWebView;
	/**
	 * Key into the ContentBean maps that pick the request URL, the id parameter name and the cache
	 * key prefix.
	 */
	private int contentType;
	private String contentId;
	private TextView tvTitle;
	private String examId;
	private ProgressHUD mProgressHUD;
	private ContentBean contentBean;

	PullToRefreshWebView mPullRefreshWebView;

	private String url = "";
	private String paremKey = "";
	/**
	 * Cache key made of the type's prefix followed by the item id, so equal ids of different types
	 * get separate entries.
	 */
	private String contentKey;
	private CacheManager mCacheManager;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_webview);
		mCacheManager = CacheManager.getInstance(getApplicationContext());

		// Each cookie becomes a "name=value" string, the form CookieManager.setCookie takes.
		List<Cookie> cookies = Ajax.myCookieStore.getCookies();

		final List<String> sessionCookies = new ArrayList<String>();

		for (int i = 0; i < cookies.size(); i++) {
			sessionCookies.add(cookies.get(i).getName() + "="
					+ cookies.get(i).getValue());
		}

		// Must run before CookieSyncManager.getInstance() is used in the callback below.
		CookieSyncManager.createInstance(this);
		final CookieManager cookieManager = CookieManager.getInstance();
		// From API 21 the removal is asynchronous, so the cookies are set once it has finished.
		ValueCallback<Boolean> setCookies = new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean removed) {
				for (String sessionCookie : sessionCookies)
					cookieManager.setCookie("http://www.training-portal.example/", sessionCookie);
				CookieSyncManager.getInstance().sync();
			}
		};
		// Below API 21 the removal is synchronous, so the callback is invoked directly and its
		// argument is ignored.
		if (Build.VERSION.SDK_INT >= 21) {
			cookieManager.removeSessionCookies(setCookies);
		} else {
			cookieManager.removeSessionCookie();
			setCookies.onReceiveValue(true);
		}
		contentId = getIntent().getStringExtra("id");
		contentType = getIntent().getIntExtra("type", 0);
		url = ContentBean.URL_MAP.get(contentType);
		paremKey = ContentBean.PARAM_MAP.get(contentType);
		contentKey = ContentBean.CONTENT_KEY_MAP.get(contentType) + contentId;
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.wvContent);
		// Pull is disabled, so the refresh listener below is not fired by a user pull while this
		// mode holds.
		mPullRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);
		mainWebView = mPullRefreshWebView.getRefreshableView();
		customChromeClient = new WebViewUtils.MyWebChromeClient(this);
		WebViewUtils.initWebview(this, mainWebView);
		mainWebView.setWebChromeClient(customChromeClient);
		mainWebView.setWebViewClient(new WebViewUtils.MyCustomWebViewClient());
		mainWebView.setDownloadListener(new WebViewUtils.MyWebViewDownLoadListener(this));
		// Layout the chrome client uses for fullscreen custom views such as video.
		customChromeClient.setmContentView((RelativeLayout) (findViewById(R.id.webview_layout)));
		loadData(false);
		BaseActivity.initActivityHeader(this, R.string.content_detail_title,
				R.drawable.icon_back, R.drawable.icon_share);

		mPullRefreshWebView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

					@Override
					public void onRefresh(PullToRefreshBase<WebView> refreshView) {
						loadData(true);
					}
				});
		
		AppHelper.initMessagePopInfo(this, null);

	}

	@Override
	public void rightHeaderIconClick() {
		doShare();
	}

	/**
	 * Does nothing until contentBean has been filled from the cache or the server.
	 */
	private void doShare() {
		if (contentBean != null) {
			AppHelper.showShare(this, contentBean.shareContent,
					contentBean.title, contentBean.image, contentBean.shareUrl,
					new ShareResultCallback() {
						@Override
						public void onSuccess() {
							Toast.makeText(getApplicationContext(),
									R.string.share_completed, Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onFailure() {
							Toast.makeText(getApplicationContext(),
									R.string.share_failed, Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onCancel() {
							Toast.makeText(getApplicationContext(),
									R.string.share_canceled, Toast.LENGTH_SHORT)
									.show();
						}

					});
		}

	}

	/**
	 * A refresh drops the current bean, so the server reply is rendered again and overwrites the
	 * cache entry. Otherwise the cache is read, and a CacheTransactionException leaves the bean
	 * null so the network path fills it.
	 */
	private void loadData(boolean refresh) {

		if (refresh) {
			contentBean = null;
		} else {

			try {
				contentBean = ContentBean.getBean(
						mCacheManager.readJSONObject(contentKey), contentType);
			} catch (CacheTransactionException e) {
				e.printStackTrace();
			}
		}

		// Cached content is shown before the request, and the reply then only supplies the score
		// popup.
		if (contentBean != null) {
			renderContent(contentBean);
		}

		if (AndroidUtils.isNetworkConnected(getApplicationContext())) {
			Ajax ajax = new Ajax(this, url) {
				@SuppressLint("NewApi")
				@Override
				public void onSuccess(JsonData jsonData)
						throws JSONException {
					// The reply can arrive after the activity is finishing.
					if (isFinishing() || mainWebView == null) {
						return;
					}
					
					if (contentBean == null) {
						// With no usable content in the reply nothing is rendered, but the refresh
						// indicator is still stopped.
						if (ContentBean.checkContentExsited(jsonData.addon)) {
							contentBean = ContentBean.getBean(jsonData.addon,
									contentType);
							try {
								// originData is stored so getBean can rebuild the same bean from
								// the cache on the next visit.
								mCacheManager.write(contentBean.originData, contentKey);
							} catch (CacheTransactionException e) {
								e.printStackTrace();
							}
							renderContent(contentBean);
						} 
					}
					
					mPullRefreshWebView.onRefreshComplete();
					
					JSONObject score = jsonData.addon.optJSONObject("score");
					if (score != null) {
						AppHelper.initMessagePopInfo(ContentWebViewActivity.this, score);
					}
				}
			}.addParam(paremKey, contentId).addParam("cache",
					contentBean == null ? "0" : "1");
			// Progress only shows when the screen has no content yet.
			ajax.setEnableShowProgress(contentBean == null);
			ajax.post();
		} else {
			// Offline, any cached content stays on screen and only the refresh indicator is
			// stopped.
			Toast.makeText(getApplicationContext(), R.string.net_error_msg, Toast.LENGTH_SHORT).show();
			mPullRefreshWebView.onRefreshComplete();
		}
		
	}

	@SuppressLint("NewApi")
	private void renderContent(ContentBean contentBean) {
		
		// Software rendering is used unless the content has a closing video tag; setLayerType
		// needs API 11.
		if (contentBean.content.indexOf("</video>") < 0
				&& Build.VERSION.SDK_INT >= 11) {
			mainWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		tvTitle.setText(contentBean.title);
		// A script tag loading train.js is appended to every page, together with a JavaScript
		// interface bound to this WebView.
		WebViewUtils
				.loadHtml(
						this,
						mainWebView,
						contentBean.content
								+ "<script type=\"text/javascript\" src=\"train.js\"></script>",
						new WebViewUtils.JsInterface(this, mainWebView), false,true);
	}

	WebViewUtils.MyWebChromeClient customChromeClient;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			try {
				// Exceptions from the chrome client are caught so the key still falls through to
				// history or the default handling.
				if (customChromeClient.getmCustomViewContainer() != null
						&& customChromeClient.getmCustomView() != null) {
					customChromeClient.onHideCustomView();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With no history left, the default handling runs and closes the activity.
			if (mainWebView.canGoBack()) {
				mainWebView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The fullscreen view is closed before state is saved.
		if (customChromeClient.getmCustomViewContainer() != null) {
			customChromeClient.onHideCustomView();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		if (customChromeClient.getmCustomViewContainer() != null) {
			customChromeClient.onHideCustomView();
		}

		// Reflection errors are ignored so destruction always reaches super.onDestroy.
		try {
			Class.forName("android.webkit.WebView").getMethod("onPause", null)
					.invoke(mainWebView, null);
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}

		super.onDestroy();
	}
}
