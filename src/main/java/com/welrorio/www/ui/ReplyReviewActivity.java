/*
 * Shows one topic reply, read from the "reply" intent extra, as a fixed list header, with a paged,
 * pull-to-refresh list of its reviews below and a text box for posting a new review. Reply, share
 * and like actions each call the server and, on success, change the reply's counts in place and
 * redraw the header through refreshHeader. isDataChange records any such change so the back icon
 * can return the updated reply. loadData reuses one Ajax object and picks start and limit from the
 * isClearAll and isAllRefresh flags, so callers set those flags before calling it.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.ShareResultCallback;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.Constant;
import com.welrorio.www.base.AppHelper;
import com.welrorio.www.bean.TopicReplyBean;
import com.welrorio.www.bean.TopicReplyReviewBean;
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

public class ReplyReviewActivity extends BaseFragmentActivity{
	/**
	 * Starts with an empty list; loadData's response handler adds to and clears adapter.listItems
	 * directly.
	 */
	private ListItemAdapter adapter = new ListItemAdapter(new ArrayList<TopicReplyReviewBean>());
	private Ajax ajax;
	/**
	 * When true, loadData asks for start 0 with a limit equal to the number of items already
	 * loaded, so it reloads the whole visible list.
	 */
	private boolean isAllRefresh = false;
	/**
	 * When true, loadData asks for the first page, and the response handler clears the list before
	 * adding the new items.
	 */
	private boolean isClearAll = false;
	private TopicReplyBean topicReplyBean;
	/**
	 * Set after a successful review, share or like; leftHeaderIconClick returns the reply only
	 * when this is true.
	 */
	private boolean isDataChange = false;
	private TextView tvReply,tvShare,tvLike;
	PullToRefreshListView lvContent;
	private EditText etContent;
	private Button btnReview;
	private int totalCount = 0;
	/**
	 * "Load complete" footer, attached only once every review has been loaded.
	 */
	private View mFooterView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_review);
		
		// The rest of onCreate and every action handler read this bean.
		topicReplyBean = TopicReplyBean.getBean(getIntent().getStringExtra("reply"));
		
		
		BaseActivity.initActivityHeader(this,R.string.reply_detail_title,R.drawable.icon_back,0);
		lvContent = (PullToRefreshListView) findViewById(R.id.lvContent);
		ListView listview = lvContent.getRefreshableView();
		listview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		listview.setDividerHeight(AndroidUtils.dip2px(this, 5.0f));
		lvContent.setPadding(AndroidUtils.dip2px(this, 10.0f), 0, AndroidUtils.dip2px(this, 10.0f), 0);
		
		etContent = (EditText) findViewById(R.id.etReply);
		btnReview = (Button) findViewById(R.id.btnMakeReply);
		
		View headerView = AndroidUtils.getViewByLayoutId(this,R.layout.list_item_topic_reply);
		headerView.setBackgroundColor(getResources().getColor(android.R.color.white));
		RoundedImageView ivAvatar = (RoundedImageView) headerView.findViewById(R.id.ivAvatar);
		TextView tvName = (TextView) headerView.findViewById(R.id.tvName);
		TextView tvTitle = (TextView) headerView.findViewById(R.id.tvTitle);
		TextView tvTime = (TextView) headerView.findViewById(R.id.tvTime);
		TextView tvContent = (TextView) headerView.findViewById(R.id.tvContent);
		tvReply = (TextView) headerView.findViewById(R.id.tvReply);
		tvShare = (TextView) headerView.findViewById(R.id.tvShare);
		tvLike = (TextView) headerView.findViewById(R.id.tvLike);
		
		RowLayout layoutImageWrap = (RowLayout) headerView.findViewById(R.id.layoutImageWrap);
		headerView.findViewById(R.id.ivArrowFitUp).setVisibility(View.GONE);
		
		
		// Needs tvReply, tvShare and tvLike from the lookups above, so it must stay after them.
		refreshHeader();
		for (String filePath : topicReplyBean.image) {
			ImageView ivCell = new ImageView(this);
            // Thumbnails are a fixed 150 by 150 pixels, not dp.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(150, 150);  
            ivCell.setLayoutParams(params);
            // The click handler finds the image's position with indexOf on this tag, so if two
            // paths are equal, both open at the first one.
            ivCell.setTag(filePath);
            ivCell.setScaleType(ScaleType.CENTER_CROP);
           
            ImageLoader.getInstance().displayImage(filePath, ivCell);
            layoutImageWrap.addView(ivCell);
            
            ivCell.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View viewImage) {
					if (viewImage.getTag() != null) {
						//查看多张图片信息
						Intent intent = new Intent(ReplyReviewActivity.this,ViewTopicImageActivity.class);
						intent.putExtra("images", topicReplyBean.image);
						intent.putExtra("index", topicReplyBean.image.indexOf(viewImage.getTag()));
						intent.putExtra("onlyView", "true");
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
					}
					
				}
			});
		}
		
		TopicReplyBean bean = topicReplyBean;
        tvName.setText(bean.customerNickName);
        tvTitle.setText(bean.rankTitle);
        tvTime.setText(TimeUtils.getTimeButSecond(bean.timeCreated));
		tvContent.setText(bean.content);
		
		ImageLoader.getInstance().displayImage(bean.customerAvatar, ivAvatar, BaseApplication.myPictureOptions);
		// Added as a non-selectable header before setAdapter, because older ListView versions
		// require headers to be added before the adapter is set.
		listview.addHeaderView(headerView,null,false);
		lvContent.setAdapter(adapter);
		
		findViewById(R.id.layoutReplyEdit).setBackgroundColor(getResources().getColor(android.R.color.white));
		// Both flags are false and the list is empty here, so this asks for start 0 and limit
		// Constant.LIMIT, and it shows the progress indicator.
		loadData();
		
		btnReview.setOnClickListener(viewClickListener);
		tvShare.setOnClickListener(viewClickListener);
		tvLike.setOnClickListener(viewClickListener);
		
		// mFooterView stays null until this runs; the response handler checks for null before
		// adding the footer.
		initListView(this);
		AppHelper.initMessagePopInfo(this, null);
	}
	
	void initListView(Activity activity){
		mFooterView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_load_complete);
		// Pulling from both ends is allowed at first; loadData's handler switches to pull-down
		// only once all items are loaded.
		lvContent.setMode(Mode.BOTH);
		lvContent.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads the first page and replaces the list.
				isClearAll = true;
				ListViewUtils.setLastUpdateTime(getApplicationContext(), lvContent);
				loadData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up appends the next page, starting at the current item count.
				isClearAll = false;
				isAllRefresh = false;
				loadData();
			}
		});
	}
	
	  private OnClickListener viewClickListener = new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            switch (v.getId()) {
	            case R.id.btnMakeReply:
					doMakeReply();
					break;
				case R.id.tvShare:
					doShare();
					break;
				case R.id.tvLike:
					doLike();
					break;
	            }
	        }
	  };
	  
	  private void doMakeReply(){
		String strContent = etContent.getText().toString();
		// Only an empty string is rejected; text made only of spaces is still sent.
		if (strContent.length() == 0) {
			Toast.makeText(this, R.string.reply_not_empty, Toast.LENGTH_SHORT).show();
		} else {
			new Ajax(this, "data/createTopicReplyReview") {
				
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					Toast.makeText(ReplyReviewActivity.this, R.string.reply_submit_success, Toast.LENGTH_SHORT).show();
					// The activity may be finishing when the response arrives; UI updates are
					// skipped then.
					if (!isFinishing() && etContent != null) {
						// The review count is increased locally instead of reloading the reply.
						topicReplyBean.countReview++;
						refreshHeader();
						isAllRefresh=false;
						// Set before loadData so the list reloads from the first page and shows
						// the new review.
						isClearAll = true;
						etContent.setText("");
						loadData();
						isDataChange = true;
						// The score object in addon is optional; a popup is shown only when the
						// server sends one.
						JSONObject score = jsonData.addon.optJSONObject("score");
						if (score != null) {
							AppHelper.initMessagePopInfo(ReplyReviewActivity.this, score);
						}
					}
				}
				
				@Override
				public void onFailure(JsonData jsonData) throws JSONException {
					Toast.makeText(ReplyReviewActivity.this, R.string.reply_submit_failure, Toast.LENGTH_SHORT).show();
				}
			}.addParam("topic_reply_id", topicReplyBean.id).addParam("topic_reply_review_content",strContent).post();
		}
	}
	  
	  private void doShare(){
			AppHelper.showShare(this, topicReplyBean.content, null, null,null, new ShareResultCallback() {
				@Override
				public void onSuccess() {
					Toast.makeText(getApplicationContext(), R.string.share_completed, Toast.LENGTH_SHORT).show();
					// The share is recorded on the server only after the share SDK reports
					// success, and without a progress dialog.
					new Ajax(ReplyReviewActivity.this, "data/shareTopicReply") {
						
						@Override
						public void onSuccess(JsonData jsonData) throws JSONException {
							if (!isFinishing() && etContent != null) {
								topicReplyBean.countShare++;
								adapter.notifyDataSetChanged();
								isDataChange = true;
								refreshHeader();
							}
						}
						@Override
						public void onFailure(JsonData jsonData) throws JSONException {}
					}.setEnableShowProgress(false).addParam("topic_reply_id", topicReplyBean.id).post();
					
				}
				@Override
				public void onFailure() {
					Toast.makeText(getApplicationContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onCancel() {
					Toast.makeText(getApplicationContext(), R.string.share_canceled, Toast.LENGTH_SHORT).show();
				}
			});
		}
	  
	  
	  private void doLike(){
			String url = "data/likeTopicReply";
			// A positive like value means the user has already liked the reply, so this call
			// removes the like.
			if (topicReplyBean.like > 0) {
				url = "data/unlikeTopicReply";
				
			}
			new Ajax(this, url) {
				
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					if (!isFinishing() && etContent != null) {
						// Reads like again when the response arrives and flips it: countLike 3
						// with like 1 becomes countLike 2 with like 0.
						if (topicReplyBean.like > 0) {
							topicReplyBean.countLike--;
							topicReplyBean.like = 0;
						} else {
							topicReplyBean.countLike++;
							topicReplyBean.like = 1;
						}
						
						// Keeps the displayed count from going below zero.
						if (topicReplyBean.countLike < 0) {
							topicReplyBean.countLike = 0;
						}
						
						refreshHeader();
						isDataChange = true;
					}
				}
				@Override
				public void onFailure(JsonData jsonData) throws JSONException {}
			}.addParam("topic_reply_id", topicReplyBean.id)
	            .post();
		}
	  
	  /**
	   * Redraws the three counters and the like icon from the bean; called after every local
	   * change to the counts.
	   */
	  private void refreshHeader(){
		  tvReply.setText(topicReplyBean.countReview+"");
		  tvShare.setText(topicReplyBean.countShare+"");
		  tvLike.setText(topicReplyBean.countLike+"");
		  AppHelper.setTopicReplyLikeDrawable(this, tvLike, topicReplyBean.like);
	  }
	  

	  
	  private void loadData(){
		  // The request object is built once, and topic_reply_id is added only then; start and
		  // limit are added on every call.
		  if (ajax == null) {
			  ajax = new Ajax(this, "data/getTopicReplyReviewList") {
					@Override
					public void onSuccess(JsonData jsonData) throws JSONException {
						if (!isFinishing() && etContent != null) {
							// Either flag means the response replaces the list instead of adding
							// to it.
							if (isClearAll||isAllRefresh) {
								adapter.listItems.clear();
							}
							int len = jsonData.items.length();
							for (int i = 0; i < len; i++) {
								adapter.listItems.add(TopicReplyReviewBean.getBean(jsonData.items.getJSONObject(i)));
							}
							adapter.notifyDataSetChanged();
							lvContent.onRefreshComplete();
							totalCount = jsonData.totalCount;
							// If 20 of 25 reviews are loaded, pull-up stays enabled and the next
							// pull asks for start 20; once the count reaches 25, only pull-down is
							// left.
							if (adapter.listItems.size() >= totalCount) {
								if (mFooterView != null) {
									// Removing the footer before adding it keeps only one copy
									// attached when the list is fully loaded more than once.
									lvContent.getRefreshableView().removeFooterView(mFooterView);
									lvContent.getRefreshableView().addFooterView(mFooterView,null,false);
								}
								lvContent.setMode(Mode.PULL_FROM_START);
							} else {
								lvContent.getRefreshableView().removeFooterView(mFooterView);
								lvContent.setMode(Mode.BOTH);
							}
						}
					}

					// Ends the pull animation when the request fails, so the list does not stay
					// stuck refreshing.
					public void onCommonFailure() {
						lvContent.onRefreshComplete();
					}
				};
				ajax.addParam("topic_reply_id", topicReplyBean.id);
		  }
		  
		  if (isClearAll) {
	            ajax.addParam("start", "0");
	            ajax.addParam("limit", "" + Constant.LIMIT);
	        } else {
	        	if (isAllRefresh) {
	        		ajax.addParam("start", "0");
	        		ajax.addParam("limit", ""+adapter.listItems.size());
				}else {
					ajax.addParam("start", ""+adapter.listItems.size());
					ajax.addParam("limit", "" + Constant.LIMIT);
				}
	        }
		  // The blocking progress indicator appears only for a first-page reload or an empty list;
		  // paging relies on the pull indicator.
		  ajax.setEnableShowProgress(isClearAll
	                || adapter.listItems.size() == 0);
	        ajax.post();
	  }
	  
	  /**
	   * Holds the loaded reviews in server order; loadData changes listItems directly and then
	   * calls notifyDataSetChanged.
	   */
	  class ListItemAdapter extends BaseAdapter{
			public ArrayList<TopicReplyReviewBean> listItems;

			public ListItemAdapter(ArrayList<TopicReplyReviewBean> listItems) {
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
				// The position is used as the id; items have no stable ids.
				return position;
			}
			@Override
			public View getView(int position, View convertView,ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					// Reuses the reply layout for each review; a recycled convertView is filled in
					// again below.
					view = LayoutInflater.from(ReplyReviewActivity.this).inflate(R.layout.list_item_topic_reply, null);
				}
				
				RoundedImageView ivAvatar = (RoundedImageView) view.findViewById(R.id.ivAvatar);
				TextView tvName = (TextView) view.findViewById(R.id.tvName);
				TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
				TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
				TextView tvReply = (TextView) view.findViewById(R.id.tvReply);
				TextView tvShare = (TextView) view.findViewById(R.id.tvShare);
				TextView tvLike = (TextView) view.findViewById(R.id.tvLike);
				view.findViewById(R.id.layoutRight).setBackgroundColor(getResources().getColor(android.R.color.white));
				
				TopicReplyReviewBean bean = listItems.get(position);
	            tvName.setText(bean.customerNickName);
	            tvTitle.setText(bean.rankTitle);
	            tvTime.setText(TimeUtils.getTimeButSecond(bean.timeCreated));
				tvContent.setText(bean.content);

				// Reviews have no reply, share or like actions, so these counters and the divider
				// are hidden.
				tvReply.setVisibility(View.GONE);
				tvShare.setVisibility(View.GONE);
				tvLike.setVisibility(View.GONE);
				view.findViewById(R.id.viewDivider).setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(bean.customerAvatar, ivAvatar, BaseApplication.myPictureOptions);
				return view;
			}
		}
	  
	  @Override
		public void leftHeaderIconClick() {
			// A result is set only after a change: code 1, with the updated reply as JSON under
			// "reply". Otherwise the caller gets no data back.
			if (isDataChange) {
				Intent intent = new Intent();
				intent.putExtra("reply", topicReplyBean.toJsonString());
				setResult(1, intent);
			}
			super.leftHeaderIconClick();
		}
}
