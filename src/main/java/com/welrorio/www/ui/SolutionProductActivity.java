/*
 * Shows two switchable panels: solution lists in tabs and product categories in tabs, with a radio
 * pair choosing which panel the ViewSwitcher displays. The solution tabs are built at once from
 * the fixed SOLUTION_TYPES pairs. The category tabs are built only after data/getCategoryTree
 * returns, one tab per child of the first category node. Both pagers use ListPagerAdapter over
 * parallel fragment and title lists. The header's right icon opens account management.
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
import android.widget.ViewSwitcher;

import com.welrorio.www.bean.CategoryBean;
import com.welrorio.www.fragment.CategoryFragment;
import com.welrorio.www.fragment.SolutionListFragment;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragment;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.PagerSlidingTabStrip;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;

import java.util.ArrayList;

import org.json.JSONException;

public class SolutionProductActivity extends BaseFragmentActivity {

	/**
	 * Each pair is a type id passed to SolutionListFragment and the tab title for it.
	 */
	private static final String[][] SOLUTION_TYPES = { { "1", "平台解决方案" }, { "2", "行业解决方案" } };

	private ViewPager pagerSolution;
	private ViewPager pagerCategory;
	private PagerSlidingTabStrip tabSolution;
	private PagerSlidingTabStrip tabCategory;
	private ViewSwitcher vsContent;
	private RadioGroup rgWrap;
	private RadioButton rbSolution;
	private RadioButton rbProduct;
	private ListPagerAdapter adapterSolution;
	private ListPagerAdapter adapterCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_solution_product);
		pagerSolution = (ViewPager) findViewById(R.id.pagerSolution);
		pagerCategory = (ViewPager) findViewById(R.id.pagerCategory);
		tabSolution = (PagerSlidingTabStrip) findViewById(R.id.tabSolution);
		tabCategory = (PagerSlidingTabStrip) findViewById(R.id.tabCategory);
		vsContent = (ViewSwitcher) findViewById(R.id.vsContent);
		rgWrap = (RadioGroup) findViewById(R.id.rgWrap);
		rbSolution = (RadioButton) findViewById(R.id.rbUnexpired);
		rbProduct = (RadioButton) findViewById(R.id.rbExpired);
		rbSolution.setText(R.string.solution_title);
		rbProduct.setText(R.string.product_title);

		rbSolution.setOnClickListener(viewClickListener);
		rbProduct.setOnClickListener(viewClickListener);

		// 获取解决方案列表Fragment
		ArrayList<BaseFragment> listFragments = new ArrayList<BaseFragment>();
		ArrayList<String> listTitles = new ArrayList<String>();
		for (String[] data : SOLUTION_TYPES) {
			listFragments.add(SolutionListFragment.getInstance(data[0]));
			listTitles.add(data[1]);
		}
		adapterSolution = new ListPagerAdapter(getSupportFragmentManager(), listFragments, listTitles);
		// The offscreen limit equals the tab count, so every solution fragment is kept alive while
		// the user swipes.
		pagerSolution.setOffscreenPageLimit(listTitles.size());
		pagerSolution.setAdapter(adapterSolution);
		tabSolution.setViewPager(pagerSolution);

		// 顶部标题栏
		BaseActivity.initActivityHeader(this, R.string.home_cell_product, R.drawable.icon_back, R.drawable.icon_account);

		// 获取产品树形菜单
		loadTree();

		// 默认显示为解决方案列表
		vsContent.setDisplayedChild(0);
	}

	/**
	 * 获取响应树形菜单
	 */
	private void loadTree() {
		new Ajax(this, "data/getCategoryTree") {

			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				// Only the first element of the "data" array is used as the root; each of its
				// children becomes one tab, titled with the child's title.
				CategoryBean category = CategoryBean.getBean(jsonData.addon.getJSONArray("data").getJSONObject(0));
				ArrayList<BaseFragment> listFragments = new ArrayList<BaseFragment>();
				ArrayList<String> listTitles = new ArrayList<String>();
				int len = category.children.size();
				for (int i = 0; i < len; i++) {
					listFragments.add(CategoryFragment.getInstance(category.children.get(i)));
					listTitles.add(category.children.get(i).title);
				}
				adapterCategory = new ListPagerAdapter(getSupportFragmentManager(), listFragments, listTitles);
				// Same as for solutions: all category tabs stay loaded. Until this reply arrives
				// the category pager has no adapter.
				pagerCategory.setOffscreenPageLimit(listTitles.size());
				pagerCategory.setAdapter(adapterCategory);
				tabCategory.setViewPager(pagerCategory);
			}

		}.setEnableShowProgress(true).post();
	}

	/**
	 * rbSolution shows child 0 and rbProduct shows child 1. The explicit check keeps the
	 * RadioGroup state in step with the displayed child.
	 */
	View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rbUnexpired:
				vsContent.setDisplayedChild(0);
				rgWrap.check(R.id.rbUnexpired);
				break;
			case R.id.rbExpired:
				vsContent.setDisplayedChild(1);
				rgWrap.check(R.id.rbExpired);
				break;
			}
		};
	};

	@Override
	public void rightHeaderIconClick() {
		Intent intent = new Intent(this, AccountManagerActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}

	/**
	 * Serves fragments and titles by position from two lists that must be the same length, because
	 * the count comes from the titles list while getItem reads the fragments list.
	 */
	static class ListPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<BaseFragment> listFragment;
		private ArrayList<String> listTitles;

		public ListPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> listFragment, ArrayList<String> listTitles) {
			super(fm);
			this.listFragment = listFragment;
			this.listTitles = listTitles;
		}

		@Override
		public Fragment getItem(int position) {
			return listFragment.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return listTitles.get(position);
		}

		@Override
		public int getCount() {
			return listTitles.size();
		}
	}

}
