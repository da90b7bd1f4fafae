/*
 * Shows a paged news list in a pull-to-refresh list view. Pages are fetched by posting start and
 * limit to "data/getNewsList" through one reused Ajax object. The flags isClearAll and
 * isAllRefresh are set by the pull gestures or by reloadData and refreshData. They decide which
 * range loadData requests and whether onSuccess clears listItems before appending. Each response
 * compares the item count with the server's totalCount to turn off pull-up paging once everything
 * is loaded. Tapping a row opens ContentWebViewActivity for that item.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.NewsBean;
import com.welrorio.www.ui.ContentWebViewActivity;
import com.jalrito.www.R;
import com.talvevio.custom.BaseFragment;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ArrayUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class NewsListFragment extends BaseFragment {

	PullToRefreshListView lvContent;
	ListItemAdapter adapter;
	ArrayList<NewsBean> listItems = new ArrayList<>();

	private Ajax ajax;
	private View mFooterView; // 加载完成footer
	private boolean isAllRefresh = false;// 全部刷新标识
	private boolean isClearAll = false;// 清空所有标识
	private int totalCount = 0;// 总记录数

	/**
	 * Rows pair a category id with its label, and are passed with each item's categoryId to
	 * ArrayUtils.id2name to build the bracketed title prefix.
	 */
	private static final String NEWS_TYPES[][] =new String[][] {
			new String[] { "1", "联想要闻" },
			new String[] { "2", "客户活动" }, 
			new String[] { "3", "渠道活动" },
			new String[] { "4", "先锋榜" }, 
			new String[] { "5", "廉政信息" },
			new String[] { "6", "市场秩序" }, 
			new String[] { "7", "业务公告" } 
		};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exam_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	public static NewsListFragment getInstance() {
		return new NewsListFragment();
	}

	/**
	 * Runs from onActivityCreated because it needs getView() to be non-null.
	 */
	void init() {
		lvContent = (PullToRefreshListView) getView().findViewById(
				R.id.lvContent);
		adapter = new ListItemAdapter();
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(listItemClickListener);
		initListView(getActivity());

		loadData();
	}
	
	void initListView(Activity activity) {
		mFooterView = AndroidUtils.getViewByLayoutId(getActivity(), R.layout.layout_load_complete);
		lvContent.setMode(PullToRefreshBase.Mode.BOTH);
		// The empty view is added to the list's parent so that it sits in the layout when
		// setEmptyView shows it.
		View emptyView = AndroidUtils.getViewByLayoutId(activity,
				R.layout.layout_empty_list);
		((ViewGroup) lvContent.getParent()).addView(emptyView);
		lvContent.setEmptyView(emptyView);
		lvContent
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down asks for the first page again, and its response replaces the
						// whole list.
						isClearAll = true;
						ListViewUtils.setLastUpdateTime(getActivity()
								.getApplicationContext(), lvContent);
						loadData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up asks for the page that follows the items already held, and its
						// response is appended.
						isClearAll = false;
						isAllRefresh=false;
						loadData();
					}
				});

	}

	void loadData() {
		// The request object is built once, and every later call only sets new start and limit
		// values before posting.
		if (ajax == null) {
			ajax = new Ajax(getActivity(), "data/getNewsList" ) {
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {

					// A response can arrive after the view is destroyed, so nothing is touched
					// then.
					if (getView() == null || isDetached()) {
						return;
					}

					if (isClearAll||isAllRefresh) {
						listItems.clear();
					}

					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						listItems.add(NewsBean.getBean(jsonData.items
								.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					lvContent.onRefreshComplete();

					totalCount = jsonData.totalCount;
					
					// For example, with totalCount 25 and 25 items held, pull-up is disabled and
					// the footer shown; with 20 held, both modes stay on. The footer is removed
					// before being added so that repeated complete responses leave only one
					// footer.
					if (listItems.size() >= totalCount) {
						if (mFooterView != null) {
							// 说明已经加载完所有数据
							lvContent.getRefreshableView().removeFooterView(
									mFooterView);
							lvContent.getRefreshableView()
									.addFooterView(mFooterView, null, false);
						}
						lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						lvContent.getRefreshableView().removeFooterView(mFooterView);
						lvContent.setMode(PullToRefreshBase.Mode.BOTH);
					}

					View emptyView = lvContent.getRefreshableView()
							.getEmptyView();
					// Switching to child 1 once any response arrives.
					if (emptyView instanceof ViewSwitcher) {
						((ViewSwitcher) emptyView).setDisplayedChild(1);
					}
				}

				public void onCommonFailure() {
					lvContent.onRefreshComplete();
				}
			};
		}
		
		// Three ranges are possible. Clear-all asks for the first Constant.LIMIT items. Full
		// refresh asks again from 0 for as many as are held (30 held gives start 0 and limit 30),
		// replacing them with fresh copies. Otherwise the next page starts at the current size.
		if (isClearAll) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + Constant.LIMIT);
		} else {
			if (isAllRefresh) {
				ajax.addParam("start", "0");
				ajax.addParam("limit", ""+listItems.size());
			}else{
				ajax.addParam("start", listItems.size() + "");
				ajax.addParam("limit", "" + Constant.LIMIT);
			}
			
		}
		
		ajax.setEnableShowProgress(false);
		
		// The refresh indicator is shown only for a first load or a full reload, not for paging.
		if (isClearAll || listItems.size() == 0) {
			lvContent.setRefreshing(false);
		}
		ajax.post();
	}

	// 刷新数据
	public void reloadData() {
		isAllRefresh=false;
		isClearAll = true;
		loadData();
	}
	
	//全部刷新数据（更新新增数据）
	public void refreshData(){
		isAllRefresh = true;
		isClearAll = false;
		loadData();
	}

	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// Position 0 is not a data row, so taps are offset by one: tapping position 1 opens
			// listItems[0].
			if (pos>0) {
				NewsBean bean = listItems.get(pos-1);
				Intent intent = new Intent(getActivity(), ContentWebViewActivity.class);
				intent.putExtra("id", bean.id);
				intent.putExtra("type", 3);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.slide_in_right, android.R.anim.fade_out);
			}
		}
	};

	/**
	 * Reads listItems directly, so changes to it appear only after notifyDataSetChanged.
	 */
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
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.list_item_news, null);
			}

			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.tvTitle);
			TextView tvDesc = (TextView) convertView.findViewById(R.id.tvDesc);

			NewsBean news = listItems.get(position);
			
			tvTitle.setText(String.format("[%s]%s", ArrayUtils.id2name(news.categoryId, NEWS_TYPES), news.title));
			tvDesc.setText(news.desc);

			// 改变背景色
			if (position % 2 == 1) {
				// The background is set on every bind because a recycled convertView keeps the
				// previous row's background.
				convertView.setBackgroundResource(R.drawable.bg_list_item_even);
			} else {
				convertView.setBackgroundResource(R.drawable.bg_list_item_odd);
			}

			return convertView;
		}
	}

}
