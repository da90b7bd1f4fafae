/*
 * Shows the user's messages in a pull-to-refresh list, newest first, and opens a detail screen
 * when one is tapped. Two reusable requests share listItems: oldAjax appends older messages after
 * the last id and also does the first load, while newAjax puts newer messages before the first id.
 * Both pull gestures and the onRefresh/onLoadMore callbacks choose the anchor id from the ends of
 * listItems. When a detail screen returns result 1, the tapped message is marked read and
 * finishNow passes result 1 back to the caller.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.MessageBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.XListView;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;
import com.talvevio.utils.TimeUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class MessageListActivity extends BaseActivity implements XListView.IXListViewListener {

	PullToRefreshListView lvContent;
	Ajax oldAjax, newAjax;

	ArrayList<MessageBean> listItems = new ArrayList<MessageBean>();
	ListItemAdapter adapter = new ListItemAdapter();
	MessageBean selMessageBean = null;
	/**
	 * Set once a detail screen returns result 1; finishNow turns it into this screen's own result
	 * code.
	 */
	private boolean isChange = false;
	private View mFooterView;
	private int totalCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		init();
	}

	void init() {
		initActivityHeader(this, R.string.message_list_title, R.drawable.icon_back, R.drawable.icon_account);

		lvContent = (PullToRefreshListView) findViewById(R.id.lvContent);
		ListView listview = lvContent.getRefreshableView();
		lvContent.setAdapter(adapter);
		listview.setDivider(new ColorDrawable(this.getResources().getColor(R.color.bg_color_gray_light)));
		listview.setDividerHeight(AndroidUtils.dip2px(this, 0.5f));

		// Loads older messages: each response is appended to the end of listItems, so it serves
		// both the first load and pull-up paging.
		oldAjax = new Ajax(this, "data/getOldMessageList") {
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				// A reply can arrive after the screen has started finishing, so the list is left
				// alone then.
				if (isFinishing() || lvContent == null)
					return;
				super.onSuccess(jsonData);
				View layoutEmptyList = findViewById(R.id.layoutEmptyList);
				if (layoutEmptyList != null)
					layoutEmptyList.setVisibility(jsonData.totalCount > 0 ? View.GONE : View.VISIBLE);

				int len = jsonData.items.length();

				for (int i = 0; i < len; i++) {
					MessageBean bean = MessageBean.getBean(jsonData.items.getJSONObject(i));
					listItems.add(bean);
				}

				adapter.notifyDataSetChanged();
				lvContent.onRefreshComplete();
				totalCount = jsonData.totalCount;
				// 当个数少于20时，应该去掉上拉加载更多
				if (listItems.size() < Constant.LIMIT) {
					// Removing before adding keeps at most one footer; the footer is added with no
					// data and is not selectable.
					if (mFooterView != null) {
						lvContent.getRefreshableView().removeFooterView(mFooterView);
						lvContent.getRefreshableView().addFooterView(mFooterView, null, false);
					}
					// Pull-up paging is switched off, leaving only pull-down.
					lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				View emptyView = lvContent.getRefreshableView().getEmptyView();
				// Once a load has finished, the empty view is switched to its second child.
				if (emptyView instanceof ViewSwitcher) {
					((ViewSwitcher) emptyView).setDisplayedChild(1);
				}
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
				super.onFailure(jsonData);
				doOnFailure(jsonData);
			}

			// Ends the refresh animation so the list does not stay stuck in the refreshing state.
			public void onCommonFailure() {
				lvContent.onRefreshComplete();
			}
		};

		newAjax = new Ajax(this, "data/getLateMessageList") {
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				if (isFinishing() || lvContent == null)
					return;
				super.onSuccess(jsonData);

				int len = jsonData.items.length();

				// Going backwards while inserting at index 0 keeps the server's order: items A, B,
				// C insert C, then B, then A, so the list begins A, B, C.
				for (int i = len - 1; i >= 0; i--) {
					MessageBean bean = MessageBean.getBean(jsonData.items.getJSONObject(i));
					listItems.add(0, bean);
				}

				adapter.notifyDataSetChanged();
				lvContent.onRefreshComplete();
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
				super.onFailure(jsonData);
				doOnFailure(jsonData);
			}

			public void onCommonFailure() {
				lvContent.onRefreshComplete();
			}
		};
		oldAjax.post();
		lvContent.setOnItemClickListener(listItemClickListener);
		initListView(this);
	}

	/**
	 * 初始化列表的加载完成尾部、空视图和上下拉刷新
	 */
	void initListView(Activity activity) {
		// Footer view that is attached when the first load returns fewer than Constant.LIMIT
		// messages.
		mFooterView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_load_complete);
		// 设置上下拉刷新
		lvContent.setMode(PullToRefreshBase.Mode.BOTH);

		final View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
		((ViewGroup) lvContent.getParent()).addView(emptyView);
		lvContent.setEmptyView(emptyView);

		lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The first item is the newest message, so its id asks for anything later; an
				// empty list sends "0".
				if (listItems.size() > 0) {
					MessageBean message = listItems.get(0);
					newAjax.addParam("message_id", message.id);
				} else {
					newAjax.addParam("message_id", "0");
				}
				ListViewUtils.setLastUpdateTime(getApplicationContext(), lvContent);
				newAjax.setEnableShowProgress(false).post();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Uses the last, oldest message as the anchor; with an empty list no request is
				// sent.
				if (listItems.size() > 0) {
					MessageBean message = listItems.get(listItems.size() - 1);
					oldAjax.addParam("message_id", message.id);
					oldAjax.setEnableShowProgress(false).post();
				}

			}

		});
	}

	@Override
	public void rightHeaderIconClick() {
		Intent i = new Intent(this, AccountManagerActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}

	void doOnFailure(JsonData jsonData) throws JSONException {
		Toast.makeText(this, R.string.message_get_failure, Toast.LENGTH_SHORT).show();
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
			// Rows have no stable ids, so the position is used.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// Reuses a recycled row when one is given and inflates a new row otherwise.
			if (vi == null)
				vi = LayoutInflater.from(MessageListActivity.this).inflate(R.layout.list_item_message, null);
			TextView tvContent = (TextView) vi.findViewById(R.id.tvContent);
			TextView tvTime = (TextView) vi.findViewById(R.id.tvTime);

			MessageBean bean = listItems.get(position);
			tvContent.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(bean.status == 1 ? R.drawable.message_read : R.drawable.message_unread),
					null, null, null);
			tvContent.setText(bean.title);
			tvTime.setText(TimeUtils.getTimeButSecond(bean.timeCreate));
			return vi;
		}
	}

	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View vi, int pos, long id) {
			// Position 0 is not a message here: position N maps to listItems index N - 1.
			if (pos > 0) {

				MessageBean message = listItems.get(pos - 1);
				// Remembered so refreshListView can mark this message read when the detail screen
				// returns.
				selMessageBean = message;
				Intent i = new Intent(MessageListActivity.this, MessageDetailActivity.class);
				i.putExtra("message_id", message.id);
				i.putExtra("message_status", message.status);
				i.putExtra("message_time", message.timeCreate);
				i.putExtra("message_content", message.content);
				i.putExtra("message_title", message.title);
				// The request code must match the one onActivityResult checks.
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_MESSAGE_DETAIL);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
		}
	};

	/**
	 * Sets the remembered message's status to 1 so the adapter redraws it with the read icon.
	 */
	public void refreshListView() {
		if (selMessageBean != null) {
			selMessageBean.status = 1;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh() {
		if (listItems.size() > 0) {
			MessageBean message = listItems.get(0);
			newAjax.addParam("message_id", message.id);

		} else {
			newAjax.addParam("message_id", "0");
		}

		newAjax.setEnableShowProgress(false).post();
	}

	@Override
	public void onLoadMore() {
		if (listItems.size() > 0) {
			MessageBean message = listItems.get(listItems.size() - 1);
			oldAjax.addParam("message_id", message.id);
			oldAjax.setEnableShowProgress(false).post();
		}
	}

	@Override
	public void finishNow() {
		// Result 1 tells the caller that at least one message was changed on the detail screen.
		this.setResult(isChange ? 1 : 0);
		super.finishNow();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constant.REQUEST_CODE_FOR_MESSAGE_DETAIL && resultCode == 1) {
			isChange = true;
			refreshListView();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
