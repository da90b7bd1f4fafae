/*
 * Shows a pull-to-refresh list of solutions for one category id, fetched in pages and opened in a
 * web view when tapped. getInstance stores the category in the arguments, and init reads it back
 * before it wires the adapter and the pull listeners and makes the first load. Each loadData call
 * reuses one Ajax object that is built on first use, sets start and limit from isClearAll,
 * isAllRefresh and the number of rows held, then posts. The success callback replaces or appends
 * rows under the same flags, then switches the pull mode and a load-complete footer depending on
 * whether all totalCount rows are held.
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
import com.welrorio.www.bean.SolutionBean;
import com.welrorio.www.ui.ContentWebViewActivity;
import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.custom.BaseFragment;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class SolutionListFragment extends BaseFragment {
	ArrayList<SolutionBean> listItems = new ArrayList<SolutionBean>();
	PullToRefreshListView lvContent;
	ListItemAdapter adapter;

	private Ajax ajax;
	private boolean isAllRefresh = false;
	private boolean isClearAll = false;
	/**
	 * Category id sent as solution_category_id; init overwrites it with the value from the
	 * arguments.
	 */
	public String type = "";

	/**
	 * Server's total row count from the latest response, compared with the rows held to decide
	 * whether more pages exist.
	 */
	private int totalCount = 0;
	/**
	 * Footer that is shown only once every row has been loaded.
	 */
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
	 * The category also goes into the arguments because init reads it from there, and a fragment
	 * that the framework recreates keeps its arguments but not its field values.
	 */
	public static SolutionListFragment getInstance(String type) {
		SolutionListFragment instance = new SolutionListFragment();
		instance.type = type;
		Bundle args = new Bundle();
		args.putString("type", type);
		instance.setArguments(args);
		return instance;
	}

	void init() {
		type = getArguments().getString("type");
		lvContent = (PullToRefreshListView) getView().findViewById(R.id.lvContent);

		adapter = new ListItemAdapter();
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(listItemClickListener);
		initListView(getActivity());
		loadData();
	}

	/**
	 * Mode.BOTH allows pulling down and pulling up until a response shows that nothing more is
	 * left to load.
	 */
	void initListView(Activity activity) {
		mFooterView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_load_complete);
		lvContent.setMode(Mode.BOTH);

		// The empty view is added to the list's parent as a sibling, so it can take the list's
		// place when the adapter has no rows.
		View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
		((ViewGroup) lvContent.getParent()).addView(emptyView);
		lvContent.setEmptyView(emptyView);

		lvContent.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			// Pull-down asks for the first page again and records the update time through
			// ListViewUtils.
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isClearAll = true;
				ListViewUtils.setLastUpdateTime(getActivity().getApplicationContext(), lvContent);
				loadData();
			}

			// Pull-up asks for the page after the rows already held.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isClearAll = false;
				isAllRefresh = false;
				loadData();
			}
		});
	}

	void loadData() {
		if (ajax == null) {
			ajax = new Ajax(getActivity(), "data/getSolutionList") {

				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// Drops responses that arrive once the view is gone, because the code below
					// updates views.
					if (getView() == null || isDetached())
						return;

					if (isClearAll || isAllRefresh) {
						listItems.clear();
					}
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						listItems.add(SolutionBean.getBean(jsonData.items.getJSONObject(i)));
					}

					adapter.notifyDataSetChanged();
					lvContent.onRefreshComplete();

					totalCount = jsonData.totalCount;
					// When all rows are held, the footer is removed before it is added so it
					// appears only once, and pull-up is turned off; otherwise the footer is
					// dropped and both directions come back. For example, totalCount 12 with 12
					// rows held switches the list to PULL_FROM_START.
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

					// After a response, an empty view that is a ViewSwitcher is set to its second
					// child.
					View emptyView = lvContent.getRefreshableView().getEmptyView();
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher) emptyView).setDisplayedChild(1);
					}
				}

				// Ends the refreshing state so the list can be pulled again.
				public void onCommonFailure() {
					lvContent.onRefreshComplete();
				}
			};

			// Added only when the request object is built, so a later change to type does not
			// reach the request.
			ajax.addParam("solution_category_id", type);
		}

		// Example with 20 rows held: pull-down sends start 0 and limit Constant.LIMIT, refreshData
		// sends start 0 and limit 20, pull-up sends start 20 and limit Constant.LIMIT.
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

		// The dialog is turned off; the list's own refreshing state is shown instead, only for a
		// clear or while the list is empty.
		ajax.setEnableShowProgress(false);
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
			// Recycled rows are reused as they are, so every field and the background are set
			// again below.
			View vi = convertView;
			if (vi == null) {
				vi = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_solution, null);
			}

			TextView tvTitle = (TextView) vi.findViewById(R.id.tvTitle);
			TextView tvDesc = (TextView) vi.findViewById(R.id.tvDesc);
			ImageView ivImage = (ImageView) vi.findViewById(R.id.ivImage);

			SolutionBean bean = listItems.get(position);
			tvTitle.setText(bean.title);
			tvDesc.setText(bean.desc);
			ImageLoader.getInstance().displayImage(bean.image, ivImage);

			// Backgrounds alternate by position: odd positions get bg_list_item_even and even
			// positions get bg_list_item_odd.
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
			// Click positions run one ahead of listItems, so position 0 is ignored and position 3
			// opens listItems.get(2).
			if (pos > 0) {
				SolutionBean bean = listItems.get(pos - 1);
				Intent i = new Intent(getActivity(), ContentWebViewActivity.class);
				i.putExtra("id", bean.id);
				// The web activity receives the solution's id together with the fixed type value
				// 1.
				i.putExtra("type", 1);
				getActivity().startActivity(i);
				getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
		}
	};
}
