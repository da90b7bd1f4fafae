/*
 * Lists the products of one category, taken from the "id" and "title" intent extras, as a paged
 * pull-to-refresh list fed by "data/getProductList". The paging flow is the same as the order
 * list: pull-down sets isClearAll to reload the first page, pull-up appends from the current row
 * count, and onSuccess replaces or extends listItems. It then toggles the end footer and pull
 * modes by comparing the row count with totalCount. Tapping a row opens the product in
 * ContentWebViewActivity; the header's right icon opens account management.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.ContentBean;
import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.custom.BaseActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class ProductListActivity extends BaseActivity {

	PullToRefreshListView lvContent;
	ListItemAdapter adapter;
	private View mFooterView;

	private Ajax ajax;

	/**
	 * Shared by the adapter, the request callback and the click handler; the adapter reads it
	 * directly, so any change must be followed by notifyDataSetChanged.
	 */
	ArrayList<ContentBean> listItems = new ArrayList<ContentBean>();

	private boolean isAllRefresh = false;
	private boolean isClearAll = false;
	private int totalCount = 0;

	private String categoryId = "";
	private String categoryTitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);

		// getStringExtra returns null when the extra is absent, and that null then replaces the
		// empty default and is sent as category_id.
		categoryId = getIntent().getStringExtra("id");
		categoryTitle = getIntent().getStringExtra("title");

		lvContent = (PullToRefreshListView) findViewById(R.id.lvContent);
		adapter = new ListItemAdapter();
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(listItemClickListener);

		// Here the list is configured before the first load, so the empty view and refresh
		// listener exist before the request is posted.
		initListView(this);

		loadData();

		initActivityHeader(this, categoryTitle,
				R.drawable.icon_back, R.drawable.icon_account);
	}

	void initListView(final Activity activity) {
			mFooterView = AndroidUtils.getViewByLayoutId(activity,
					R.layout.layout_load_complete);

		lvContent.setMode(PullToRefreshBase.Mode.BOTH);

			// empty view
			View emptyView = AndroidUtils.getViewByLayoutId(activity,
					R.layout.layout_empty_list);
			ViewGroup parent = (ViewGroup) lvContent.getParent();
			parent.addView(emptyView);
			lvContent.setEmptyView(emptyView);

		lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isClearAll = true;
				ListViewUtils.setLastUpdateTime(
						getApplicationContext(), lvContent);
				loadData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isClearAll = false;
				isAllRefresh = false;
				loadData();
			}
		});
	}
	
	void loadData() {
		if (null == ajax) {
			ajax = new Ajax(this, "data/getProductList") {
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// Responses that arrive after the activity is closing are dropped.
					if (isFinishing() || lvContent == null) {
						return;
					}

					if (isClearAll || isAllRefresh) {
						listItems.clear();
					}

					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						// Each item is parsed with type argument 2, the same value later passed as
						// "type" to the detail screen.
						ContentBean product = ContentBean.getBean(
										jsonData.items.getJSONObject(i),
										2);
						listItems.add(product);
					}
					adapter.notifyDataSetChanged();
					lvContent.onRefreshComplete();

					totalCount = jsonData.totalCount;

					// Example: a page of LIMIT rows with totalCount 12 and 12 loaded disables
					// pull-up and shows the footer; with 10 of 12 loaded, pull-up stays on.
					if (listItems.size() >= totalCount) {
						if (mFooterView != null) {
							lvContent.getRefreshableView()
									.removeFooterView(mFooterView);
							lvContent.getRefreshableView()
									.addFooterView(mFooterView, null, false);
						}
						lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						lvContent.getRefreshableView()
								.removeFooterView(mFooterView);
						lvContent.setMode(PullToRefreshBase.Mode.BOTH);
					}

					View emptyView = lvContent.getRefreshableView().getEmptyView();
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher) emptyView).setDisplayedChild(1);
					}
				}

				// Failure only stops the indicator and leaves the list unchanged.
				public void onCommonFailure() {
					lvContent.onRefreshComplete();
				}
			};

			// category_id is set only when the request is first built, since the category never
			// changes for this screen.
			ajax.addParam("category_id", categoryId);
		}

		// Example: with 20 products shown, pull-down sends start 0 and limit LIMIT, while pull-up
		// sends start 20 and limit LIMIT.
		if (isClearAll) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + Constant.LIMIT);
		} else if (isAllRefresh) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + listItems.size());
		} else {
			ajax.addParam("start", "" + listItems.size());
			ajax.addParam("limit", "" + Constant.LIMIT);
		}

		ajax.setEnableShowProgress(false);
		// The indicator is started here only for a reset or an empty list, since user pulls
		// already display it.
		if (isClearAll || listItems.size() == 0) {
			lvContent.setRefreshing(false);
		}

		ajax.post();
	}

	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int pos,
				long id) {
			if (pos > 0) {
				// Position 0 is not a product row, so pos 2 maps to listItems.get(1).
				ContentBean product = listItems.get(pos - 1);
				Intent i = new Intent(ProductListActivity.this,
						ContentWebViewActivity.class);
				i.putExtra("id", product.id);
				i.putExtra("type", 2);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
		}
	};

	@Override
	public void rightHeaderIconClick() {
		Intent i = new Intent(this, AccountManagerActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}

	class ListItemAdapter extends BaseAdapter {

		public int getCount() {
			return listItems.size();
		}

		public Object getItem(int position) {
			return listItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// Recycled rows are reused; all text, the image and the background are set again
			// below.
			if (convertView == null)
				vi = LayoutInflater.from(ProductListActivity.this).inflate(
						R.layout.list_item_solution, null);
			TextView tvTitle = (TextView) vi.findViewById(R.id.tvTitle);
			TextView tvDesc = (TextView) vi.findViewById(R.id.tvDesc);
			ImageView ivImage = (ImageView) vi.findViewById(R.id.ivImage);

			ContentBean product = listItems.get(position);
			tvTitle.setText(product.title);
			tvDesc.setText(product.desc);
			// The image loader fetches the picture asynchronously into the reused view.
			ImageLoader.getInstance().displayImage(product.image, ivImage);
			
			// Positions are zero-based, so position 1, the second row, gets the "even" background
			// and the rows alternate.
			if (position % 2 == 1) {
				vi.setBackgroundResource(R.drawable.bg_list_item_even);
			} else {
				vi.setBackgroundResource(R.drawable.bg_list_item_odd);
			}
			return vi;
		}
	}
}
