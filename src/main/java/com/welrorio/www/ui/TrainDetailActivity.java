/*
 * Shows one training item in a WebView, with its title, author and deadline above it. First the
 * HTTP client's cookies are copied into the WebView's cookie store. loadData then renders any
 * cached JSON for the item and posts a request for fresh content, which is written back to the
 * cache and rendered again. renderContent is the single place that fills the views and the fields
 * that the share icon and exam header later read. The back key first leaves fullscreen video, then
 * steps back through the WebView's history, and only then falls through to the default handling.
 */
package com.welrorio.www.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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
import com.welrorio.www.base.Constant;
import com.welrorio.www.base.AppHelper;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.WebViewUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainDetailActivity extends BaseFragmentActivity {
	
	/**
	 * Wraps mainWebView. Its mode is set to DISABLED in onCreate, so the user cannot start the
	 * refresh listener by pulling.
	 */
	PullToRefreshWebView mPullRefreshWebView;
	
	
	private TextView tvTitle, tvDeadline, tvAuthor;
	/**
	 * The four share fields stay empty until renderContent runs, so a share made before any
	 * content is shown sends empty strings.
	 */
	private String sharecontent = "";
	private String shareTitle = "";
	private String shareImage = "";
	private String shareUrl = "";

	
	
	/**
	 * Set by renderContent from "exam_id" and passed on as the "id" extra when the exam header is
	 * clicked.
	 */
	private String examId;
	
	/**
	 * trainKey is the cache key for this item, e.g. id "42" gives "train_detail_42".
	 */
	private String trainId, trainKey;
	
	private WebView mainWebView;
	private CacheManager mCacheManager;
	/**
	 * Holds the fullscreen custom view state that onKeyDown, onSaveInstanceState and onDestroy
	 * check before leaving.
	 */
	com.talvevio.utils.WebViewUtils.MyWebChromeClient customChromeClient;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_detail);
		mCacheManager = CacheManager.getInstance(getApplicationContext());
		// WebView 获取Cookie
		List<Cookie> cookies = Ajax.myCookieStore.getCookies();
		// Each cookie becomes a "name=value" string, e.g. name sid and value abc give "sid=abc".
		// The list is final so the callback below can read it.
		final List<String> sessionCookies = new ArrayList<String>();
		for (int i = 0; i < cookies.size(); i++) {
			sessionCookies.add(new StringBuilder(cookies.get(i).getName())
					.append("=").append(cookies.get(i).getValue()).toString());
		}
		// The HTTP client's cookies are copied into the WebView's store, one setCookie each, so
		// requests from the page carry the session. CookieSyncManager must be created before
		// getInstance() is called on it.
		CookieSyncManager.createInstance(this);
		final CookieManager cookieManager = CookieManager.getInstance();
		// Old session cookies are cleared first, so only the cookies set next apply to the host.
		// From API 21 the removal is asynchronous, so they are set once it has finished.
		ValueCallback<Boolean> setCookies = new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean removed) {
				for (String sessionCookie : sessionCookies)
					cookieManager.setCookie("http://www.app-host.example/" , sessionCookie);
				CookieSyncManager.getInstance().sync();
			}
		};
		if (Build.VERSION.SDK_INT >= 21) {
			cookieManager.removeSessionCookies(setCookies);
		} else {
			cookieManager.removeSessionCookie();
			// Before API 21 the removal is synchronous, so the callback is run directly. Its
			// Boolean argument is not read.
			setCookies.onReceiveValue(true);
		}
		
		trainId = getIntent().getStringExtra("id");
		trainKey = "train_detail_" + trainId;
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvDeadline = (TextView) findViewById(R.id.tvDeadline);
		tvAuthor = (TextView) findViewById(R.id.tvAuthor);
		
		mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.wvContent);
		mPullRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);
		mainWebView = mPullRefreshWebView.getRefreshableView();
		
		customChromeClient = new WebViewUtils.MyWebChromeClient(this);
		WebViewUtils.initWebview(this, mainWebView);
		mainWebView.setWebChromeClient(customChromeClient);
		mainWebView.setWebViewClient(new WebViewUtils.MyCustomWebViewClient());
		mainWebView.setDownloadListener(new WebViewUtils.MyWebViewDownLoadListener(this));
		customChromeClient.setmContentView((RelativeLayout) findViewById(R.id.webview_layout));
		
		// The first load reads the cache (refresh is false), so a cached item can be drawn before
		// any network reply arrives.
		loadData(false);

		BaseActivity.initActivityHeader(this, R.string.train_detail_title,
				R.drawable.icon_back, R.drawable.icon_share);

	
		mPullRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				loadData(true);
			}
		});
		
		// Shown with no score at first. onSuccess calls it again with the server's "score" object
		// when one is returned.
		AppHelper.initMessagePopInfo(this, null);
	}
	
	@SuppressWarnings("deprecation")
	private void loadData(boolean refresh){
		
		JSONObject jObjTrain = null;
		
		if (!refresh){
			try {
				jObjTrain = mCacheManager.readJSONObject(trainKey);
			} catch (CacheTransactionException e) {
				// A failed cache read is logged and handled like a miss.
				e.printStackTrace();
			}
			
			if (jObjTrain != null){
				renderContent(jObjTrain);
			}
		}
		
		if (AndroidUtils.isNetworkConnected(getApplicationContext())){
			Ajax ajax = new Ajax(this, "data/getTrainingContent") {
				@SuppressLint("NewApi")
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// The reply can arrive after the activity has finished, so it is dropped then.
					if (isFinishing() || mainWebView == null)
						return;
					
					// Without a "training" object the cached content, if any, stays on screen
					// unchanged.
					if (jsonData.addon.optJSONObject("training") != null) {
						JSONObject train = jsonData.addon.getJSONObject("training");
						try {
							// The write comes before rendering; if it fails, the error is logged
							// and the fresh data is still rendered.
							mCacheManager.write(train, trainKey);
						} catch (CacheTransactionException e) {
							e.printStackTrace();
						}						
						renderContent(train);						
					}
					
					JSONObject score = jsonData.addon.optJSONObject("score");
					if (score != null)
						AppHelper.initMessagePopInfo(TrainDetailActivity.this, score);
					
					mPullRefreshWebView.onRefreshComplete();
				}

			}.addParam("training_id", trainId)
			 .addParam("cache", !refresh && jObjTrain != null ? "1" : "0")
			 .setEnableShowProgress(!refresh || jObjTrain == null);
			ajax.post();
		} else if (jObjTrain ==  null){
			Toast.makeText(getApplicationContext(), R.string.net_error_msg, Toast.LENGTH_SHORT).show();
			mPullRefreshWebView.onRefreshComplete();
		}
	}

	@Override
	public void rightHeaderIconClick() {
		doShare();
	}
	/**
	 * Sends whatever the share fields hold now and reports each of the three outcomes with its own
	 * toast.
	 */
	private void doShare(){
		AppHelper.showShare(TrainDetailActivity.this, sharecontent, shareTitle, shareImage, shareUrl,new ShareResultCallback() {
			@Override
			public void onSuccess() {
				Toast.makeText(getApplicationContext(), R.string.share_completed,
						Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailure() {
				Toast.makeText(getApplicationContext(), R.string.share_failed,
						Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onCancel() {
				Toast.makeText(getApplicationContext(), R.string.share_canceled,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	@SuppressLint("NewApi")
	private void renderContent(JSONObject trainJObj){
		String title = trainJObj.optString("training_title", "");
		String deadline = trainJObj.optString("training_date_deadline", "");
		String content = trainJObj.optString("training_content", "");
		String author = trainJObj.optString("training_author", "admin");
		examId = trainJObj.optString("exam_id", "");
		sharecontent = trainJObj.optString("training_content", "");
		// The HTML is reduced to plain text, then cut to its first 140 characters, e.g. 200
		// characters of text become 140.
		sharecontent = Html.fromHtml(sharecontent).toString();
		if (sharecontent.length()>140)
			sharecontent = sharecontent.substring(0, 140);
		shareTitle = title;
		shareImage = trainJObj.optString("training_image", "");
		shareUrl = trainJObj.optString("share_url", "");
		// 当内容不含视频且Android API Level大于等于11时，WebView使用软件渲染层
		if (content.indexOf("</video>") < 0
				&& android.os.Build.VERSION.SDK_INT >= 11) {
			mainWebView
					.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		tvTitle.setText(title);
		tvAuthor.setText(getString(R.string.train_author, author));
		tvDeadline.setText(getString(R.string.train_deadline, deadline));
		// train.js is appended after the content, so the script runs once the content's markup
		// before it has been parsed.
		WebViewUtils.loadHtml(this, mainWebView, content
				+ "<script type=\"text/javascript\" src=\"train.js\"></script>",
				new WebViewUtils.JsInterface(this, mainWebView), false,
				true);
		
		// optInt gives 0 when "exam_id" is missing or not numeric, so the exam header appears only
		// for a positive id.
		if (trainJObj.optInt("exam_id") > 0)
			BaseActivity.setActionHeader(this, R.string.take_exam);
	}

	@Override
	public void actionHeaderClick() {
		super.actionHeaderClick();
		Intent i = new Intent(this, ExamDetailActivity.class);
		i.putExtra("id", examId);
		// The exam screen is started for a result under Constant.REQUEST_CODE_FOR_EXAM.
		startActivityForResult(i, Constant.REQUEST_CODE_FOR_EXAM);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);	
	}
	
	@Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	    
	    	   //全屏播放退出全屏，返回键执行退出全屏方法 
		 		try{
					if (customChromeClient.getmCustomViewContainer() != null
							&& customChromeClient.getmCustomView() != null) {
						customChromeClient.onHideCustomView();
						return true;
					}
		 		}catch(Exception e){
		 			e.printStackTrace();
		 		}
		 		
	           //如果当前页面能够后退显示后退方法
	           if (mainWebView.canGoBack()) {
	        	   mainWebView.goBack();
	        	   return true;
	           }
	           
	       }
	       return super.onKeyDown(keyCode, event);
	   }
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//销毁全屏双重保障
		if (customChromeClient.getmCustomViewContainer() != null) {
			customChromeClient.onHideCustomView();
		}
        // Fullscreen is hidden before the state is saved, so the saved state is taken without the
        // fullscreen view shown.
        super.onSaveInstanceState(outState);
    }
	@Override
	protected void onDestroy() {
		//销毁全屏
		if (customChromeClient.getmCustomViewContainer() != null){
			customChromeClient.onHideCustomView();
		}
		
		//通过反射暂停webview
		try {
			// Each reflection failure is ignored, so super.onDestroy is still reached.
			Class.forName("android.webkit.WebView")
					.getMethod("onPause").invoke(mainWebView, (Object[]) null);
		} catch (ClassNotFoundException e) {
			
		} catch (NoSuchMethodException e) {
			
		} catch (InvocationTargetException e) {
			
		} catch (IllegalAccessException e) {
			
		}
	    
		super.onDestroy();
	}
}
