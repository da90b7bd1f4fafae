/*
 * Wires Android WebViews to app behaviour: shared setup, HTML or URL loading with a progress
 * overlay, and helper callback classes. The loaders build or take page content and load it with
 * the packaged assets folder as base URL. Each loader installs a WebChromeClient that closes the
 * overlay once progress reaches 100. JsInterface exposes app actions to page scripts under the
 * name "android". MyWebChromeClient swaps the activity's content for a full-screen container while
 * a page shows a custom view, then restores the content view it was given.
 */
package com.talvevio.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welrorio.www.ui.TrainImageGallaryActivity;
import com.jalrito.www.R;
import com.talvevio.hud.ProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;

public class WebViewUtils {

	/**
	 * Hands every download the page starts to whichever app handles ACTION_VIEW for that URL,
	 * instead of saving the file here.
	 */
	public static class MyWebViewDownLoadListener implements DownloadListener {

		private Context context;
		public MyWebViewDownLoadListener(Context context){
			this.context = context;
		}
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			Log.i("tag", "url="+url);
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		}
	}

	/**
	 * Returning true after loading the URL in the same view keeps link navigation inside this
	 * WebView rather than passing it to another app.
	 */
	public static class MyCustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Holds at most one custom view at a time. The container is created on each show, but the
	 * content view to restore must be supplied through setmContentView before any hide.
	 */
	public static class MyWebChromeClient extends WebChromeClient {

		private View mCustomView;
		private RelativeLayout mContentView;
		private FrameLayout mCustomViewContainer ;
		private WebChromeClient.CustomViewCallback mCustomViewCallback;
		FrameLayout.LayoutParams layoutParameters = new  FrameLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

		private  Activity activity ; 

		public MyWebChromeClient(Activity activity){
			super();
			mCustomViewContainer = null ;
			this.activity = activity ;
		}

		public void onProgressChanged(WebView view, int newProgress)
		{

		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			try{
				if(mCustomView != null)
				{
					callback.onCustomViewHidden();
					return;
				}
				mCustomViewContainer = new FrameLayout(activity);
				mCustomViewContainer.setLayoutParams(layoutParameters);
				mCustomViewContainer.setBackgroundResource(android.R.color.black);
				view.setLayoutParams(layoutParameters);
				mCustomViewContainer.addView(view);
				mCustomView = view;
				mCustomViewCallback = callback;
				mCustomViewContainer.setVisibility(View.VISIBLE);
				activity.setContentView(mCustomViewContainer);
			}
			catch(Exception e)
			{ 

			}
		}

		@Override
		public void onHideCustomView() {
			try{
				if(mCustomView != null)
				{
					mCustomView.setVisibility(View.GONE);
					mCustomViewContainer.removeView(mCustomView);
					mCustomView = null;
					mCustomViewContainer.setVisibility(View.GONE);
					mCustomViewCallback.onCustomViewHidden();
					mContentView.setVisibility(View.VISIBLE);
					activity.setContentView(mContentView);
				}
			}
			catch(Exception e)
			{
			}
		}

		public View getmCustomView() {
			return mCustomView;
		}

		public void setmCustomView(View mCustomView) {
			this.mCustomView = mCustomView;
		}

		public RelativeLayout getmContentView() {
			return mContentView;
		}

		public void setmContentView(RelativeLayout mContentView) {
			this.mContentView = mContentView;
		}

		public FrameLayout getmCustomViewContainer() {
			return mCustomViewContainer;
		}

		public void setmCustomViewContainer(FrameLayout mCustomViewContainer) {
			this.mCustomViewContainer = mCustomViewContainer;
		}

		public CustomViewCallback getmCustomViewCallback() {
			return mCustomViewCallback;
		}

		public void setmCustomViewCallback(CustomViewCallback mCustomViewCallback) {
			this.mCustomViewCallback = mCustomViewCallback;
		}

	}

	/**
	 * Its methods run when page JavaScript calls them through the "android" name the loaders
	 * register.
	 */
	public static class JsInterface{

		private WebView wv;
		private Context context;
		
		public JsInterface(Context context,WebView wv){
			this.context = context;
			this.wv = wv;
		}
		
		@JavascriptInterface
		public void showBigImage(String url){
			Log.e("klj", url+"");
		}
		
		@JavascriptInterface
		public void showImageGallary(int index, String[] srcs) {
			Intent i = new Intent(context,TrainImageGallaryActivity.class);
			i.putExtra("index", index);
			i.putStringArrayListExtra("images", new ArrayList<String>(Arrays.asList(srcs)));
			context.startActivity(i);
			((Activity)context).overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		}
		
		@SuppressLint("NewApi")
		@JavascriptInterface
		public void disableHardwareAccelerated(){
			// setLayerType only exists from API 11, so older systems keep their default layer.
			if (Build.VERSION.SDK_INT >= 11){  
				wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);  
			}
		}
		
		@JavascriptInterface
		public void log(String msg) {  
			  Log.d("MSG FROM JAVASCRIPT", msg);  
		}  
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" }) 
	public static void localHtmlImage(final Context context,WebView wv, String data,JsInterface jsInterface){

		wv.getSettings().setJavaScriptEnabled(true);
		
		if (jsInterface != null)
			wv.addJavascriptInterface(jsInterface, "android");
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		final ProgressHUD mProgressHUD = ProgressHUD.show(context,
				context.getResources().getString(R.string.data_loading), true,
				true, null);

		wv.setWebChromeClient(new WebChromeClient() {
	          public void onProgressChanged(WebView view, int progress) {
	              if (progress == 100) {
	            	  // Calls resizeImageWidth(), which the loaded page must define, once loading
	            	  // completes, then closes the overlay.
	            	  view.loadUrl("javascript:resizeImageWidth()");
	            	  mProgressHUD.dismiss();
	              }
	          }
	        });

		try {
			// The asset base URL lets relative links in the HTML resolve to files packaged in the
			// app's assets folder. A background colour of 0 is fully transparent, so the layout
			// behind the WebView shows through.
			wv.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "");
			wv.setBackgroundColor(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param context
	 * @param wv
	 * @param data
	 */
	public static void loadHtml(final Context context,WebView wv, String data){
		// Shows the overlay and installs its own chrome client, and registers no script interface.
		loadHtml(context,wv, data, true,false);
	}
	
	/**
	 * 
	 * @param context
	 * @param wv
	 * @param data
	 * @param showMask 是否开启加载Hud
	 * @param isSetWebChromeClient 如果自己设置了ChromeClient 就不使用里面的加载Hud了
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" }) 
	public static void loadHtml(final Context context,WebView wv, String data,JsInterface jsInterface,boolean showMask,boolean isSetWebChromeClient){
		// The overlay appears only when a mask is requested and the caller has not set its own
		// chrome client. With showMask true and isSetWebChromeClient true, no overlay is made, and
		// the caller's client is left in place.
		final ProgressHUD mProgressHUD = showMask&&!isSetWebChromeClient ? ProgressHUD.show(context, "", true, true, null) : null;
		if (jsInterface != null)
			wv.addJavascriptInterface(jsInterface, "android");
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setJavaScriptEnabled(true);
		if (!isSetWebChromeClient)
			wv.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					if (progress == 100 && mProgressHUD != null) {
						mProgressHUD.dismiss();
					}
				}
			});

		// Wraps the fragment in a fixed mobile page: no-zoom viewport, the site stylesheet, and a
		// div whose classes that stylesheet targets.
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE>")
				.append("<html>")
				.append("<head>")
				.append("<meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" name=\"viewport\" />")
				.append("<meta content=\"black\" name=\"apple-mobile-web-app-status-bar-style\" />")
				.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"http://www.portal.example/resource/portal/style.css\" />")
				.append("</style>")
				.append("</head>")
				.append("<body>")
				.append("<div  class='zmdoc zmmobile'>").append(data)
				.append("</div>")
				.append("</body>")
				.append("</html>");
		try {
			wv.loadDataWithBaseURL("file:///android_asset/", sb.toString(),
					"text/html", "UTF-8", "");
			wv.setBackgroundColor(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param context
	 * @param wv
	 * @param data
	 * @param showMask 是否开启加载Hud
	 * @param isSetWebChromeClient 如果自己设置了ChromeClient 就不使用里面的加载Hud了
	 */
	@SuppressLint("JavascriptInterface") 
	public static void loadHtml(final Context context,WebView wv, String data,boolean showMask,boolean isSetWebChromeClient){
		// Same as the overload above, but it registers no script interface and does not change the
		// JavaScript settings.
		final ProgressHUD mProgressHUD = showMask&&!isSetWebChromeClient ? ProgressHUD.show(context, "", true, true, null) : null;
		if (!isSetWebChromeClient)
			wv.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					if (progress == 100 && mProgressHUD != null) {
						mProgressHUD.dismiss();
					}
				}
			});

		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE>")
				.append("<html>")
				.append("<head>")
				.append("<meta content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" name=\"viewport\" />")
				.append("<meta content=\"black\" name=\"apple-mobile-web-app-status-bar-style\" />")
				.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"http://www.portal.example/resource/portal/style.css\" />")
				.append("</head>")
				.append("<body>")
				.append("<div  class='zmdoc zmmobile'>").append(data)
				.append("</div>")
				.append("</body>")
				.append("</html>");
		try {
			wv.loadDataWithBaseURL("file:///android_asset/", sb.toString(),
					"text/html", "UTF-8", "");
			wv.setBackgroundColor(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param url  如果地址不以http://或https://开头，则在前面加上站点地址
	 */
	public static  void loadHtmlForUrl(Context context,String url,WebView wv) {
		if(!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://www.portal.example/" + url;
		wv.loadUrl(url);
		wv.setBackgroundColor(0);
		// The overlay and chrome client are set up after loadUrl has been called.
		final ProgressHUD mProgressHUD = ProgressHUD.show(context,
				context.getResources().getString(R.string.data_loading), true,
				true, null);

		wv.setWebChromeClient(new WebChromeClient() {
	          public void onProgressChanged(WebView view, int progress) {
	              if (progress == 100) {
	            	  view.loadUrl("javascript:resizeImageWidth()");
	            	  mProgressHUD.dismiss();
	              }
	          }
	        });

	}

	@SuppressWarnings("deprecation")
	public static  void initWebview(Activity activity,WebView wv) {
		WebSettings webSettings = wv.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setJavaScriptEnabled(true);
		// LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, and uses the
		// network only when nothing is cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}

}
