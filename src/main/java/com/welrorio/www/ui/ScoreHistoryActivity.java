/*
 * Shows a paged, pull-to-refresh list of score records fetched from "data/getScoreList", narrowed
 * by score types chosen on ScoreHistoryFilterActivity. A pull-down or a new filter sets
 * isClearAll, so loadData asks for the first page and the success callback replaces the list. A
 * pull-up asks for the next page, starting at the current item count, and the callback appends it.
 * After each response the loaded count is compared with the server's totalCount to choose between
 * showing the "load complete" footer and keeping pull-up enabled. One Ajax object is created
 * lazily and reused for every request.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.ScoreHistoryBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class ScoreHistoryActivity extends BaseActivity {
	private PullToRefreshListView lvContent;
	private ListItemAdapter adapter = new ListItemAdapter(new ArrayList<ScoreHistoryBean>());
	private Ajax ajax;
	/**
	 * When set, with isClearAll false, loadData asks for offset 0 with a limit equal to the rows
	 * already loaded, and the callback replaces them.
	 */
	private boolean isAllRefresh = false; // 全部刷新
	/**
	 * Stays true after a pull-down or a filter change until the next pull-up clears it, so it
	 * decides both the request offset and whether the callback clears the list.
	 */
	private boolean isClearAll = false; // 清空刷新
	private View mFooterView;
	/**
	 * Sent on every request as the customer_score_type array, and replaced by the list returned
	 * from the filter screen.
	 */
	private ArrayList<String> listFilter = new ArrayList<String>(); // 积分类型筛选条件
	/**
	 * The server's total for the current filter; once the adapter holds this many rows, pulling up
	 * is turned off.
	 */
	private int totalCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_history);
		lvContent = (PullToRefreshListView) findViewById(R.id.lvContent);

		initActivityHeader(this, R.string.score_history_title, R.drawable.icon_back, R.drawable.icon_filter);
		// 10dp converted to pixels, used as left padding for two header cells.
		int pX10 = AndroidUtils.dip2px(this, 10);
		// 设置表头样式
		TextView tvName = (TextView) findViewById(R.id.tvName);
		TextView tvAverage = (TextView) findViewById(R.id.tvAverage);
		TextView tvScore = (TextView) findViewById(R.id.tvScore);
		int colorGrayLight = getResources().getColor(R.color.text_color_gray_light);
		tvName.setTextColor(colorGrayLight);
		tvAverage.setTextColor(colorGrayLight);
		tvScore.setTextColor(colorGrayLight);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvAverage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		tvName.setPadding(pX10, 0, 0, 0);
		tvAverage.setPadding(pX10, 0, 0, 0);

		// The adapter is attached before the first request so the callback's notifyDataSetChanged
		// reaches the list.
		lvContent.setAdapter(adapter);
		listFilter.clear();

		// Runs before initListView sets the mode and listeners; the result is applied later in the
		// Ajax callback.
		loadData();
		initListView(this);
	}

	void initListView(Activity context) {
		// Added under the list once every row is loaded.
		mFooterView = AndroidUtils.getViewByLayoutId(this, R.layout.layout_load_complete);
		lvContent.setMode(Mode.BOTH);
		View view = AndroidUtils.getViewByLayoutId(context, R.layout.layout_empty_list);
		((ViewGroup) lvContent.getParent()).addView(view);
		lvContent.setEmptyView(view);
		lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down reloads the first page and replaces everything loaded so far.
				isClearAll = true;
				ListViewUtils.setLastUpdateTime(getApplicationContext(), lvContent);
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-up appends the next page, starting at offset listItems.size().
				isClearAll = false;
				isAllRefresh = false;
				loadData();
			}
		});

	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		if (ajax == null) {
			ajax = new Ajax(this, "data/getScoreList") {
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// The response can arrive after the screen has started finishing, and then it
					// is dropped.
					if (isFinishing() || lvContent == null) {
						return;
					}
					// Replace on a full reload, otherwise append.
					if (isClearAll||  isAllRefresh)
						adapter.listItems.clear();
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						adapter.listItems.add(ScoreHistoryBean.getBean(jsonData.items.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					lvContent.onRefreshComplete();
					totalCount = jsonData.totalCount;
					// With 25 rows on the server and pages of 10, the list holds 20 rows after two
					// pages, so 20 < 25 keeps both pull directions. After the third page it holds
					// 25 rows, and 25 >= 25 shows the footer and allows only pull-down.
					if (adapter.listItems.size() >= totalCount) {
						if (mFooterView != null) {
							// Removing before adding keeps the footer from being attached twice
							// across refreshes. The false flag makes it unselectable.
							lvContent.getRefreshableView().removeFooterView(mFooterView);
							lvContent.getRefreshableView().addFooterView(mFooterView, null, false);
						}
						lvContent.setMode(Mode.PULL_FROM_START);
					} else {
						lvContent.getRefreshableView().removeFooterView(mFooterView);
						lvContent.setMode(Mode.BOTH);
					}
					View emptyView = lvContent.getRefreshableView().getEmptyView();
					// A ViewSwitcher empty view is switched to its second child once a response
					// has been handled.
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher) emptyView).setDisplayedChild(1);
					}
				}

				public void onCommonFailure() {
					// On failure only the refresh indicator is ended, and the loaded rows stay as
					// they were.
					lvContent.onRefreshComplete();
				}
			};
		}
		// With 20 rows loaded, a pull-down sends start=0, an all-refresh sends start=0 and
		// limit=20, and a pull-up sends start=20.
		if (isClearAll) {// 下拉刷新
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + Constant.LIMIT);
		}else if (isAllRefresh) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + adapter.listItems.size());		
		}else {
			ajax.addParam("start", "" + adapter.listItems.size());
			ajax.addParam("limit", "" + Constant.LIMIT);
		} 

		// The reused Ajax object would otherwise keep the previous filter, so the old array is
		// removed first.
		ajax.removeArrayParam("customer_score_type");
		ajax.addArrayParam("customer_score_type", listFilter);

		// 不显示加载框
		ajax.setEnableShowProgress(false);
		// The list's own refresh header stands in for the disabled progress dialog, and it is used
		// only when the list is being replaced or is empty.
		if (isClearAll|| adapter.listItems.size() == 0) {
			lvContent.setRefreshing(false);
		}
		ajax.post();
	};

	public void rightHeaderIconClick() {
		// The current filter is passed in so the filter screen can pre-check its boxes.
		Intent i = new Intent(this, ScoreHistoryFilterActivity.class);
		i.putExtra("filter", listFilter);
		startActivityForResult(i, Constant.REQUEST_CODE_FOR_SCORE_FILTER);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		super.rightHeaderIconClick();
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is the one from rightHeaderIconClick, and 1 is the result code set by the
		// filter screen. A new filter restarts from the first page.
		if (requestCode == Constant.REQUEST_CODE_FOR_SCORE_FILTER && resultCode == 1) {
			isClearAll = true;
			isAllRefresh = false;
			listFilter = data.getStringArrayListExtra("filter");
			// A missing extra falls back to an empty filter.
			if(listFilter == null)
				listFilter = new ArrayList<String>();
			loadData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	};

	/**
	 * loadData's callback adds to and clears listItems directly, then notifies the adapter.
	 */
	class ListItemAdapter extends BaseAdapter {
		public ArrayList<ScoreHistoryBean> listItems;

		public ListItemAdapter(ArrayList<ScoreHistoryBean> listItems) {
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return this.listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return this.listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (vi == null)
				vi = LayoutInflater.from(ScoreHistoryActivity.this).inflate(R.layout.list_item_score_history, null);
			TextView tvName = (TextView) vi.findViewById(R.id.tvName);
			TextView tvAverage = (TextView) vi.findViewById(R.id.tvAverage);
			TextView tvScore = (TextView) vi.findViewById(R.id.tvScore);

			ScoreHistoryBean e = this.listItems.get(position);
			tvName.setText(e.typeTitle);
			// The tvAverage column shows the record's creation time.
			tvAverage.setText(e.timeCreate);

			tvScore.setText(e.amount);
			return vi;
		}
	}
}
