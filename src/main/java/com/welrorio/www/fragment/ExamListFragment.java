/*
 * Lists exams filtered by the public type field in a pull-to-refresh list that pages through
 * "data/getExamList". init builds the adapter and list, then calls loadData. The isClearAll and
 * isAllRefresh flags are set by the pull handlers or by the public reloadData and refreshData, and
 * they choose between a first-page reload, a same-size refresh and appending the next page.
 * ListItemAdapter draws directly from listItems, which only onSuccess changes, and tapping a row
 * opens that exam's detail screen through the host activity.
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
import com.welrorio.www.bean.ExamBean;
import com.welrorio.www.ui.ExamDetailActivity;
import com.jalrito.www.R;
import com.talvevio.custom.BaseFragment;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class ExamListFragment extends BaseFragment {
	private Ajax ajax;
	PullToRefreshListView lvContent;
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
	
	void init(){
		lvContent = (PullToRefreshListView) getView().findViewById(R.id.lvContent);
		adapter = new ListItemAdapter();
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(listItemClickListener);
		initListView(getActivity());
		loadData();
	}

	void initListView(Activity activity){
		// 加载完成脚部视图
		mFooterView = AndroidUtils.getViewByLayoutId(getActivity(), R.layout.layout_load_complete);
	
		lvContent.setMode(PullToRefreshBase.Mode.BOTH);
	
		// 空白项目视图定义
		View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
		((ViewGroup) lvContent.getParent()).addView(emptyView);
		lvContent.setEmptyView(emptyView);
		
		lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
	
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isClearAll = true;
				ListViewUtils.setLastUpdateTime(getActivity().getApplicationContext(), lvContent);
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
	
	 /**
	  * Backing list shared by the adapter, onSuccess and the click listener; loadData uses its
	  * size as the paging offset and the refresh size.
	  */
	 ArrayList<ExamBean> listItems = new ArrayList<ExamBean>();
	 ListItemAdapter adapter;
	
	private boolean isAllRefresh = false;
	private boolean isClearAll = false;
	/**
	 * Sent as expired_status only when the Ajax object is first built, so a value set after the
	 * first load is never sent.
	 */
	public String type = "";
	private int totalCount = 0;
	
	/**
	 * With 20 exams shown, reloadData asks for start 0 and Constant.LIMIT rows, refreshData asks
	 * for start 0 and limit 20, and a pull-up asks for start 20 and Constant.LIMIT rows.
	 */
	void loadData() {
	
		if (ajax == null) {
			ajax = new Ajax(getActivity(), "data/getExamList") {
				public void onSuccess(JsonData jsonData) throws JSONException {
					// Drops a response that arrives after the view is gone or the fragment is
					// detached, when lvContent is no longer on screen.
					if (getView() == null || isDetached()) {
						return;
					}
					if (isClearAll || isAllRefresh) {
						listItems.clear();
					}
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						listItems.add(ExamBean.getBean(jsonData.items.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					lvContent.onRefreshComplete();
					totalCount = jsonData.totalCount;
					// Once listItems holds totalCount or more, the footer is shown once, removed
					// first to avoid a duplicate, and pull-up is disabled. Otherwise the footer is
					// removed and both pull directions are allowed again.
					if (listItems.size() >= totalCount) {
						if (mFooterView != null) {
							lvContent.getRefreshableView().removeFooterView(mFooterView);
							lvContent.getRefreshableView().addFooterView(mFooterView, null, false);
						}
						lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						lvContent.getRefreshableView().removeFooterView(mFooterView);
						lvContent.setMode(PullToRefreshBase.Mode.BOTH);
					}
					
					 View emptyView = lvContent.getRefreshableView().getEmptyView();
					 if(emptyView instanceof ViewSwitcher){
						 ((ViewSwitcher)emptyView).setDisplayedChild(1);
					 }
	
				}

				public void onCommonFailure() {
					lvContent.onRefreshComplete();
				}
	
			};
			ajax.addParam("expired_status", type);
		}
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
		
		// The Ajax progress display is off. For a full reload or an empty list, the list itself
		// enters its refreshing state, which onSuccess or onCommonFailure ends through
		// onRefreshComplete.
		ajax.setEnableShowProgress( false);
		if (isClearAll || listItems.size() == 0) {
			lvContent.setRefreshing(false);
		} 
		ajax.post();
	}
	
	/**
	 * Public full reload: isClearAll makes loadData request the first page and makes onSuccess
	 * drop the current rows.
	 */
	public void reloadData(){
		isAllRefresh = false;
		isClearAll = true;
		loadData();
	}
	
	/**
	 * Reloads every exam already shown, replacing the list.
	 */
	public void refreshData(){
		isAllRefresh = true;
		isClearAll = false;
		loadData();
	}
	
	 /**
	  * Reads listItems directly, so calling notifyDataSetChanged after each change to that list
	  * keeps the rows current. getItemId returns the position.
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
	
	                 View vi = convertView;
	                 if( vi == null ){
	                         vi = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_exam, null);
	                 }
	                 TextView tvTitle = (TextView)vi.findViewById(R.id.tvTitle);
	                 TextView tvTime = (TextView) vi.findViewById(R.id.tvDeadline);
	                 ImageView ivImage = (ImageView) vi.findViewById(R.id.ivFlag);
	                 TextView tvScore = (TextView) vi.findViewById(R.id.tvScore);

	                 ExamBean exam = listItems.get(position);
	                 tvTitle.setText(exam.title);

	                 tvTime.setText(getActivity().getResources().getString(R.string.exam_deadline,exam.deadline));
	                 tvScore.setText(getActivity().getResources().getString(R.string.train_score,exam.score));
	                 // An unread value of 0 shows the read icon and any other value shows the
	                 // unread icon. The background then alternates by position parity.
	                 if( exam.unread ==0 ){
	                	 ivImage.setImageResource(R.drawable.icon_read);
	                 }else{
	                         ivImage.setImageResource(R.drawable.icon_unread);
	                 }

	                 if( position%2 ==1 )vi.setBackgroundResource(R.drawable.bg_list_item_even);
	                 else vi.setBackgroundResource(R.drawable.bg_list_item_odd);
	                 return vi;
	         }
	 }

	 AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
	
	         @Override
	         public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
	                 // pos is shifted by one because row 0 of the pull-to-refresh list is its
	                 // header, not an exam.
	                 if( pos >0 ){
	                         ExamBean exam = listItems.get(pos-1);

	                         Intent i = new Intent(getActivity(),ExamDetailActivity.class);
	                         i.putExtra("id", exam.id);
	                         // Started from the activity, so the result goes to the activity and not to
	                         // this fragment.
	                         getActivity().startActivityForResult(i, Constant.REQUEST_CODE_FOR_EXAM);
	                         getActivity().overridePendingTransition(R.anim.slide_in_right,android.R.anim.fade_out);
	                 }
	         }
	 };
}
