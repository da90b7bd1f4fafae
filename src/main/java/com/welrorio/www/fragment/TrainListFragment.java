/*
 * Shows a paged, pull-to-refresh list of training entries from the "data/getTrainingList"
 * endpoint, filtered by the expired status and category given to getInstance. init wires the list
 * and adapter, then loadData sends one reused Ajax request whose start and limit are chosen from
 * the isClearAll and isAllRefresh flags, which pull-down, pull-up, reloadData and refreshData set
 * first. onSuccess clears or appends rows in listItems, which ListItemAdapter reads directly.
 * Tapping a row opens TrainDetailActivity with that entry's id.
 */
package com.welrorio.www.fragment;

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
import com.welrorio.www.bean.TrainBean;
import com.welrorio.www.ui.TrainDetailActivity;
import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.custom.BaseFragment;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class TrainListFragment extends BaseFragment {
	PullToRefreshListView lvContent;
	ListItemAdapter adapter;
	
	// 列表项数据
	ArrayList<TrainBean> listItems = new ArrayList<TrainBean>();
	
	// 增量更新数据 true 表示获取全部的数据
	private boolean isAllRefresh = false;
		
	// 是否是清空数据更新
	private boolean isClearAll = false;
	
	// 数据请求
	private Ajax ajax;
	
	// 培训过期状态
	public String type = "";
	
	private View mFooterView;// 列表页脚视图 － 完成提示
	
	/**
	 * Row total reported by the last response; once listItems holds at least this many rows,
	 * paging stops.
	 */
	private int totalCount = 0;
	
	// 培训分类 0 默认
	private String category = "0";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_train_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		init();
	}
	
	/**
	 * The values go into both the fields and the argument Bundle; init reads them back from the
	 * arguments, which the framework keeps when it recreates the fragment.
	 */
	public static TrainListFragment getInstance(String type, String category) {
		TrainListFragment instance = new TrainListFragment();
		instance.type = type;
		instance.category = category;
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("category", category);
		instance.setArguments(args);
		return instance;
	}
	
	void init() {
		type = getArguments().getString("type");
		category = getArguments().getString("category");
		lvContent = (PullToRefreshListView) getView().findViewById(R.id.lvContent);
		adapter = new ListItemAdapter();
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(listItemClickListener);
		
		// 初始化列表
		initListView(getActivity());
		
		loadData();
	}
	
	/**
	 * 初始化列表
	 */
	void initListView(Activity activity) {
		mFooterView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_load_complete);
		
		// 开启上下拉刷新
		lvContent.setMode(PullToRefreshBase.Mode.BOTH);
		
		// 设置空数据视图
		View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
		((ViewGroup) lvContent.getParent()).addView(emptyView);
		lvContent.setEmptyView(emptyView);
		
		lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-down always restarts from row 0 and replaces the rows on success;
				// isAllRefresh is left as is because loadData tests isClearAll first.
				isClearAll = true;
				
				// 更新刷新时间
				ListViewUtils.setLastUpdateTime(getActivity().getApplicationContext(), lvContent);
				
				// 刷新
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
		// The request and its two filter parameters are created once and reused; only start and
		// limit are set again on each call.
		if (ajax == null) {
			ajax = new Ajax(getActivity(), "data/getTrainingList") {
				
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// The response can arrive after the view is gone or the fragment is detached,
					// when lvContent no longer belongs to a shown screen.
					if (getView() == null || isDetached()) {
						return;
					}
					
					// Clear and full refresh both replace the list; a plain page load appends
					// after the existing rows.
					if (isClearAll || isAllRefresh) {
						listItems.clear();
					}
					
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						listItems.add(TrainBean.getBean(jsonData.items.getJSONObject(i)));
					}
					
					adapter.notifyDataSetChanged();
					lvContent.onRefreshComplete();
					
					totalCount = jsonData.totalCount;
					
					// Example: with 40 rows held and totalCount 40 the footer shows and only
					// pull-down stays on; with 40 of 55 the footer is removed and pull-up returns.
					if (listItems.size() >= totalCount) {
						// 显示加载完成提示
						if (mFooterView != null) {
							// Removing first stops a repeat of this branch from adding the footer
							// twice; the false flag makes the footer row unselectable.
							lvContent.getRefreshableView().removeFooterView(mFooterView);
							lvContent.getRefreshableView().addFooterView(mFooterView, null, false);
						}
						lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						lvContent.getRefreshableView().removeFooterView(mFooterView);
						lvContent.setMode(PullToRefreshBase.Mode.BOTH);
					}
					
					// 显示空视图（没有数据显示）
					View emptyView = lvContent.getRefreshableView().getEmptyView();
					// Only a ViewSwitcher empty view is changed, to its second child, once a
					// response has arrived.
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher) emptyView).setDisplayedChild(1);
					}
					
				}
				
				@Override
				public void onFailure(JsonData jsonData) throws JSONException {
				}
				
				// Ends the pull animation after a failed request so the list can be pulled again.
				public void onCommonFailure() {
					lvContent.onRefreshComplete();
				}
				
			};
			
			ajax.addParam("expired_status", type);
			ajax.addParam("training_category_id", category);
		}
		
		// Example with 20 rows held: a clear sends start 0 and limit Constant.LIMIT, a full
		// refresh sends start 0 and limit 20, and a page load sends start 20 and limit
		// Constant.LIMIT.
		if (isClearAll){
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
		// The refreshing state is shown only on a clear or when nothing is loaded yet, not for a
		// page appended by pull-up.
		if (isClearAll || listItems.size() == 0) {
			lvContent.setRefreshing(false);
		}
		ajax.post();
	}
	
	// 刷新数据
	public void reloadData() {
		isAllRefresh = false;
		isClearAll = true;
		
		loadData();
	}
	
	// 全量更新数据
	public void refreshData() {
		// Reloads as many rows as are held now, from row 0, replacing them on success.
		isAllRefresh = true;
		isClearAll = false;
		
		loadData();
	}
	
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Positions run one ahead of the data, so position 0 is skipped and position p maps to
			// listItems[p - 1].
			if (position > 0) {
				TrainBean bean = listItems.get(position - 1);
				
				Intent it = new Intent(getActivity(), TrainDetailActivity.class);
				it.putExtra("id", bean.id);
				
				// The request is started on the activity, so the result goes to the activity's
				// onActivityResult, not this fragment's.
				getActivity().startActivityForResult(it, Constant.REQUEST_CODE_FOR_TRAIN_DETAIL);
				getActivity().overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
		}
	};
	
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
			View rowView = convertView;
			
			if (rowView == null) {
				// Only a null convertView inflates a new row; a recycled row has every field below
				// overwritten for the new position.
				rowView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_train, null);
			}
			
			TextView tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			TextView tvTime = (TextView) rowView.findViewById(R.id.tvDeadline);
			ImageView ivImage = (ImageView) rowView.findViewById(R.id.ivImage);
			TextView tvScore = (TextView) rowView.findViewById(R.id.tvScore);

			// 保持图片大小
			AndroidUtils.keepViewRatioWithScreenWidthAndMargin(getActivity(), rowView.findViewById(R.id.layoutImageWrap), 10, 0.46875);
			
			TrainBean bean = listItems.get(position);
			
			tvTitle.setText(bean.title);
			tvTime.setText(getActivity().getResources().getString(R.string.train_deadline, bean.deadline));
			tvScore.setText(getActivity().getResources().getString(R.string.train_score, bean.score));
			ImageLoader.getInstance().displayImage(bean.image, ivImage);
			
			return rowView;
		}
		
	}
}
