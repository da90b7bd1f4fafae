/*
 * Shows a paged list of exam history records fetched from the data/getCustomerExamList endpoint.
 * Pulling down reloads from the start and pulling up fetches the next page. loadData builds one
 * shared Ajax request whose success callback appends beans to the adapter's list. The flags
 * isClearAll and isAllRefresh, set by the refresh listener before each call, decide the
 * start/limit parameters and whether the list is cleared first. Once the loaded count reaches the
 * server's totalCount, a footer row is shown and pull-up is turned off, and tapping a row passes
 * that record's raw data to ExamHistoryDetailActivity.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.ExamHistoryBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class ExamHistoryActivity extends BaseActivity {

	private PullToRefreshListView lvContent;
	private ListItemAdapter adapter = new ListItemAdapter(new ArrayList<ExamHistoryBean>());
	/**
	 * When true, the next load asks for rows 0 up to the current list size and replaces the list,
	 * so already-loaded rows are refreshed in place.
	 */
	private boolean isAllRefresh = false;// 判断是否刷新所有项
	/**
	 * Set by pull-down before loadData; makes the request start at 0 and makes the success handler
	 * clear the list before appending.
	 */
	private boolean isClearAll = false;// 判断是否刷新所有项
	private Ajax ajax;
	private View mFooterView;
	/**
	 * Total record count reported by the server on the last success; compared with the list size
	 * to decide whether more pages exist.
	 */
	private int totalCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_history);
		lvContent = (PullToRefreshListView) findViewById(R.id.lvContent);
		initActivityHeader(this, R.string.exam_history_title,R.drawable.icon_back,0);
		
		// The column header row of this layout is styled light grey, 19sp for the name and 15sp
		// for the other two columns, with the name indented by 10dp and the row arrow hidden.
		int padding = AndroidUtils.dip2px(this, 10);
		TextView tvName = (TextView) findViewById(R.id.tvName);
		TextView tvAverage = (TextView) findViewById(R.id.tvAverage);
		TextView tvScore = (TextView) findViewById(R.id.tvScore);
		int color = getResources().getColor(R.color.text_color_gray_light);
		tvName.setTextColor(color);
		tvAverage.setTextColor(color);
		tvScore.setTextColor(color);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
		tvAverage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tvScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tvName.setPadding(padding, 0, 0, 0);
		findViewById(R.id.ivArrow).setVisibility(View.INVISIBLE);
		
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(listItemClickListener);
		// Runs before initListView, so the first request has both flags false and an empty list:
		// start 0 and limit Constant.LIMIT.
		loadData();
		initListView(this);
		
	}
	
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the pull-to-refresh header row, so the data index is position - 1;
			// tapping position 1 opens listItems[0].
			if(position>0) {
				ExamHistoryBean bean = adapter.listItems.get(position - 1);
				Intent i = new Intent(ExamHistoryActivity.this,ExamHistoryDetailActivity.class);
				// The detail screen rebuilds the bean from this raw data instead of receiving the
				// object itself.
				i.putExtra("exam_history", bean.originData);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
		}
	};
	
	void initListView(Activity activity) {
		mFooterView = AndroidUtils.getViewByLayoutId(this,R.layout.layout_load_complete);
		// BOTH enables pull-down reload and pull-up paging; onSuccess narrows this once every
		// record is loaded.
		lvContent.setMode(PullToRefreshBase.Mode.BOTH);
		View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
		((ViewGroup)lvContent.getParent()).addView(emptyView);
		lvContent.setEmptyView(emptyView);
		lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isClearAll = true;
				ListViewUtils.setLastUpdateTime(getApplicationContext(),lvContent);
				loadData();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isClearAll = false;
				isAllRefresh = false;
				loadData();
			}
		});
	}
	
	private void loadData() {

		// Only the Ajax construction is guarded by this check; the parameters below are set, and
		// the request posted, on every call, reusing this one instance.
		if (ajax == null)
			ajax = new Ajax(this, "data/getCustomerExamList") {
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					if (isFinishing() || lvContent==null)
						return;
					
					// A pull-down or full refresh replaces the list, while a page load appends to
					// it.
					if(isClearAll||isAllRefresh)
						adapter.listItems.clear();
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						adapter.listItems.add(ExamHistoryBean.getBean(jsonData.items.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					lvContent.onRefreshComplete();
					totalCount = jsonData.totalCount;
					// Example: with totalCount 25 and 25 rows loaded, the footer is shown and
					// pull-up is disabled; with 20 rows, the footer is removed and paging stays
					// on.
					if (adapter.listItems.size() >= totalCount) {
						if (mFooterView != null) {
							// Removing before adding keeps a single footer when this branch runs
							// on repeated loads.
							lvContent.getRefreshableView().removeFooterView(mFooterView);
							lvContent.getRefreshableView().addFooterView(mFooterView, null,false);
						}
						lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						lvContent.getRefreshableView().removeFooterView(mFooterView);
						lvContent.setMode(PullToRefreshBase.Mode.BOTH);
					}
					// Once a response has arrived, the empty view switches to its second child if
					// it is a ViewSwitcher.
					View emptyView = lvContent.getRefreshableView().getEmptyView();
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher)emptyView).setDisplayedChild(1);
					}
				};

				public void onCommonFailure() {
					// On failure only the refresh indicator stops; the rows already loaded are
					// kept.
					lvContent.onRefreshComplete();
				}
			};

			if(isClearAll) {
				ajax.addParam("start", "0");
				ajax.addParam("limit", "" + Constant.LIMIT);
			} else if(isAllRefresh) {
				ajax.addParam("start",  "0");
				ajax.addParam("limit", adapter.listItems.size() + "");
			} else {
				ajax.addParam("start",  adapter.listItems.size() + "");
				ajax.addParam("limit", "" + Constant.LIMIT);
			}
			ajax.setEnableShowProgress(false);
			// Shows the refreshing indicator for a reload or the first load, but not for pull-up
			// paging.
			if(isClearAll || adapter.listItems.size()==0)
				lvContent.setRefreshing(false);
			ajax.post();
	}
	
	class ListItemAdapter extends BaseAdapter {
		public ArrayList<ExamHistoryBean> listItems;

		public ListItemAdapter(ArrayList<ExamHistoryBean> listItems) {
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (vi == null)
				vi = LayoutInflater.from( ExamHistoryActivity.this ).inflate(R.layout.list_item_exam_history, null);
			
			TextView tvName = (TextView) vi.findViewById(R.id.tvName);
			TextView tvAverage = (TextView) vi.findViewById(R.id.tvAverage);
			TextView tvScore = (TextView) vi.findViewById(R.id.tvScore);
			ExamHistoryBean history = listItems.get(position);
			tvName.setText(history.title);
			tvAverage.setText(history.average);
			tvScore.setText(history.score);
			return vi;
		}
	}
	
}
