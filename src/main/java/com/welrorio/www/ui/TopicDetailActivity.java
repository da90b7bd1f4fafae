/*
 * Shows one topic, with its title, description and joined-customer count in a list header, above a
 * pull-to-refresh list of replies paged from the server. onCreate builds the list and header,
 * takes the topic either as a JSON extra or fetches it by id, then renders the header and loads
 * the first page. loadData reuses a single Ajax request whose start and limit depend on the
 * isClearAll and isAllRefresh flags, which pulls and returned results set. Row buttons carry their
 * position as a tag and lead to share, like or reply detail, and onActivityResult either reloads
 * the list or swaps one edited row in place.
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
import android.widget.Toast;

import cn.sharesdk.onekeyshare.ShareResultCallback;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.base.AppHelper;
import com.welrorio.www.bean.TopicBean;
import com.welrorio.www.bean.TopicReplyBean;
import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.RoundedImageView;
import com.talvevio.custom.RowLayout;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;
import com.talvevio.utils.TimeUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetailActivity extends BaseFragmentActivity {
	PullToRefreshListView lvContent;
	private View mFooterView;
	/**
	 * Starts empty; its listItems list is the shared state that paging, the click handlers and
	 * onActivityResult all read and change by position.
	 */
	private ListItemAdapter adapter = new ListItemAdapter(new ArrayList<TopicReplyBean>());
	/**
	 * Both flags persist across requests and only a pull-up resets them to false. With
	 * isAllRefresh alone, loadData re-fetches from 0 as many rows as are now shown.
	 */
	private boolean isAllRefresh = false;
	private boolean isClearAll = false;
	/**
	 * Server-reported reply count, compared with the loaded size to tell whether more pages
	 * remain.
	 */
	private int totalCount = 0;
	/**
	 * Stays "0" when the intent carries neither a topic nor a topic_id.
	 */
	private String topicId = "0";
	/**
	 * Row opened in reply review; onActivityResult finds it with indexOf and replaces it.
	 */
	private TopicReplyBean jumpReplyBean;
	private TopicBean topicBean;
	View wrap;
	private TextView tvJoinCustomers;
	/**
	 * Created lazily by the first loadData and reused by every later call, so topic_id is added
	 * only once.
	 */
	private Ajax ajax;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		BaseActivity.initActivityHeader(this, R.string.topic_detail_title,
				R.drawable.icon_back, R.drawable.icon_topic_edit);
		lvContent = (PullToRefreshListView) findViewById(R.id.lvContent);
		ListView listview = lvContent.getRefreshableView();
		listview.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		listview.setDividerHeight(AndroidUtils.dip2px(this, 5));
		lvContent.setPadding(AndroidUtils.dip2px(this, 10), 0,
				AndroidUtils.dip2px(this, 10), 0);
		wrap = AndroidUtils.getViewByLayoutId(this,
				R.layout.layout_list_header_topic_detail);
		// The header is added as non-selectable, and it shifts item positions, which
		// listItemClickListener compensates for.
		listview.addHeaderView(wrap, null, false);
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(listItemClickListener);
		initListView(this);
		AppHelper.initMessagePopInfo(this, null);
		// A full topic JSON extra fills the header at once. A bare topic_id needs getTopic, so
		// renderData first blanks the header and fills it again when the fetch returns.
		if (getIntent().hasExtra("topic")) {
			topicBean = TopicBean.getBean(getIntent()
					.getStringExtra("topic"));
			topicId = topicBean.id;
		} else if (getIntent().hasExtra("topic_id")) {
			topicId = getIntent().getStringExtra("topic_id");
			getTopic();
		}
		renderData();
		// On the first call both flags are false, so the request asks for start 0 (the empty
		// list's size) and limit Constant.LIMIT.
		loadData();
	}
	
	/**
	 * Posts topic_id, reads addon.topic from the reply and redraws the header.
	 */
	private void getTopic(){
		new Ajax(this, "data/getTopicContent") {
			public void onSuccess(JsonData jsonData) throws JSONException {
				topicBean = TopicBean.getBean(jsonData.addon.getJSONObject("topic"));
				renderData();
			};
		}.addParam("topic_id", topicId).post();
	}

	/**
	 * Looks the header views up on each call and caches tvJoinCustomers so onActivityResult can
	 * update the count without a full redraw.
	 */
	private void renderData() {
		TextView tvTopicTitle = (TextView) wrap.findViewById(R.id.tvTitle);
		TextView tvTopicContent = (TextView) wrap.findViewById(R.id.tvContent);
		tvJoinCustomers = (TextView) wrap.findViewById(R.id.tvJoinCustomers);
		if(topicBean!=null){
			tvTopicTitle.setText(topicBean.title);
			tvTopicContent.setText(topicBean.desc);
			tvJoinCustomers.setText(getString(R.string.topic_join_customer, topicBean.customerCount));
		}else{
			tvTopicTitle.setText("");
			tvTopicContent.setText("");
			tvJoinCustomers.setText("");
		}
	}
	class ListItemAdapter extends BaseAdapter {
		public ArrayList<TopicReplyBean> listItems;

		public ListItemAdapter(ArrayList<TopicReplyBean> listItems) {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// convertView is recycled, so every field below is reset for each row rather than only
			// on inflation.
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(TopicDetailActivity.this).inflate(
						R.layout.list_item_topic_reply, null);
			}
			RoundedImageView ivAvatar = (RoundedImageView) view
					.findViewById(R.id.ivAvatar);
			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
			TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
			TextView tvReply = (TextView) view.findViewById(R.id.tvReply);
			TextView tvShare = (TextView) view.findViewById(R.id.tvShare);
			TextView tvLike = (TextView) view.findViewById(R.id.tvLike);
			RowLayout layoutImageWrap = (RowLayout) view
					.findViewById(R.id.layoutImageWrap);
			View layoutRight = view.findViewById(R.id.layoutRight);

			layoutRight.setBackgroundColor(getResources().getColor(
					android.R.color.white));
			final TopicReplyBean reply = listItems.get(position);
			tvName.setText(reply.customerNickName);
			tvTitle.setText(reply.rankTitle);
			tvTime.setText(TimeUtils.getTimeButSecond(reply.timeCreated));
			tvContent.setText(reply.content);
			tvReply.setText(reply.countReview + "");
			tvShare.setText(reply.countShare + "");
			tvLike.setText(reply.countLike + "");
			ImageLoader.getInstance().displayImage(reply.customerAvatar,
					ivAvatar, BaseApplication.myPictureOptions);
			// The row's position goes into each button's tag so the single shared
			// viewClickListener can find its reply.
			tvReply.setTag(position);
			tvShare.setTag(position);
			tvLike.setTag(position);
			tvReply.setOnClickListener(viewClickListener);
			tvShare.setOnClickListener(viewClickListener);
			tvLike.setOnClickListener(viewClickListener);
			AppHelper.setTopicReplyLikeDrawable(TopicDetailActivity.this,
					tvLike, reply.like);
			// A recycled row still holds the previous reply's thumbnails, so they are removed
			// before this reply's images are added.
			layoutImageWrap.removeAllViews();
			for (String filePath : reply.image) {
				ImageView ivCell = new ImageView(TopicDetailActivity.this);
				// Raw pixel size, not converted from dip as the list padding is.
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(150,
						150);
				ivCell.setLayoutParams(params);
				// The file path in the tag is the image's own key; the click handler uses it to
				// find the index.
				ivCell.setTag(filePath);
				ivCell.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader.getInstance().displayImage(filePath, ivCell);
				layoutImageWrap.addView(ivCell);
				ivCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag() != null) {
							Intent i = new Intent(TopicDetailActivity.this,
									ViewTopicImageActivity.class);
							// Passes the whole image list plus the tapped image's index; with
							// duplicate paths, indexOf returns the first match.
							i.putExtra("images", reply.image);
							i.putExtra("index", reply.image.indexOf(v.getTag()));
							i.putExtra("onlyView", "true");
							startActivity(i);
							overridePendingTransition(
									R.anim.slide_in_right,
									android.R.anim.fade_out);
						}
					}
				});
			}
			return view;
		}
	}

	/**
	 * The "load complete" footer is built once here and later added or removed by loadData.
	 */
	void initListView(Activity activity) {
		mFooterView = AndroidUtils.getViewByLayoutId(activity,
				R.layout.layout_load_complete);
		// 设置下拉刷新和上拉加载
		lvContent.setMode(PullToRefreshBase.Mode.BOTH);
		lvContent
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Makes the next loadData clear the list and request from start 0.
						isClearAll = true;
						// 上次更新时间的字符串显示
						ListViewUtils.setLastUpdateTime(
								getApplicationContext(), lvContent);
						// 开始执行异步任务
						loadData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Clears both flags so the request continues from the current list size.
						isClearAll = false;
						isAllRefresh = false;
						// 开始执行异步任务
						loadData();
					}
				});
	}

	private void loadData() {
		if(ajax==null){
			ajax = new Ajax(this, "data/getTopicReplyList") {
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// Skips the update if the response arrives after the activity began finishing.
					if (isFinishing() || lvContent == null)
						return;
					if (isClearAll || isAllRefresh) {
						adapter.listItems.clear();
					}
					for (int i = 0, len = jsonData.items.length(); i < len; i++) {
						adapter.listItems.add(TopicReplyBean.getBean(jsonData.items.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					// 等待操作完成后，调用onRefreshComplete方法
					lvContent.onRefreshComplete();
					// 获取更新数据记录总数
					totalCount = jsonData.totalCount;
					// For example, with totalCount 23 and 23 rows loaded, the footer is shown and
					// only pull-down stays enabled; with 20 loaded, the footer goes and pull-up is
					// enabled again.
					if (adapter.listItems.size() >= totalCount) {
						// Removing before adding keeps a second copy of the footer from stacking
						// up on repeated loads.
						if (mFooterView != null) {
							lvContent.getRefreshableView().removeFooterView(
									mFooterView);
							lvContent.getRefreshableView().addFooterView(
									mFooterView, null, false);
						}
						lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						lvContent.getRefreshableView().removeFooterView(mFooterView);
						lvContent.setMode(PullToRefreshBase.Mode.BOTH);
					}
				}

				// Only stops the refresh indicator; the loaded rows stay as they were.
				public void onCommonFailure() {
					lvContent.onRefreshComplete();
				}
			};
			ajax.addParam("topic_id", topicId);
		}

		// isClearAll takes precedence. For example, with 25 rows shown: isAllRefresh alone sends
		// start 0 and limit 25; neither flag sends start 25 and limit Constant.LIMIT.
		if (isClearAll) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + Constant.LIMIT);
		} else if (isAllRefresh) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + adapter.listItems.size());
		} else {
			ajax.addParam("start", "" + adapter.listItems.size());
			ajax.addParam("limit", "" + Constant.LIMIT);
		}
		// The progress indicator shows only for a reset or an empty list, so pull-up paging stays
		// quiet.
		ajax.setEnableShowProgress(isClearAll || adapter.listItems.size() == 0);
		ajax.post();
	}

	/**
	 * The code treats positions 0 and 1 as header rows, so position 2 maps to reply index 0.
	 */
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> parent,
				View view, int position, long id) {
			// 防止点击位置越界
			if (position > 1) {
				TopicReplyBean bean = adapter.listItems.get(position - 2);
				goToReplyDetail(bean);
			}
		}
	};
	/**
	 * Reads the Integer position that getView stored in the tapped button's tag.
	 */
	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos;
			switch (v.getId()) {
			case R.id.tvShare:
				pos = (Integer) v.getTag();
				doShare(adapter.listItems.get(pos));
				break;
			case R.id.tvReply:
				pos = (Integer) v.getTag();
				goToReplyDetail(adapter.listItems.get(pos));
				break;
			case R.id.tvLike:
				pos = (Integer) v.getTag();
				doLike(adapter.listItems.get(pos));
				break;
			}
		}
	};

	private void goToReplyDetail(TopicReplyBean bean) {
		jumpReplyBean = bean;
		Intent i = new Intent(TopicDetailActivity.this,
				ReplyReviewActivity.class);
		// The reply travels as a JSON string; the review screen returns an updated copy under the
		// same extra.
		i.putExtra("reply", bean.toJsonString());
		// The request code is matched in onActivityResult. jumpReplyBean records which row to
		// replace.
		startActivityForResult(i, Constant.REQUEST_CODE_FOR_TOPIC_REPLY_REVIEW);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}

	/**
	 * The server is told about the share only after the share dialog reports success.
	 */
	private void doShare(final TopicReplyBean reply) {
		AppHelper.showShare(this, reply.content, null,
				null, null, new ShareResultCallback() {
					@Override
					public void onSuccess() {
						Toast.makeText(getApplicationContext(),
								R.string.share_completed, Toast.LENGTH_SHORT)
								.show();
						new Ajax(TopicDetailActivity.this,
								"data/shareTopicReply") {
							@Override
							public void onSuccess(JsonData jsonData)
									throws JSONException {
								if (isFinishing() || lvContent == null)
									return;
								// The share count rises locally only after the server accepts, and
								// a server failure is silently ignored.
								reply.countShare++;
								adapter.notifyDataSetChanged();
							}

							@Override
							public void onFailure(JsonData jsonData)
									throws JSONException {
							}
						}.setEnableShowProgress(false)
								.addParam("topic_reply_id", reply.id).post();
					}

					@Override
					public void onFailure() {
						Toast.makeText(getApplicationContext(),
								R.string.share_failed, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onCancel() {
						Toast.makeText(getApplicationContext(),
								R.string.share_canceled, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	private void doLike(final TopicReplyBean reply) {
		String url = "data/likeTopicReply";
		// like greater than zero means already liked, so the same button calls the unlike
		// endpoint.
		if (reply.like > 0) {
			url = "data/unlikeTopicReply";
		}
		new Ajax(this, url) {
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				if (isFinishing() || lvContent == null)
					return;
				// Toggles from the reply's state at response time: for example, like 1 with
				// countLike 4 becomes like 0 with countLike 3.
				if(reply.like>0){
					reply.countLike--;
					reply.like = 0;
				}else{
					reply.countLike++;
					reply.like = 1;
				}
				// Keeps the count from going below zero when an unlike follows a count that was
				// already 0.
				if (reply.countLike < 0) {
					reply.countLike = 0;
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
			}
		}.addParam("topic_reply_id", reply.id).post();
	}

	@Override
	public void rightHeaderIconClick() {
		super.rightHeaderIconClick();
		// The topic is null until getTopic returns on the topic_id path, so the edit screen cannot
		// open before then.
		if (topicBean == null)
			return;
		Intent i = new Intent(this, TopicReplyEditActivity.class);
		i.putExtra("topic", topicBean.originData);
		startActivityForResult(i, Constant.REQUEST_CODE_FOR_TOPIC_REPLY_EDIT);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Constant.REQUEST_CODE_FOR_TOPIC_REPLY_EDIT && resultCode == 1) {
			// With both flags set, loadData takes the isClearAll branch: it clears the list and
			// reloads from 0 with limit Constant.LIMIT.
			isClearAll = true;
			isAllRefresh = true;
			// The joined count is raised locally instead of re-fetching the topic.
			topicBean.customerCount ++;
			tvJoinCustomers.setText(getString(R.string.topic_join_customer, topicBean.customerCount));
			loadData();
			// An optional addon JSON may carry a score object, which is passed on to the message
			// popup.
			if (data != null && data.hasExtra("addon")){
				try {
					JSONObject jsonObject = new JSONObject(data.getStringExtra("addon"));
					JSONObject score = jsonObject.optJSONObject("score");
					if(score!=null) AppHelper.initMessagePopInfo(TopicDetailActivity.this, score);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == Constant.REQUEST_CODE_FOR_TOPIC_REPLY_REVIEW && resultCode == 1 && jumpReplyBean != null) {
			TopicReplyBean reply = TopicReplyBean.getBean(data
					.getStringExtra("reply"));
			// Puts the returned reply at the same index as the row that was opened, keeping its
			// place in the list.
			int i = adapter.listItems.indexOf(jumpReplyBean);
			adapter.listItems.remove(i);
			adapter.listItems.add(i, reply);
			adapter.notifyDataSetChanged();
		}
		// Runs after this activity's own handling, so fragments still get the result.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
