/*
 * Shows app statistics from "data/getAppInfo": an image plus download, register and active figures
 * formatted into strings. Tapping the register or active figure opens QuantityDetailActivity with
 * a boolean "register" extra that is true or false to pick which detail to show.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.BaseActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;

import org.json.JSONException;

public class AppInfoActivity extends BaseActivity {

	private ImageView ivImage;
	private TextView tvDownload;
	private TextView tvRegister;
	private TextView tvActive;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_info);
		
		ivImage = (ImageView) findViewById(R.id.ivImage);
		tvDownload = (TextView) findViewById(R.id.tvDownload);
		tvRegister = (TextView) findViewById(R.id.tvRegister);
		tvActive = (TextView) findViewById(R.id.tvActive);
		loadData();
		
		tvRegister.setOnClickListener(viewClickListener);
		tvActive.setOnClickListener(viewClickListener);
		
		this.initActivityHeader(this, R.string.app_info_title,
				R.drawable.icon_back, 0);
	}
	
	/**
	 * Reads image_url and activity_rate as strings and the two counts as ints; a missing key makes
	 * org.json throw JSONException out of onSuccess.
	 */
	private void loadData()
	{
		new Ajax(this,"data/getAppInfo")
		{
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				// Skips updating views if the response arrives after the screen started closing.
				if(!isFinishing()&&tvDownload!=null)
				{
					// The image loads asynchronously through Universal Image Loader with the app's
					// shared load listener.
					ImageLoader.getInstance().displayImage(jsonData.addon.getString("image_url"), ivImage,BaseApplication.loadListener);
					tvDownload.setText(getString(R.string.app_info_download, jsonData.addon.getInt("download_count")));
					tvRegister.setText(getString(R.string.app_info_register, jsonData.addon.getInt("register_count")));
					tvActive.setText(getString(R.string.app_info_active, jsonData.addon.getString("activity_rate")));
				}
			}
			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
				super.onFailure(jsonData);
				Toast.makeText(getApplicationContext(), R.string.data_get_error, Toast.LENGTH_SHORT).show();
			}
		}.post();
	}
	
	/**
	 * Both cases open the same screen and differ only in the "register" flag.
	 */
	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.tvRegister:
			{
				Intent i = new Intent(AppInfoActivity.this,QuantityDetailActivity.class);
				i.putExtra("register", true);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
				break;
			case R.id.tvActive:
			{
				Intent i = new Intent(AppInfoActivity.this,QuantityDetailActivity.class);
				i.putExtra("register", false);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
				break;
			}
		}
	};
}
