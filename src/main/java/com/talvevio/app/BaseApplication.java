package com.talvevio.app;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.talvevio.bean.AreaBean;
import com.talvevio.http.Ajax;
import com.welrorio.www.bean.CartBean;
import com.welrorio.www.bean.CustomerBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the session state shared by every screen and sets up the image loader and the HTTP
 * client's cookies and headers once per process.
 */
public class BaseApplication extends Application {

	public static BaseApplication app;
	public static CustomerBean customerBean;
	public static CartBean cartBean;
	public static AreaBean areaBean;
	public static String customerId;
	/**
	 * Fade an image in the first time it is shown; the small one fades faster.
	 */
	public static ImageLoadingListener loadListener;
	public static ImageLoadingListener smallLoadListener;
	/**
	 * Options for avatars.
	 */
	public static DisplayImageOptions myPictureOptions;

	/**
	 * A Set, so an activity started more than once is held once.
	 */
	public Set<Activity> appActivities = new HashSet<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.build();
		ImageLoader.getInstance().init(config);

		loadListener = new FadeInListener(500);
		smallLoadListener = new FadeInListener(200);
		myPictureOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		Ajax.initCookies(this);
		Ajax.initHeader(this);
	}

	/**
	 * Finishes every activity still held.
	 */
	public void exitApp() {
		for (Activity activity : new ArrayList<Activity>(appActivities)) {
			activity.finish();
		}
		appActivities.clear();
	}

	static class FadeInListener extends SimpleImageLoadingListener {
		private int duration;
		private Set<String> shown = Collections.synchronizedSet(new HashSet<String>());

		FadeInListener(int duration) {
			this.duration = duration;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (view instanceof ImageView && loadedImage != null && shown.add(imageUri)) {
				FadeInBitmapDisplayer.animate(view, duration);
			}
		}
	}
}
