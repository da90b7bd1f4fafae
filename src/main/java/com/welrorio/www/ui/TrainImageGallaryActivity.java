package com.welrorio.www.ui;

import android.os.Bundle;

/**
 * Pictures of a training or content page, opened by its script through
 * WebViewUtils.JsInterface.showImageGallary with "index" and "images": the topic picture viewer
 * without deleting.
 */
public class TrainImageGallaryActivity extends ViewTopicImageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("onlyView", "true");
		super.onCreate(savedInstanceState);
	}
}
