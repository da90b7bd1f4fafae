/*
 * Shows a pageable topic list whose list header holds a promotion image pager that advances on its
 * own. init wires up the views, fires one request for promotions and one for topics, and starts a
 * Timer whose ticks reach the Handler as message 1 so the pager moves on the UI thread. Pulling
 * down sets isClearAll and reloads the first page. Pulling up appends the next page, using the
 * current item count as the start offset. The Ajax success callbacks fill the two adapters' lists
 * and read the shared flags and totalCount to decide clearing, footer and pull mode.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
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
import com.welrorio.www.bean.TopicBean;
import com.welrorio.www.bean.TopicPromotionBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.CustomViewPager;
import com.talvevio.custom.LinearLayoutForCircleIndicator;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ImageViewUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class TopicListActivity extends BaseActivity {

	/**
	 * Pull-to-refresh wrapper; the real ListView inside it carries the pager header, the footer
	 * and the empty view.
	 */
	PullToRefreshListView lvContent;
	LinearLayoutForCircleIndicator indicatorWrap;
	private CustomViewPager pager;
	private View pageWrap;
	ListItemAdapter adapter = new ListItemAdapter(new ArrayList<TopicBean>());
	ImageAdapter imageAdapter = new ImageAdapter(new ArrayList<TopicPromotionBean>());
	private View mFooterView;
	private Ajax ajax;
	/**
	 * When set and isClearAll is not, loadData asks for start 0 with a limit equal to the current
	 * item count, and the success callback clears the list before refilling it.
	 */
	private boolean isAllRefresh = false;
	/**
	 * Set by pull-down so the next response replaces the list with the first page; pull-up resets
	 * it to false so responses append.
	 */
	private boolean isClearAll = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		init();
	}
	
	private void init() {
		initActivityHeader(this, R.string.topic_title,
				R.drawable.icon_back, R.drawable.icon_account);
		lvContent = (PullToRefreshListView) this.findViewById(R.id.lvContent);
		ListView listview = lvContent.getRefreshableView();
		listview.setDivider(new ColorDrawable(getResources().getColor(R.color.bg_color_gray_light)));
		listview.setDividerHeight(AndroidUtils.dip2px(this, 0.5f));
		pageWrap = AndroidUtils.getViewByLayoutId(this, R.layout.layout_list_header_pager);
		// The header is not selectable but still takes a list position, which shifts click
		// positions by one.
		listview.addHeaderView(pageWrap, null, false);
		
		pager = (CustomViewPager) pageWrap.findViewById(R.id.pager);
		indicatorWrap = (LinearLayoutForCircleIndicator) pageWrap.findViewById(R.id.layoutIndicator);
		lvContent.setAdapter(adapter);
		// The ratio 0.46875 works out to 300 for every 640 of screen width.
		AndroidUtils.keepViewRatioWithScreenWidth(this,
				pager, 0.46875);
		lvContent.setOnItemClickListener(listItemClickListener);
		pager.setAdapter(imageAdapter);
		indicatorWrap.setPager(pager);
		this.loadPromotions();
		this.loadData();
	
		// auto-advance the promotion pager every 7 seconds
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// The first tick comes after 7000 ms, then one every 7000 ms.
		timer.schedule(task, 7000, 7000);
		initListView(this);
	}
	
	Timer timer;
	TimerTask task;
	/**
	 * TimerTask runs on the timer's thread, so it only posts a message and the pager is moved
	 * here, on the thread that created this Handler.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (!isInTouch) {
					int i = pager.getCurrentItem();
					// With 3 promotions at index 2, 2 + 1 is not below 3, so the pager jumps back
					// to 0 without animation; with none it stays put.
					if (i + 1 < imageAdapter.listItems.size()) {
						pager.setCurrentItem(i + 1, true);
					} else {
						if (imageAdapter.listItems.size() > 0) {
							pager.setCurrentItem(0);
						}
					}

				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

    void initListView(Activity activity) {
    	//init footer view
    	mFooterView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_load_complete);
        // BOTH allows pull-down refresh and pull-up loading; loadData narrows it to
        // PULL_FROM_START once every item is loaded.
        lvContent.setMode(PullToRefreshBase.Mode.BOTH);
        
        View emptyView = AndroidUtils.getViewByLayoutId(activity, R.layout.layout_empty_list);
        ((ViewGroup) lvContent.getParent()).addView(emptyView);
        lvContent.setEmptyView(emptyView);
        lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	isClearAll = true;
            	ListViewUtils.setLastUpdateTime(getApplicationContext(), lvContent);
            	loadData();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	isClearAll = false;
            	// With both flags false, loadData takes its append branch and starts at the
            	// current list size.
            	isAllRefresh = false;
            	loadData();
            }
        });
    }
	
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// skip the pull-to-refresh header and the pager header
			if (position > 1) {
				// Position 0 is the pull-to-refresh header and 1 is the pager, so position 2 maps
				// to topic index 0.
				TopicBean bean = adapter.listItems.get(position - 2); 
				goToTopicDetail(bean);
			}
		}
	};

	View.OnClickListener imageViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TopicPromotionBean t = (TopicPromotionBean)v.getTag();
			// The tag is the promotion set in instantiateItem; its customer count is copied onto
			// the embedded topic before the detail screen opens.
			t.topicBean.customerCount = t.customerCount;
			goToTopicDetail(t.topicBean);
		}
	};

	@Override
	public void rightHeaderIconClick() {
		Intent i = new Intent(this, AccountManagerActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}
	
	private void goToTopicDetail(TopicBean bean) {
		Intent i = new Intent(this, TopicDetailActivity.class);
		// Only the bean's originData is passed, under the "topic" key.
		i.putExtra("topic", bean.originData);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}
	
	private void loadPromotions() {
		new Ajax(this, "data/getTopicPromotionList"){
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException{
				// A response can arrive after the activity starts finishing, so the views are left
				// alone then.
				if (TopicListActivity.this.isFinishing() ||
						indicatorWrap == null) {
					return;
				}
				imageAdapter.listItems.clear();
				int len = jsonData.items.length();
				for (int i = 0; i < len; i++) {
					imageAdapter.listItems.add(TopicPromotionBean.getBean(jsonData.items.getJSONObject(i)));
				}
				imageAdapter.notifyDataSetChanged();
				// With no promotions the whole header is hidden rather than showing an empty
				// pager.
				if (imageAdapter.listItems.size() == 0) {
					pageWrap.setVisibility(View.GONE);
					pager.setVisibility(View.GONE);
					indicatorWrap.setVisibility(View.GONE);
				} else {
					pageWrap.setVisibility(View.VISIBLE);
					pager.setVisibility(View.VISIBLE);
					indicatorWrap.setVisibility(View.VISIBLE);
				}
				indicatorWrap.buildIndicator(imageAdapter.getCount());
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
			}
		}.post();
	}
	
	private void loadData() {
		
		// One Ajax object is built on first use and reused; each call only sets start and limit
		// again and posts.
		if (ajax == null) {
			ajax = new Ajax(this, "data/getTopicList") {
				
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					if (TopicListActivity.this.isFinishing() ||
							lvContent == null) {
						return;
					}
					// Refresh responses replace the list; page responses are appended.
					if (isClearAll || isAllRefresh) {
		        		adapter.listItems.clear();
		        	}
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						adapter.listItems.add(TopicBean.getBean(jsonData.items.getJSONObject(i)));
					}
		            adapter.notifyDataSetChanged();       		
		            lvContent.onRefreshComplete();
		            totalCount = jsonData.totalCount;
		            // For example, with totalCount 25, holding 25 items shows the end footer and
		            // disables pull-up; holding 20 removes the footer and keeps both pulls.
		            if (adapter.listItems.size() >= totalCount) {
		            	// mFooterView is assigned in initListView, which runs after the first
		            	// loadData call in init.
		            	if (mFooterView != null) {
		            		// Removing before adding keeps the footer from being attached twice on
		            		// repeated full loads.
		            		lvContent.getRefreshableView().removeFooterView(mFooterView);
		            		lvContent.getRefreshableView().addFooterView(mFooterView, null, false);
		            	}
		                lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		            } else {
		            	lvContent.getRefreshableView().removeFooterView(mFooterView);
		                lvContent.setMode(PullToRefreshBase.Mode.BOTH);
		            }
		            View emptyView = lvContent.getRefreshableView().getEmptyView();
		            // Once any response arrives, the empty view switches to its second child.
		            if (emptyView instanceof ViewSwitcher) {
		            	((ViewSwitcher)emptyView).setDisplayedChild(1);
		            }
				}

				public void onCommonFailure() {
					// Ends the refresh indicator on failure so the pull gesture is not left
					// hanging.
					lvContent.onRefreshComplete();
				}
			};
		}
		// For example, with 20 items shown: pull-down asks for start 0 and Constant.LIMIT, a full
		// refresh asks for start 0 and limit 20, and pull-up asks for start 20 and Constant.LIMIT.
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
		
		// The progress display appears only for pull-down reloads or while the list is still
		// empty.
		ajax.setEnableShowProgress((isClearAll || adapter.listItems.size() == 0));
		
		ajax.post();
	}
	
	private PointF downP = new PointF();
	private PointF curP = new PointF();
	private boolean isInTouch = false;
	private int totalCount = 0;
	
	class ImageAdapter extends PagerAdapter {

		private ArrayList<ImageView> listImages = new ArrayList<ImageView>();
		public ArrayList<TopicPromotionBean> listItems;

		public ImageAdapter(ArrayList<TopicPromotionBean> listTopicPromotions) {
			listItems = listTopicPromotions;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own ImageView, which instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TopicPromotionBean t = listItems.get(position);
			ImageView imageView = ImageViewUtils.getImageViewByUrl(TopicListActivity.this, t.image);
			container.addView(imageView);
			// The tag carries the promotion to imageViewClickListener.
			imageView.setTag(t);
			imageView.setOnClickListener(imageViewClickListener);
			listImages.add(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	class ListItemAdapter extends BaseAdapter {
		public ArrayList<TopicBean> listItems;
		
		public ListItemAdapter(ArrayList<TopicBean> listItems) {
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
			// Recycled rows reuse convertView; only new rows are inflated.
			if (vi == null)
		    	 vi = LayoutInflater.from(TopicListActivity.this).inflate(R.layout.list_item_topic, null);
		     TextView tvTitle = (TextView) vi.findViewById(R.id.tvTitle); // title
		     TextView tvDeadline = (TextView) vi.findViewById(R.id.tvDeadline);
		     TextView tvJoinCustomer = (TextView) vi.findViewById(R.id.tvJoinCustomers);
		     TextView tvContent = (TextView) vi.findViewById(R.id.tvContent);
		     TopicBean t = listItems.get(position);
		     
		     tvTitle.setText(t.title);
		     tvDeadline.setText(getString(R.string.topic_deadline, t.deadline));
		     tvJoinCustomer.setText(getString(R.string.topic_join_customer, t.customerCount));
		     tvContent.setText(t.desc);
		     // Rows alternate backgrounds by index: position 1 gets bg_list_item_even and position
		     // 0 gets bg_list_item_odd.
		     if (position % 2 == 1) {
		    	 vi.setBackgroundResource(R.drawable.bg_list_item_even);
		     } else {
		    	 vi.setBackgroundResource(R.drawable.bg_list_item_odd);
		     }
			return vi;
		}
	}
	@Override
	protected void onDestroy() {
		// The task and timer are both cancelled so no further ticks post messages after the
		// activity is destroyed; setting timer to null lets this check skip a second pass.
		if (timer != null) {
			task.cancel();
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}
}
