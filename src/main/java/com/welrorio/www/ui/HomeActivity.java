/*
 * Shows the app's home screen: a banner pager of notices fetched from the server, ten shortcut
 * cells that open other screens, and badges for cart items and unread messages. onCreate builds
 * the cells and header, starts the notice, cart and share-text requests, and starts a Timer whose
 * task posts a message to the main-thread handler every 7 seconds to advance the banner. The cart
 * badge is read from the shared BaseApplication.cartBean, both when the cart request succeeds and
 * again in each onResume, while the message badge is fetched again in each onStart. Pressing back
 * twice within 2 seconds exits the app.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.ShareResultCallback;

import com.welrorio.www.base.AppHelper;
import com.welrorio.www.bean.CartBean;
import com.welrorio.www.bean.NoticeBean;
import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.LinearLayoutForCircleIndicator;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ImageViewUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseFragmentActivity {

	/**
	 * Cell icons are looked up by name: "home_cell" plus the index for the normal state, with
	 * "_click" added for the pressed state.
	 */
	private static final String PREFIX = "home_cell";

	/**
	 * initHomeCell tests each cell index with indexOf on this string, so for indices 0 to 9 only
	 * cells 0 and 2 match and get their icon on the left; all other cells get it on top.
	 */
	private static final String LEFT_IMAGE_INDEX="0,2";


	/**
	 * Stays null until the notice request succeeds, so the handler must check it before moving the
	 * pager.
	 */
	ImageAdapter imageAdapter;

	private ViewPager pager;

	private LinearLayoutForCircleIndicator indicatorWrap;

	private SharedPreferences mPref;

	private TextView tvBadgeShoppingcart,tvTechSupport,tvBadgeMessage;

	private LinearLayout layoutHomeWrap;

	/**
	 * Filled in the same loop and order as the adapter's URL list, so a banner position is also
	 * the index of its notice here.
	 */
	private ArrayList<NoticeBean> noticeList=new ArrayList<NoticeBean>();
	Timer timer;
	// 定时操作
	TimerTask task;
	private static final int PERIOD=2000;

	// 定时轮播图片，需要在主线程里面修改 UI
	final Handler handler = new Handler() {

		// Runs on the main thread, so it can change the pager safely; what == 1 is the only
		// message it handles.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(imageAdapter!=null&&imageAdapter.listItems!=null)
				{
					int i=pager.getCurrentItem();
					// Moves forward with animation while a next page exists; on the last page it
					// jumps back to 0 without animation. With 3 banners the pages go 0, 1, 2, 0.
					if(i+1<imageAdapter.listItems.size())
						pager.setCurrentItem(i+1, true);
					else
					{
						if(imageAdapter.listItems.size()>0)
						{
							pager.setCurrentItem(0);
						}
					}
				}
				else
					return;
				break;

			}
			super.handleMessage(msg);
		}
	};

	private String sharecontent="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		mPref = getSharedPreferences("welrorio", MODE_PRIVATE);
		pager=(ViewPager)findViewById(R.id.pager);
		indicatorWrap=(LinearLayoutForCircleIndicator)findViewById(R.id.layoutIndicator);

		tvBadgeShoppingcart=(TextView)findViewById(R.id.tvBadgeShoppingcart);
		tvTechSupport=(TextView)findViewById(R.id.tvTechSupport);
		tvBadgeMessage=(TextView)findViewById(R.id.tvBadgeMessage);

		// Keeps the banner's height at 300/640 of the screen width, so a 640 px wide screen gets a
		// 300 px banner.
		AndroidUtils.keepViewRatioWithScreenWidth(this, findViewById(R.id.layoutBanner), (double)300/640);

		initHomeCell();
		BaseActivity.initActivityHeader(this, R.string.app_name, R.drawable.icon_home_share, R.drawable.icon_account);

		//消息推送弹出框设置
		String score=getIntent().getStringExtra("score");

		// The "score" extra, if present, is a JSON string from a push message. If it fails to
		// parse, the error is printed and no popup is set up.
		try {
			if(score!=null){
				AppHelper.initMessagePopInfo(this ,new JSONObject(score));
			}else{
				AppHelper.initMessagePopInfo(this ,null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AppHelper.doCheckAppUpdate(this);

		ShareSDK.initSDK(this);

		loadData();

		// 定义一个定时器
		timer = new Timer();
		// 定义一个 TimeTask,该任务主要是向主线程发送一个空消息
		task = new TimerTask() {
			// Runs on the Timer's own thread, so it only posts what == 1 to the handler instead of
			// touching the pager. It is scheduled with a 7000 ms first delay and a 7000 ms period.
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		//设置延迟和之间的间隔
		timer.schedule(task, 7000, 7000);

		loadShareContent();

		tvTechSupport.setOnClickListener(viewClickListener);

		AppHelper.initShareDefaultImage(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the cart badge whenever the screen returns, because other screens can change
		// the shared cart bean. While that bean is still null, the badge is left as it is.
		if(BaseApplication.cartBean!=null)
		{
			int count=BaseApplication.cartBean.getCartAllGoodsCount();
			if(count>0)
			{
				tvBadgeShoppingcart.setVisibility(View.VISIBLE);
				tvBadgeShoppingcart.setText(""+count);
			}
			else
			{
				tvBadgeShoppingcart.setVisibility(View.GONE);
				tvBadgeShoppingcart.setText("");
			}
		}
	}
	private void loadData()
	{
		new Ajax(this,"data/getNoticeList"){
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				ArrayList<String> listImages=new ArrayList<String>();
				// Each notice item adds its bean to noticeList and its image URL to the list given
				// to the adapter, so both lists keep the same order.
				int len=jsonData.items.length();
				for(int i=0;i<len;i++)
				{
					NoticeBean notice=NoticeBean.getBean(jsonData.items.getJSONObject(i));
					noticeList.add(notice);
					listImages.add(notice.image);
				}
				imageAdapter=new ImageAdapter(listImages);
				pager.setAdapter(imageAdapter);
				//设置图片指示器圈圈
				indicatorWrap.setPager(pager);
				// Builds one indicator dot per banner image after the pager has its adapter.
				indicatorWrap.buildIndicator(imageAdapter.getCount());
			}
		}.setEnableShowProgress(false).post();

		new Ajax(this,"data/getCartContent"){

			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				// The cart bean is stored for the whole app before the finishing check, so it is
				// kept even if this screen is closing. Only the badge update is skipped in that
				// case.
				BaseApplication.cartBean=CartBean.getBean(jsonData.addon);
				if(isFinishing()||tvBadgeShoppingcart==null)return;
				int count=BaseApplication.cartBean.getCartAllGoodsCount();
				if(count>0)
				{
					tvBadgeShoppingcart.setVisibility(View.VISIBLE);
					tvBadgeShoppingcart.setText(""+count);
				}
				else
				{
					tvBadgeShoppingcart.setVisibility(View.GONE);
					tvBadgeShoppingcart.setText("");
				}
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
			}
		}.post();
	}

	@Override
	protected void onStart() {
		super.onStart();
		initStatus();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initStatus()
	{
		new Ajax(this,"data/getMessageStatus"){
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				// A missing unread_message_count reads as 0 and hides the badge. Network errors
				// and the progress spinner are not shown for this background refresh.
				int msgCount=jsonData.addon.optInt("unread_message_count");
				if(msgCount>0)
				{
					tvBadgeMessage.setVisibility(View.VISIBLE);
					tvBadgeMessage.setText(""+msgCount);
				}
				else
				{
					tvBadgeMessage.setVisibility(View.GONE);
					tvBadgeMessage.setText("0");
				}
			}
		}.setEnableShowNetErrorInfo(false).setEnableShowProgress(false).post();
	}

	View.OnClickListener viewClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The click is routed by view id. Cells 0 to 9 each open one screen with the same
			// slide-in transition.
			switch (v.getId()) {
			case R.id.tvTechSupport:
				AndroidUtils.makeCall(HomeActivity.this, getString(R.string.tech_support_phone));
				break;
			case R.id.tvHomeCell0:
				Intent i = new Intent(HomeActivity.this, TrainActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.tvHomeCell1:
				i = new Intent(HomeActivity.this, NewsListActivity.class);
				// Only the news list is started for a result, with request code 527.
				// onActivityResult passes every result to the superclass.
				startActivityForResult(i, 527);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.tvHomeCell2:
				i = new Intent(HomeActivity.this, SolutionProductActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.tvHomeCell3:
				i = new Intent(HomeActivity.this, MessageListActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.tvHomeCell4:
				i = new Intent(HomeActivity.this, ExamActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.tvHomeCell5:
				i = new Intent(HomeActivity.this, TopicListActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.tvHomeCell6:
				i = new Intent(HomeActivity.this, GoodsListActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.tvHomeCell7:
				i = new Intent(HomeActivity.this, SurveyActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.tvHomeCell8:
				i = new Intent(HomeActivity.this, ClientListActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.tvHomeCell9:
				i = new Intent(HomeActivity.this, AccountManagerActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			default:
				break;
			}
		}
	};

	private void initHomeCell()
	{
		int srcNormal,srcClick;
		int viewId;
		// For i from 0 to 9, the drawable and view ids are resolved by name at runtime. A cell
		// whose view is missing, or is not a TextView, is skipped.
		for(int i=0;i<10;i++)
		{
			srcNormal=getResources().getIdentifier(PREFIX+i, "drawable", getPackageName());
			srcClick=getResources().getIdentifier(PREFIX+i+"_click", "drawable", getPackageName());
			viewId=getResources().getIdentifier("tvHomeCell"+i, "id", getPackageName());
			View v=findViewById(viewId);
			if(v!=null)
			{
				if(v instanceof TextView)
				{
					TextView tv=(TextView)v;
					if(LEFT_IMAGE_INDEX.indexOf(String.valueOf(i))>-1)
					{
						// Both states are combined into one drawable, so the icon shows the
						// "_click" image while the cell is pressed.
						tv.setCompoundDrawablesWithIntrinsicBounds(ImageViewUtils.makeStateDrawable(this, srcNormal, srcClick)
								,null,null,null);
						tv.setGravity(Gravity.CENTER_VERTICAL);
						tv.setCompoundDrawablePadding(AndroidUtils.dip2px(this, 10));
					}
					else
					{
						tv.setCompoundDrawablesWithIntrinsicBounds(null
								,ImageViewUtils.makeStateDrawable(this, srcNormal, srcClick)
								,null,null);
						tv.setGravity(Gravity.CENTER_HORIZONTAL);
					}

					tv.setOnClickListener(viewClickListener);
				}
			}
		}
		layoutHomeWrap=(LinearLayout)findViewById(R.id.layoutHomeCellWrap);
		int[] size=AndroidUtils.getScreenSize(this);
		//解决分辨率太大不能居中显示
		int maxHeight=AndroidUtils.dip2px(this, 400);
		RelativeLayout.LayoutParams wrapLayoutParam=(RelativeLayout.LayoutParams)layoutHomeWrap.getLayoutParams();
		// Takes the space left for the cell grid as screen height minus banner height minus 100dp,
		// with size[0] as width and size[1] as height, matching the banner ratio. For example,
		// 720x1600 at density 2 gives 1600 - 338 - 200 = 1062 px against a maximum of 800 px.
		int h=size[1]-Math.round(size[0]*300/640f)-AndroidUtils.dip2px(this, 100);
		if(h>maxHeight)
		{
			// Adds the excess as a bottom margin, 262 px in the example above, so the grid sits
			// higher instead of stretching on tall screens.
			wrapLayoutParam.setMargins(0, 0, 0, h-maxHeight);
		}

	}

	@Override
	public void leftHeaderIconClick() {
		doShare();
	}

	private void loadShareContent()
	{
		new Ajax(this,"data/getHomeShareContent")
		{
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				// Until this request succeeds, sharecontent stays empty, and doShare shares
				// whatever value it holds at that moment.
				sharecontent=jsonData.addon.optString("home_sharecontent");
			}
		}.post();
	}

	private void doShare()
	{
		AppHelper.showShare(this, sharecontent,getString(R.string.app_name),null,null,new ShareResultCallback() {
			@Override
			public void onSuccess() {
				Toast.makeText(getApplicationContext(), R.string.share_completed, Toast.LENGTH_SHORT).show();				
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

	@Override
	public void rightHeaderIconClick() {
		Intent i=new Intent(this, AccountManagerActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}


	/**
	 * Pages the banner images. Each page is inflated when the pager requests it and removed from
	 * the container when the pager drops it.
	 */
	class ImageAdapter extends PagerAdapter
	{
		private ArrayList<View> listImages;

		public ArrayList<String> listItems;

		public ImageAdapter(ArrayList<String> imageUrls)
		{
			this.listImages=new ArrayList<View>();
			listItems=imageUrls;
		}
		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated wrapper view itself as the page key, so
			// identity comparison is enough here.
			return view==object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View wrap=AndroidUtils.getViewByLayoutId(HomeActivity.this, R.layout.layout_image_cell_normal);
			container.addView(wrap);
			ImageView imageView=(ImageView)wrap.findViewById(R.id.ivImage);
			listImages.add(imageView);
			ImageLoader.getInstance().displayImage(listItems.get(position), imageView);
			// The tag keeps the page position so the shared click logic can find the matching
			// notice in noticeList.
			imageView.setTag(position);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getTag()!=null)
					{
						int pos=((Integer)v.getTag()).intValue();
						// The range check skips taps when noticeList and the page positions do not
						// line up.
						if(pos>=0&&pos<noticeList.size())
						{
							NoticeBean notice=noticeList.get(pos);
							// Target type 0 means no action. Type 4 opens a topic by id, and any
							// other type opens the web content screen with both the id and the
							// type.
							if(notice.targetType==0)return;
							Intent i;
							if(notice.targetType==4)
							{
								i=new Intent(HomeActivity.this, TopicDetailActivity.class);
								i.putExtra("topic_id", ""+notice.targetId);
								startActivity(i);
								overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
							}
							else
							{
								i=new Intent(HomeActivity.this, ContentWebViewActivity.class);
								i.putExtra("id", ""+notice.targetId);
								i.putExtra("type",notice.targetType);
								startActivity(i);
								overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
							}
						}
					}
				}
			});
			return wrap;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the wrapper returned by instantiateItem, so pages the pager drops are not
			// left in the container.
			container.removeView((View)object);
		}

	}

	/**
	 * Records when the last back press showed the exit prompt; it starts at 0, so the first press
	 * always shows the prompt.
	 */
	protected long lastPressedTime;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed, so the system never runs its own back handling here.
		// Only other keys go to the superclass.
		boolean retVal = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				// A second back press within 2000 ms of the last prompt finishes the screen and
				// exits the app. Otherwise the prompt is shown again and the timer restarts.
				if (event.getDownTime() - lastPressedTime < 2000) {
					finish();
					overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
					BaseApplication.app.exitApp();
				} else {
					Toast.makeText(getApplicationContext(), R.string.press_twice_exit,	Toast.LENGTH_SHORT).show();
					lastPressedTime = event.getEventTime();
				}
			default:
				break;
			}
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops the banner task posting to this screen's handler after it is
		// gone. stopSDK pairs with the initSDK call in onCreate.
		timer.cancel();
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
