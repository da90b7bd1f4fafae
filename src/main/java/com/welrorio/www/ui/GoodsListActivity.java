/*
 * Shows a goods list with a lottery header above it. onCreate sets up a PullToRefreshListView
 * whose ListView carries that header, then requests the lottery status and the first page of
 * goods. loadData reuses one request object. The isClearAll and isAllRefresh flags, set by the
 * pull listeners, decide which range it asks for and whether the response replaces or extends the
 * list. When the lottery is on, a Timer sends message 1 to the main-thread handler every 3
 * seconds, and the handler moves the header's image pager; onDestroy cancels the timer and nulls
 * it.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.BaseActions;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.GoodsBean;
import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.custom.BaseActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class GoodsListActivity extends BaseActivity {
	PullToRefreshListView lvContent;
	private TextView tvBadgeCount;
	/**
	 * Backs the list rows; loadData clears and appends to its listItems directly, then calls
	 * notifyDataSetChanged.
	 */
	ListItemAdapter adapter = new ListItemAdapter(new ArrayList<GoodsBean>());
	/**
	 * When set, loadData asks again for everything already shown (start 0, limit = current count)
	 * and replaces the list; the pull-up listener clears it.
	 */
	private boolean isAllRefresh = false;
	/**
	 * Set by pull-down: the next request starts at 0 and its response replaces the list instead of
	 * being appended.
	 */
	private boolean isClearAll = false;
	private RelativeLayout lottoryWrap;
	private View mFooterView;
	private TextView tvMsg;
	/**
	 * Both stay null until a status response reports lottery_status 1; the header button opens the
	 * lottery only when both are set.
	 */
	private String lotteryScore = null;
	private String lotteryDate = null;
	/**
	 * Holds the gift image URLs for the header pager; the handler reads its size to decide when to
	 * wrap.
	 */
	ImageAdapter imageAdapter = new ImageAdapter(new ArrayList<String>());
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_list);
		lvContent = (PullToRefreshListView) findViewById(R.id.lvContent);
		tvMsg = (TextView) findViewById(R.id.tvMsg);
		ListView listview = lvContent.getRefreshableView();
		lvContent.setOnItemClickListener(listItemClickListener);
		lottoryWrap = (RelativeLayout) AndroidUtils.getViewByLayoutId(this,
				R.layout.layout_goods_lottery_header);
		pager = (ViewPager)lottoryWrap.findViewById(R.id.pager);
		// The header is added before setAdapter, which older ListView versions require. It also
		// shifts item positions, which listItemClickListener accounts for.
		listview.addHeaderView(lottoryWrap, null, true);

		lvContent.setAdapter(adapter);
		pager.setAdapter(imageAdapter);
		initListView(this);

		// The header's children stay hidden until the lottery status response decides whether to
		// show them.
		setHeaderVisible(View.GONE);
		getLottoryStatus();
		loadData();

		tvBadgeCount = (TextView) findViewById(R.id.tvBadgeCount);
		initActivityHeader(this, R.string.shoppingcenter_title,
				R.drawable.icon_back, R.drawable.icon_account);
		findViewById(R.id.ibShoppingcart).setOnClickListener(viewClickListener);
		// The task only posts message 1 to handler, because Timer runs it on a background thread
		// and the pager must be moved on the main thread; it is scheduled later, in
		// getLottoryStatus.
		timer = new Timer();
		task =new TimerTask() {
			
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		
	}

	void initListView(Activity activity) {
		mFooterView = AndroidUtils
				.getViewByLayoutId(activity, R.layout.layout_load_complete);
		// BOTH enables pull-down (reload) and pull-up (next page); loadData narrows this to
		// PULL_FROM_START once every item is loaded.
		lvContent.setMode(PullToRefreshBase.Mode.BOTH);
		View emptyView = AndroidUtils.getViewByLayoutId(activity,
				R.layout.layout_empty_list);
		((ViewGroup) lvContent.getParent()).addView(emptyView);
		lvContent.setEmptyView(emptyView);
		lvContent
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down discards the current items and reloads from the first page.
						isClearAll = true;
						ListViewUtils.setLastUpdateTime(
								getApplicationContext(), lvContent);
						loadData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up appends: the request starts at the current item count.
						isClearAll = false;
						isAllRefresh = false;
						loadData();
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the cart badge is refreshed after returning from the cart or any
		// other screen.
		BaseActions.initShoppingCart(this, tvBadgeCount);
	}

	@Override
	public void rightHeaderIconClick() {
		Intent i = new Intent(this, AccountManagerActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right,
				android.R.anim.fade_out);
	}

	private void getLottoryStatus() {
		new Ajax(this, "data/getLotteryStatus") {
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				super.onSuccess(jsonData);
				// The response can arrive after the activity has started finishing or was destroyed
				// (timer is then null), so views are left alone then.
				if (isFinishing() || null == lottoryWrap || null == timer)
					return;
				if (jsonData.addon.getInt("lottery_status") == 1) {
					TextView tvName = (TextView) lottoryWrap
							.findViewById(R.id.tvName);
					tvName.setText(R.string.lottery);
					TextView tvPrice = (TextView) lottoryWrap
							.findViewById(R.id.tvPrice);
					tvPrice.setText(getString(R.string.goods_price,
							jsonData.addon.getString("score")));
					TextView tvExchange = (TextView) lottoryWrap
							.findViewById(R.id.tvExchange);
					tvExchange.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							getResources().getDrawable(R.drawable.icon_lottory),
							null);
					tvExchange.setText(R.string.lottery_start);
					// No tag is set on this button, which is how viewClickListener tells it apart
					// from list-row buttons.
					tvExchange.setOnClickListener(viewClickListener);
					lotteryScore = jsonData.addon.getString("score");
					lotteryDate = jsonData.addon.getString("date_end");
					// Gift URLs are appended without clearing. A TimerTask can be scheduled only
					// once, and scheduling the same one again throws IllegalStateException, so
					// this branch must run at most once per activity.
					JSONArray jArrGiftImage = jsonData.addon.getJSONArray("gift_image");
					int len = jArrGiftImage.length();
					for(int i = 0; i < len; i++){
						imageAdapter.listItems.add(jArrGiftImage.getString(i));
					}
					// 每3秒自动切换奖品图片
					timer.schedule(task, 3000, 3000);
					// Tells the pager that its page count changed after the URLs were added.
					imageAdapter.notifyDataSetChanged();
					lottoryWrap.setVisibility(View.VISIBLE);
					setHeaderVisible(View.VISIBLE);
				} else {
					// The header and its children are hidden, but the header stays registered in
					// the list, so the click offset in listItemClickListener does not change.
					lottoryWrap.setVisibility(View.GONE);
					setHeaderVisible(View.GONE);
				}
			}
		}.setEnableShowProgress(false).post();
	}

	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibShoppingcart:
				Intent i = new Intent(GoodsListActivity.this,
						ShoppingcartActivity.class);
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_SHOPPINGCART);
				overridePendingTransition(R.anim.slide_in_right,
						android.R.anim.fade_out);
				break;
			case R.id.tvExchange:
				// A null tag marks the lottery header button; list-row buttons carry their
				// GoodsBean as their tag.
				if (null == v.getTag()) {
					// Both values come from a status response with lottery_status 1; without them
					// the click does nothing.
					if (null != lotteryDate && null != lotteryScore) {
						i = new Intent(GoodsListActivity.this,
								LotteryActivity.class);
						i.putExtra("score", lotteryScore);
						i.putExtra("date", lotteryDate);
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right,
								android.R.anim.fade_out);
					}
					return;
				}
				GoodsBean goods = (GoodsBean) v.getTag();
				BaseActions.addToShoppingCart(GoodsListActivity.this, goods.id,
						tvBadgeCount);
				break;
			}
		}
	};

	/**
	 * Hides or shows the header's children rather than the header itself, so the list keeps the
	 * header row.
	 */
	private void setHeaderVisible(int visible) {
		int len = lottoryWrap.getChildCount();
		for (int i = 0; i < len; i++) {
			lottoryWrap.getChildAt(i).setVisibility(visible);
		}
	}

	private void loadData() {
		// The request object is built on the first call and reused; each later call sets new start
		// and limit params and posts it again.
		if (null == ajax) {
			ajax = new Ajax(this, "data/getGoodsList") {
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					if (isFinishing() || lvContent == null) {
						return;
					}

					{
						// optInt yields 0 when mall_status is missing, so the mall is then treated
						// as closed and mall_message (or an empty string) is shown instead of the
						// list.
						int status = jsonData.addon.optInt("mall_status");
						if (status == 1) {
							 tvMsg.setVisibility(View.GONE);
							 lvContent.setVisibility(View.VISIBLE);
						} else {
							tvMsg.setVisibility(View.VISIBLE);
							lvContent.setVisibility(View.GONE);
							tvMsg.setText(jsonData.addon.optString(
									"mall_message", ""));
						}
					}
					// Refreshes replace the items and plain loads append. For example, 20 shown
					// items plus a page of 10 puts the new ones at indices 20 to 29.
					if (isClearAll || isAllRefresh) {
						adapter.listItems.clear();
					}
					int len = jsonData.items.length();
					for(int i = 0; i < len; i++){
						adapter.listItems.add(GoodsBean.getBean(jsonData.items
								.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
					// Ends the pull indicator for either direction.
					lvContent.onRefreshComplete();

					// 全部加载完毕时显示footer,并停止上拉加载
					totalCount = jsonData.totalCount;
					// Example: with totalCount 45 and 45 items loaded, the footer is added and
					// only pull-down remains; with 40 loaded, the footer is removed and pull-up
					// stays on.
					if (adapter.listItems.size() >= totalCount) {
						if (mFooterView != null) {
							// Removing before adding keeps the footer from being added twice
							// across repeated loads; it is added as not selectable.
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

					final View emptyView = lvContent
							.getRefreshableView()
							.getEmptyView();
					// After any response has arrived, an empty view that is a ViewSwitcher is
					// switched to its second child.
					if (emptyView instanceof ViewSwitcher) {

						((ViewSwitcher) emptyView).setDisplayedChild(1);
					}
				}

				public void onCommonFailure() {
					// Without this, the pull indicator would stay in its refreshing state after a
					// failed request.
					lvContent.onRefreshComplete();
				}
			};
		}
		// Example: with 20 items shown, pull-up sends start=20 and limit=Constant.LIMIT, and
		// pull-down sends start=0 and limit=Constant.LIMIT.
		if (isClearAll) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + Constant.LIMIT);
		} else if (isAllRefresh) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", adapter.listItems.size() + "");
		} else {
			ajax.addParam("start", adapter.listItems.size() + "");
			ajax.addParam("limit", "" + Constant.LIMIT);
		}
		// Progress is shown only for a pull-down reload or while the list is still empty, as on
		// the first load.
		ajax.setEnableShowProgress(isClearAll || adapter.listItems.size() == 0);
		ajax.post();
	}

	@Override
	public void finishNow() {
		// When opened with the from_order_success extra, leaving goes to HomeActivity; CLEAR_TOP
		// finishes any activities above an existing HomeActivity instance.
		if (getIntent().hasExtra("from_order_success")) {
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					android.R.anim.fade_out);
		} else {
			super.finishNow();
		}
	}

	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions 0 and 1 are treated as header rows, so position 2 maps to listItems index
			// 0 and position 5 to index 3.
			if (position > 1) {
				GoodsBean bean = adapter.listItems.get(position - 2);
				Intent i = new Intent(GoodsListActivity.this,
						GoodsDetailActivity.class);
				i.putExtra("id", bean.id);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,
						android.R.anim.fade_out);
			}
		}
	};

	class ListItemAdapter extends BaseAdapter {
		public ArrayList<GoodsBean> listItems;

		public ListItemAdapter(ArrayList<GoodsBean> listItems) {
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
			// Item ids are simply positions, so they are not stable across refreshes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// Rows may be recycled, so every field below is reset to keep a reused row from
			// showing stale data.
			if (convertView == null)
				vi = LayoutInflater.from(GoodsListActivity.this).inflate(
						R.layout.list_item_goods, null);
			ImageView ivImage = (ImageView) vi.findViewById(R.id.ivImage);
			TextView tvName = (TextView) vi.findViewById(R.id.tvName);
			TextView tvPrice = (TextView) vi.findViewById(R.id.tvPrice);
			TextView tvExchange = (TextView) vi.findViewById(R.id.tvExchange);
			GoodsBean goods = listItems.get(position);
			ImageLoader.getInstance().displayImage(goods.image, ivImage);
			tvName.setText(goods.name);
			tvPrice.setText(getString(R.string.goods_price, goods.score));

			// flg_buy 1 enables adding to the cart. Any other value disables the button and clears
			// its listener, which matters when the row is recycled from a buyable item.
			if (goods.flg_buy == 1) {
				tvExchange.setTag(goods);
				tvExchange.setOnClickListener(viewClickListener);
				tvExchange.setEnabled(true);
				tvExchange.setText(R.string.add_shoppingcart);
			} else {
				tvExchange.setOnClickListener(null);
				tvExchange.setEnabled(false);
				tvExchange.setText(R.string.add_shoppingcart_understock);
			}
			return vi;
		}

	}

	private Ajax ajax;
	private int totalCount = 0;
	
	/**
	 * Nulled in onDestroy; the lottery status callback checks it before touching any views.
	 */
	Timer timer;
	TimerTask task;
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * moves the pager there.
	 */
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int i = pager.getCurrentItem();
				// Moves forward one page with animation and wraps to page 0 without it. With 3
				// images, page 2 goes to 0; with none, nothing happens.
				if(i + 1 < imageAdapter.listItems.size()){
					pager.setCurrentItem(i + 1, true);
				}else if(imageAdapter.listItems.size() > 0){
					pager.setCurrentItem(0);
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onDestroy() {
		if(timer != null){
			// Cancelling both stops further ticks; nulling timer tells a late lottery response to
			// skip its view updates.
			task.cancel();
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}
	
	class ImageAdapter extends PagerAdapter{

		public ArrayList<String> listItems;
		private ArrayList<View> listImages = new ArrayList<View>();
		public ImageAdapter(ArrayList<String> imageUrls) {
			this.listItems = imageUrls;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String url = listItems.get(position);
			View v = AndroidUtils.getViewByLayoutId(GoodsListActivity.this, R.layout.layout_image_cell_small);
			ImageView imageView = (ImageView)v.findViewById(R.id.ivImage);
			// A new cell is inflated for each page and added to the container; destroyItem removes
			// it again.
			container.addView(v);
			listImages.add(v);
			ImageLoader.getInstance().displayImage(url, imageView);
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
