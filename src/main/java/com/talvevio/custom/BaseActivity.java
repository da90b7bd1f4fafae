/*
 * Base activity for the app's screens. On create it fills the shared application reference and
 * restores the saved customer from private preferences. Between onStart and onDestroy it keeps
 * itself in the application's activity list, and it routes header taps and the back key through
 * the ActivityHeaderInterface callbacks. The static helpers find the title, the left and right
 * icons and the action button by id in any activity's layout. They send clicks to that activity
 * only if it implements the interface, so layouts using them must contain those header ids. The
 * left icon and the back key both end in finishNow, which finishes with a fade-in/slide-out-right
 * transition.
 */
package com.talvevio.custom;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrorio.www.bean.CustomerBean;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;

public class BaseActivity extends Activity implements ActivityHeaderInterface{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the static application reference on first creation, because onStart and onDestroy
		// read appActivities from it.
		if(BaseApplication.app==null){
			BaseApplication.app = (BaseApplication) getApplication();
		}
		// A customer is restored only when none is loaded yet and a "save_user" entry exists;
		// otherwise customerBean stays null.
		if(BaseApplication.customerBean==null){
			SharedPreferences pref = getSharedPreferences("welrorio", Context.MODE_PRIVATE);
			if(pref.contains("save_user")){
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
	public void leftHeaderIconClick() {
		// By default the left icon closes the screen; the back key also comes here, so overriding
		// this changes both.
		finishNow();
	}
	@Override
	public void rightHeaderIconClick() {
	}
	@Override
	public void actionHeaderClick() {
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Added on each start; onDestroy removes it again.
		BaseApplication.app.appActivities.add(this);
	}
	public void finishNow(){
		finish();
		// Called after finish() so that this exit animation replaces the default transition.
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always reported as handled, so the framework's default back handling never runs.
		// Only ACTION_DOWN triggers leftHeaderIconClick, and UP or MULTIPLE events are swallowed.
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
			// Every key other than back goes to the normal Activity handling.
			isHandled = super.onKeyDown(keyCode, event);
		}
	    return isHandled;
	}
	@Override
	protected void onDestroy() {
		BaseApplication.app.appActivities.remove(this);
		super.onDestroy();
	}
	public static void initActivityHeader(final Activity activity, int title, int leftIcon, 
			int rightIcon){
		// A resource id of 0 or less means no title; it is passed on as null so the title view is
		// hidden.
		String titleStr = title>0 ? activity.getResources().getString(title):null; 
		initActivityHeader(activity, titleStr, leftIcon, rightIcon);
	}
	public static void initActivityHeader(final Activity activity, String title, int leftIcon, 
			int rightIcon){
		TextView tvCenterHeader = (TextView) activity.findViewById(R.id.tvCenterHeader);
		ImageButton ibLeftIcon = (ImageButton) activity.findViewById(R.id.ibLeftHeader);
		ImageButton ibRightIcon = (ImageButton) activity.findViewById(R.id.ibRightHeader);
		
		// One listener serves both icons and tells them apart by view id. Activities that do not
		// implement the interface get no click action.
		OnClickListener viewClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.ibLeftHeader:
					if(activity instanceof ActivityHeaderInterface){
						((ActivityHeaderInterface)activity).leftHeaderIconClick();
					}
					break;
				case R.id.ibRightHeader:
					if(activity instanceof ActivityHeaderInterface){
						((ActivityHeaderInterface)activity).rightHeaderIconClick();
					}
					break;
				}
			}
			
		};
		
		// A null title hides the centre text; any other string, even an empty one, shows it.
		if(title==null){
			tvCenterHeader.setVisibility(View.GONE);
		}else{
			tvCenterHeader.setText(title);
			tvCenterHeader.setVisibility(View.VISIBLE);
		}
		// Icon ids of 0 or less hide the icon. A hidden icon keeps any listener that was set
		// earlier, because only the visibility changes.
		if(leftIcon>0){
			ibLeftIcon.setImageResource(leftIcon);
			ibLeftIcon.setOnClickListener(viewClickListener);
			ibLeftIcon.setVisibility(View.VISIBLE);
		}else{
			ibLeftIcon.setVisibility(View.GONE);
		}
		if(rightIcon>0){
			ibRightIcon.setImageResource(rightIcon);
			ibRightIcon.setOnClickListener(viewClickListener);
			ibRightIcon.setVisibility(View.VISIBLE);
		}else{
			ibRightIcon.setVisibility(View.GONE);
		}
	}
	
	public static void setTextHeader(Activity activity, int rId){
		setTextHeader(activity, activity.getString(rId));
		
	}
	public static void setTextHeader(Activity activity, String text){
		TextView tvCenterHeader = (TextView) activity.findViewById(R.id.tvCenterHeader);
		tvCenterHeader.setText(text);
		tvCenterHeader.setVisibility(View.VISIBLE);
	}
	public static void setActionHeader(final Activity activity, int rId){
		// Ids of 0 or less leave the action button untouched, including its current visibility.
		if(rId>0) setActionHeader(activity, activity.getString(rId));
	}
	public static void setActionHeader(final Activity activity, String text){
		Button btnActionHeader = (Button) activity.findViewById(R.id.btnActionHeader);
		btnActionHeader.setText(text);
		btnActionHeader.setVisibility(View.VISIBLE);
		// A click reaches actionHeaderClick only when the activity implements the interface; the
		// base implementation does nothing.
		btnActionHeader.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(activity instanceof ActivityHeaderInterface){
					((ActivityHeaderInterface)activity).actionHeaderClick();
				}
			}
		});
	}
	@Override
	public void setLeftHeaderIcon(int resId) {
		// The listener calls this activity's own leftHeaderIconClick, so subclass overrides take
		// effect. resId is applied without the greater-than-zero check that initActivityHeader
		// uses.
		ImageButton ibLeftIcon = (ImageButton) findViewById(R.id.ibLeftHeader);
		ibLeftIcon.setImageResource(resId);
		ibLeftIcon.setVisibility(View.VISIBLE);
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
