/*
 * Shows two exam lists in a swipeable pager, the unexpired list at position 0 and the expired list
 * at position 1, and keeps a radio group in step with the pager both ways. Tapping a radio button
 * scrolls the pager and reloads that page's list, while swiping checks the matching button. When a
 * result for Constant.REQUEST_CODE_FOR_EXAM comes back with code 1, only the list on the current
 * page is refreshed. listFragment is the adapter's only source, so it must be filled, with any
 * restored fragments swapped in, before the adapter is set.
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
import com.welrorio.www.fragment.ExamListFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;

import java.util.ArrayList;

public class ExamActivity extends BaseFragmentActivity {

	private RadioGroup rgWrap;
	private RadioButton rbUnexpired;
	private RadioButton rbExpired;
	private ViewPager pager;
	/**
	 * Index 0 holds the unexpired list and index 1 the expired list; the adapter, both listeners
	 * and onActivityResult all index it by pager position.
	 */
	ArrayList<ExamListFragment> listFragment = new ArrayList<ExamListFragment>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);
		pager = (ViewPager) findViewById(R.id.pager);
		rgWrap = (RadioGroup) findViewById(R.id.rgWrap);
		rbUnexpired = (RadioButton) findViewById(R.id.rbUnexpired);
		rbExpired = (RadioButton) findViewById(R.id.rbExpired);
		listFragment.add(new ExamListFragment());
		listFragment.add(new ExamListFragment());
		// After a recreation the pager shows the fragments the system restored
		for (int i = 0; savedInstanceState != null && i < listFragment.size(); i++) {
			// FragmentPagerAdapter tags the fragments it adds with this same pattern, so reusing
			// the restored instances keeps reloadData and refreshData aimed at fragments that are
			// really attached.
			Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			if (f != null) {
				listFragment.set(i, (ExamListFragment) f);
			}
		}
		// The type is set after restoration so that restored fragments get it too.
		listFragment.get(0).type = "0";
		listFragment.get(1).type = "1";

		rbUnexpired.setText(R.string.exam_unexpired_title);
		rbExpired.setText(R.string.exam_expired_title);

		rbUnexpired.setOnClickListener(viewClickListener);
		rbExpired.setOnClickListener(viewClickListener);

		ListPagerAdapter adapter = new ListPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(viewPageChangeListener);

		BaseActivity.initActivityHeader(this, R.string.home_cell_exam, R.drawable.icon_back, R.drawable.icon_account);
	}
	/**
	 * 右上角图标被点击
	 */
	@Override
	public void rightHeaderIconClick() {
		Intent i = new Intent(this, AccountManagerActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}
	View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Tapping reloads the list even when that page was already on screen.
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

	ViewPager.OnPageChangeListener viewPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Any position other than 0 maps to the expired button; with two pages that is only
			// position 1.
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

	class ListPagerAdapter extends FragmentPagerAdapter {
		
		public ListPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment with the page's tag is already
			// in the manager.
			return listFragment.get(position);
		}
		
		@Override
		public int getCount() {
			return listFragment.size();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The refresh goes only to the page shown now, so a result with any other code leaves both
		// lists as they were.
		if (requestCode == Constant.REQUEST_CODE_FOR_EXAM && resultCode == 1) {
			listFragment.get(pager.getCurrentItem()).refreshData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
