/*
 * Gives FragmentActivity screens the same base behaviour as BaseActivity. It restores the shared
 * application reference and the saved customer on create, and keeps itself in the application's
 * activity list from start until destroy. The left header icon and the back key lead to finishNow
 * unless a subclass overrides leftHeaderIconClick. Only the instance icon setters are here; the
 * static header helpers are in BaseActivity and accept any Activity.
 */
package com.talvevio.custom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.welrorio.www.bean.CustomerBean;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;

public class BaseFragmentActivity extends FragmentActivity implements ActivityHeaderInterface{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(BaseApplication.app==null){
			BaseApplication.app = (BaseApplication) getApplication();
		}
		if(BaseApplication.customerBean==null){
			SharedPreferences pref = getSharedPreferences("welrorio", Context.MODE_PRIVATE);
			if(pref.contains("save_user")){
				// The customer is restored only if none is loaded yet and the "save_user" key
				// exists.
				BaseApplication.customerBean = CustomerBean.getBean(pref.getString("save_user", ""));
			}
		}
	}
	@Override
	protected void onResume() {
		if(BaseApplication.app==null){
			BaseApplication.app = (BaseApplication) getApplication();
		}
		super.onResume();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Added on each start; onDestroy removes it again.
		BaseApplication.app.appActivities.add(this);
	}
	@Override
	protected void onDestroy() {
		BaseApplication.app.appActivities.remove(this);
		super.onDestroy();
	}
	@Override
	public void leftHeaderIconClick() {
		finishNow();
	}
	@Override
	public void rightHeaderIconClick() {
	}
	@Override
	public void actionHeaderClick() {
	}
	public void finishNow(){
		finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed for every action, and only ACTION_DOWN fires leftHeaderIconClick; other
		// keys fall through to FragmentActivity.
		boolean isHandled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				leftHeaderIconClick();
				break;
			case KeyEvent.ACTION_MULTIPLE:
				break;
			case KeyEvent.ACTION_UP:
				break;
			}
		}else{
			isHandled = super.onKeyDown(keyCode, event);
		}
	    return isHandled;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result to super, which lets FragmentActivity deliver results to fragments
		// that started the request.
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void setLeftHeaderIcon(int resId) {
		ImageButton ibLeftIcon = (ImageButton) findViewById(R.id.ibLeftHeader);
		ibLeftIcon.setImageResource(resId);
		ibLeftIcon.setVisibility(View.VISIBLE);
		// The listener calls this activity's own leftHeaderIconClick, so subclass overrides apply;
		// resId is not range-checked.
		ibLeftIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				leftHeaderIconClick();
			}
		});
	}
	@Override
	public void setRightHeaderIcon(int resId) {
		ImageButton ibRightIcon = (ImageButton) findViewById(R.id.ibRightHeader);
		ibRightIcon.setImageResource(resId);
		ibRightIcon.setVisibility(View.VISIBLE);
		ibRightIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rightHeaderIconClick();
			}
		});
	}
}
