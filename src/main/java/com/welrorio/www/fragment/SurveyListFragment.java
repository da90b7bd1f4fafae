/*
 * Shows a pull-to-refresh list of surveys, or of feedback when type is "1", loaded in pages and
 * opened in a detail activity when tapped. The public type field has to be set before the view is
 * created, because it picks the endpoint and is sent as expired_status when the single Ajax object
 * is first built. init wires the adapter, the pull listeners and the first load. loadData sets
 * start and limit from isClearAll, isAllRefresh and the number of rows held. The success callback
 * replaces or appends rows, then switches the pull mode and the load-complete footer according to
 * totalCount.
 */
package com.welrorio.www.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.SurveyBean;
import com.welrorio.www.ui.SurveyDetailActivity;
import com.jalrito.www.R;
import com.talvevio.custom.BaseFragment;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class SurveyListFragment extends BaseFragment {
	ArrayList<SurveyBean> listItems = new ArrayList<SurveyBean>();
	PullToRefreshListView lvContent;
	ListItemAdapter adapter;

	private Ajax ajax;
	/**
	 * When true, the next request reloads every row already held, from offset 0, and the response
	 * replaces the list.
	 */
	private boolean isAllRefresh = false;
	/**
	 * When true, the next request fetches only the first page and the response replaces the list;
	 * it is checked before isAllRefresh.
	 */
	private boolean isClearAll = false;
	/**
	 * Selects the endpoint and is sent as expired_status; it is read only when the request object
	 * is first built.
	 */
	public String type = "";

	/**
	 * Total reported by the latest response; reaching it disables pulling up.
	 */
	private int totalCount = 0;
	private View mFooterView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exam_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	/**
	 * Called from onActivityCreated, after onCreateView has produced the view that findViewById
	 * searches.
	 */
	void init() {
		lvContent = (PullToRefreshListView) getView().findViewById(R.id.lvContent);

		adapter = new ListItemAdapter();
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(listItemClickListener);
		initListView(getActivity());
		loadData();
	}

	void initListView(Activity activity) {
		mFooterView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_load_complete);
		lvContent.setMode(Mode.BOTH);

		// Added to the list's parent so the empty view sits beside the list and shows while there
		// are no rows.
		View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
		((ViewGroup) lvContent.getParent()).addView(emptyView);
		lvContent.setEmptyView(emptyView);

		lvContent.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down asks for the first page again and stores the update time through
				// ListViewUtils.
				isClearAll = true;
				ListViewUtils.setLastUpdateTime(getActivity().getApplicationContext(), lvContent);
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up continues from the number of rows already held.
				isClearAll = false;
				isAllRefresh = false;
				loadData();
			}
		});
	}

	void loadData() {
		if (ajax == null) {
			// Any type other than "1", including the default empty string, uses the survey
			// endpoint.
			String api = "data/getSurveyList";
			if (type.equals("1"))
				api = "data/getFeedbackList";
			ajax = new Ajax(getActivity(), api) {

				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// Skips responses that come back after the view is destroyed or the fragment
					// is detached.
					if (getView() == null || isDetached())
						return;

					if (isClearAll || isAllRefresh) {
						listItems.clear();
					}
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						listItems.add(SurveyBean.getBean(jsonData.items.getJSONObject(i)));
					}

					adapter.notifyDataSetChanged();
					lvContent.onRefreshComplete();

					totalCount = jsonData.totalCount;
					// Once all rows are held, the footer is removed and added again so it appears
					// only once, and only pull-down remains. For example, totalCount 8 with 8 rows
					// held switches to PULL_FROM_START, while 8 rows of 25 keep Mode.BOTH.
					if (listItems.size() >= totalCount) {
						if (mFooterView != null) {
							lvContent.getRefreshableView().removeFooterView(mFooterView);
							lvContent.getRefreshableView().addFooterView(mFooterView, null, false);
						}
						lvContent.setMode(Mode.PULL_FROM_START);
					} else {
						lvContent.getRefreshableView().removeFooterView(mFooterView);
						lvContent.setMode(Mode.BOTH);
					}

					// An empty view that is a ViewSwitcher is moved to its second child once a
					// response arrives.
					View emptyView = lvContent.getRefreshableView().getEmptyView();
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher) emptyView).setDisplayedChild(1);
					}
				}

				@Override
				public void onFailure(JsonData jsonData) throws JSONException {

				}

				public void onCommonFailure() {
					// Stops the refreshing state so another pull can start.
					lvContent.onRefreshComplete();
				}
			};

			ajax.addParam("expired_status", type);
		}

		// Example with 40 rows held: a clear sends start 0 and limit Constant.LIMIT, refreshData
		// sends start 0 and limit 40, pull-up sends start 40 and limit Constant.LIMIT.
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
		// No progress dialog; the list's refreshing state is shown instead, only for a clear or
		// while the list is empty.
		if (isClearAll || listItems.size() == 0) {
			lvContent.setRefreshing(false);
		}

		ajax.post();
	}

	public void reloadData() {
		isAllRefresh = false;
		isClearAll = true;
		loadData();
	}

	public void refreshData() {
		isAllRefresh = true;
		isClearAll = false;
		loadData();
	}

	class ListItemAdapter extends BaseAdapter {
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
			// Recycled row views keep old content, so every field and the background are set on
			// each call.
			View vi = convertView;
			if (vi == null) {
				vi = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_exam, null);
			}

			TextView tvTitle = (TextView) vi.findViewById(R.id.tvTitle);
			TextView tvTime = (TextView) vi.findViewById(R.id.tvDeadline);
			ImageView ivImage = (ImageView) vi.findViewById(R.id.ivFlag);
			TextView tvScore = (TextView) vi.findViewById(R.id.tvScore);

			SurveyBean bean = listItems.get(position);
			tvTitle.setText(bean.title);
			// The deadline text and the flag image are always hidden here, and the score is
			// formatted through the train_score string resource.
			tvTime.setVisibility(View.GONE);
			tvScore.setText(getActivity().getResources().getString(R.string.train_score, bean.score));
			ivImage.setVisibility(View.GONE);
			// Odd positions get bg_list_item_even and even positions get bg_list_item_odd.
			if ((position % 2) == 1) {
				vi.setBackgroundResource(R.drawable.bg_list_item_even);
			} else {
				vi.setBackgroundResource(R.drawable.bg_list_item_odd);
			}

			return vi;
		}
	}

	OnItemClickListener listItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			// The adapter position is one ahead of listItems, so position 0 does nothing and
			// position 2 opens listItems.get(1).
			if (pos > 0) {
				SurveyBean bean = listItems.get(pos - 1);
				Intent i = new Intent(getActivity(), SurveyDetailActivity.class);
				i.putExtra("id", bean.id);
				// The detail activity receives both the survey id and its feedbackId.
				i.putExtra("feedback_id", bean.feedbackId);
				// This is started from the host activity, so the result goes to the activity's
				// onActivityResult, not this fragment's.
				getActivity().startActivityForResult(i, Constant.REQUEST_CODE_FOR_SURVEY);
				getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
		}
	};
}
