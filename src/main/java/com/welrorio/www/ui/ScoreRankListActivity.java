/*
 * Shows rank lists in a ViewPager, one RankListFragment per rank type, chosen with radio buttons.
 * The set of pages depends on BaseApplication.customerBean.type. Type "1" gets two pages, CUSTOMER
 * and REGION, and its supervisor button is hidden. Any other type gets three pages: CUSTOMER,
 * SUPERVISOR and REGION. Radio clicks move the pager and reload that page's fragment, and swipes
 * check the matching button, so the two stay in step. Type "2" also gets a header action that
 * opens MySaleRankActivity.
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

import com.welrorio.www.bean.RankBean;
import com.welrorio.www.fragment.RankListFragment;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;

import java.util.ArrayList;

public class ScoreRankListActivity extends BaseFragmentActivity {
	private ViewPager pager; 
	private RadioButton rbSale, rbSupervisor, rbRegion;
	private RadioGroup rgWrap;

	/**
	 * Index equals pager position, and the adapter and the click handler both read from it.
	 */
	ArrayList<RankListFragment> listFragment = new ArrayList<RankListFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_rank_list);
		pager = (ViewPager) findViewById(R.id.pager);
		rgWrap = (RadioGroup) findViewById(R.id.rgWrap);
		rbSale = (RadioButton) findViewById(R.id.rbSale);
		rbSupervisor = (RadioButton) findViewById(R.id.rbSupervisor);
		rbRegion = (RadioButton) findViewById(R.id.rbRegion);
		if (BaseApplication.customerBean.type.equals("1")) {
			rbSupervisor.setVisibility(View.GONE);
			listFragment.add(new RankListFragment());
			listFragment.add(new RankListFragment());
			listFragment.get(0).type = RankBean.RankType.CUSTOMER;
			listFragment.get(1).type = RankBean.RankType.REGION;
		} else {
			listFragment.add(new RankListFragment());
			listFragment.add(new RankListFragment());
			listFragment.add(new RankListFragment());
			listFragment.get(0).type = RankBean.RankType.CUSTOMER;
			listFragment.get(1).type = RankBean.RankType.SUPERVISOR;
			listFragment.get(2).type = RankBean.RankType.REGION;
		}
		// After a recreation the pager shows the fragments the system restored
		for (int i = 0; savedInstanceState != null && i < listFragment.size(); i++) {
			// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>" and
			// calls getItem only when no fragment with that tag exists. Swapping in the restored
			// instance makes reloadData reach the fragment actually on screen, and the type is
			// copied onto it from the freshly built list.
			RankListFragment f = (RankListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			if (f != null) {
				f.type = listFragment.get(i).type;
				listFragment.set(i, f);
			}
		}
		rbSale.setOnClickListener(viewClickListener);
		rbRegion.setOnClickListener(viewClickListener);
		rbSupervisor.setOnClickListener(viewClickListener);
		ListPagerAdapter adapter = new ListPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// A limit of 2 keeps every page alive, up to the three-page layout.
		pager.setOffscreenPageLimit(2);
		pager.setOnPageChangeListener(viewPageChangeListener);
		BaseActivity.initActivityHeader(this, R.string.score_rank_list_title, R.drawable.icon_back, 0);
		if (BaseApplication.customerBean.type.equals("2"))
			BaseActivity.setActionHeader(this, R.string.rank_my_sale);
	}

	@Override
	public void actionHeaderClick() {
		Intent i = new Intent(this, MySaleRankActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}

	class ListPagerAdapter extends FragmentPagerAdapter {

		public ListPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// Called only for positions the fragment manager does not already hold.
			return listFragment.get(position);
		}

		@Override
		public int getCount() {
			return listFragment.size(); 
		}
	}

	View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rbSale:
				pager.setCurrentItem(0, true);
				listFragment.get(0).reloadData();
				rgWrap.check(R.id.rbSale);
				break;
			case R.id.rbSupervisor:
				// Position 1 is SUPERVISOR only in the three-page layout; type "1" hides this
				// button.
				pager.setCurrentItem(1, true);
				listFragment.get(1).reloadData();
				rgWrap.check(R.id.rbSupervisor);
				break;
			case R.id.rbRegion:
				// REGION is always the last page: position 1 for type "1" and position 2
				// otherwise.
				int pos = listFragment.size() - 1;
				pager.setCurrentItem(pos, true);
				listFragment.get(pos).reloadData();
				rgWrap.check(R.id.rbRegion);
				break;
			}
		}
	};

	ViewPager.OnPageChangeListener viewPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			if (position == 0)
				rgWrap.check(R.id.rbSale);
			else if (position == 1) {
				// Page 1 checks rbSupervisor for type "2". Any other type checks rbRegion, which
				// matches the two-page layout of type "1".
				if (BaseApplication.customerBean.type.equals("2"))
					rgWrap.check(R.id.rbSupervisor);
				else
					rgWrap.check(R.id.rbRegion);
			} else
				rgWrap.check(R.id.rbRegion);
		}

		// Only the selected page matters here; scroll progress is ignored.
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
}
