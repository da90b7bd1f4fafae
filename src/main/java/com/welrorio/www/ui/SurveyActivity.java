/*
 * Shows two survey lists in a ViewPager: page 0 holds a fragment with type "0" (labelled
 * unexpired) and page 1 one with type "1" (labelled expired), switched by two radio buttons.
 * Clicking a button moves the pager and reloads that page's list, while swiping only updates which
 * button is checked. listFragment must stay in page order, because the adapter, the click listener
 * and onActivityResult all index it as 0 and 1.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welrorio.www.base.Constant;
import com.welrorio.www.fragment.SurveyListFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;

import java.util.ArrayList;

/**
 * 个人问卷列表
 */
public class SurveyActivity extends BaseFragmentActivity {

	// 内容控件
	private ViewPager pager;// 页面切换控件
	// 顶部按钮
	private RadioGroup rgWrap;
	private RadioButton rbUnexpired, rbExpired;//未过期，已过期

	// 列表视图容器
	ArrayList<SurveyListFragment> listFragment = new ArrayList<SurveyListFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);

		pager = (ViewPager) findViewById(R.id.pager);
		rgWrap = (RadioGroup) findViewById(R.id.rgWrap);
		rbUnexpired = (RadioButton) findViewById(R.id.rbUnexpired);
		rbExpired = (RadioButton) findViewById(R.id.rbExpired);

		listFragment.add(new SurveyListFragment());
		listFragment.add(new SurveyListFragment());
		// After a recreation the pager shows the fragments the system restored
		for (int i = 0; savedInstanceState != null && i < listFragment.size(); i++) {
			// This is the tag FragmentPagerAdapter gives page i, for example "android:switcher:" +
			// pager id + ":1" for page 1. Swapping in the restored fragment means the type and the
			// reload/refresh calls reach the fragment actually shown, not a new one that is never
			// attached.
			Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			if (f != null) {
				listFragment.set(i, (SurveyListFragment) f);
			}
		}

		// The type is assigned after the swap, so restored fragments get it too.
		listFragment.get(0).type = "0";
		listFragment.get(1).type = "1";

		rbUnexpired.setText(R.string.survey_unexpired_title);
		rbExpired.setText(R.string.survey_expired_title);

		rbUnexpired.setOnClickListener(viewClickListener);
		rbExpired.setOnClickListener(viewClickListener);

		ListPagerAdapter adapter = new ListPagerAdapter(
				getSupportFragmentManager());
		pager.setAdapter(adapter);
		// Only onPageSelected does work; the scroll callbacks are empty.
		pager.setOnPageChangeListener(viewPageChangeListener);

		BaseActivity.initActivityHeader(this, R.string.survey_title,
				R.drawable.icon_back, R.drawable.icon_account);

	}

	@Override
	public void rightHeaderIconClick() {
		Intent i = new Intent(this, AccountManagerActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right,
				android.R.anim.fade_out);
	}

	/**
	 * 控件点击事件
	 */
	View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click reloads the list even when its page was already showing. Checking the group
			// here and again in onPageSelected has the same effect, so the repeat is harmless.
			switch (v.getId()) {
			case R.id.rbUnexpired:
				pager.setCurrentItem(0, true);
				listFragment.get(0).reloadData();
				rgWrap.check(R.id.rbUnexpired);
				break;
			case R.id.rbExpired:
				pager.setCurrentItem(1, true);
				listFragment.get(1).reloadData();
				rgWrap.check(R.id.rbExpired);
				break;
			}
		}
	};

	/**
	 * 页面切换时处理
	 */
	ViewPager.OnPageChangeListener viewPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Any position other than 0 maps to the expired button; with two pages that can only
			// be position 1.
			if (position == 0) {
				rgWrap.check(R.id.rbUnexpired);
			} else {
				rgWrap.check(R.id.rbExpired);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * ViewPager初始化控件
	 */
	class ListPagerAdapter extends FragmentPagerAdapter {
		public ListPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// This returns the shared list instance instead of building a new fragment.
			// FragmentPagerAdapter only asks for it when no fragment with the page's tag is
			// attached yet.
			return listFragment.get(position);
		}

		@Override
		public int getCount() {
			return listFragment.size();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This request code refreshes both lists whatever the result code is.
		if (requestCode == Constant.REQUEST_CODE_FOR_SURVEY) {
			// Both pages are refreshed, since the returning screen may have changed either list.
			listFragment.get(0).refreshData();
			listFragment.get(1).refreshData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
