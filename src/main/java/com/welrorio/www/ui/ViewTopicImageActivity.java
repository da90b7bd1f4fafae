/*
 * Pages through images given as a list of URLs or local file paths in the "images" extra, starting
 * at "index" and showing a 1-based "n/total" counter. A confirmed delete removes the file in the
 * background, drops it from the adapter's list, and returns the remaining list with result code 1.
 * Deleting the only image ends the screen at once. Back returns the list only if something was
 * deleted.
 */
package com.welrorio.www.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.custom.HackyViewPager;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.FileUtils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class ViewTopicImageActivity extends BaseActivity{
	
	   private HackyViewPager pager;
	   SamplePagerAdapter adapter;
	   /**
	    * Set by any confirmed delete; leftHeaderIconClick checks it to decide whether to return
	    * the list.
	    */
	   private boolean isChange = false;
	   private TextView tvIndex;
	   private ImageView ivBack;
	   private Button btnDelete;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_topic_image);
		pager = (HackyViewPager) findViewById(R.id.pager);
		tvIndex = (TextView) findViewById(R.id.tvIndex);
		ivBack = (ImageView) findViewById(R.id.ivBack);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		adapter = new SamplePagerAdapter(ViewTopicImageActivity.this, getIntent().getStringArrayListExtra("images"));
		pager.setAdapter(adapter);
		// Keeps two pages on each side of the current one built.
		pager.setOffscreenPageLimit(2);
		int index = getIntent().getIntExtra("index", 0);
		// The counter is 1-based, e.g. index 0 of three images shows "1/3".
		tvIndex.setText((index + 1) +"/" + adapter.getCount() );
		
		pager.setCurrentItem(index);
		pager.setOnPageChangeListener(viewPageChangeListener);
		ivBack.setOnClickListener(viewClickListener);
		// Only the presence of the extra matters, not its value.
		if (getIntent().hasExtra("onlyView"))
			btnDelete.setVisibility(View.GONE);
		else
			btnDelete.setOnClickListener(viewClickListener);
	}
	
	ViewPager.OnPageChangeListener viewPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		@Override
		public void onPageSelected(int index) {
			tvIndex.setText(index + 1 +"/" + adapter.getCount());
		}
	};
	
	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ivBack:
				leftHeaderIconClick();
				break;
			case R.id.btnDelete:
				new CustomDialog.Builder(ViewTopicImageActivity.this)
				.setTitle(R.string.prompt)
				.setMessage(R.string.delete_image_msg)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						isChange = true;
						// Count and index are read before removal, because the code below works
						// from the old count.
						int count = adapter.getCount();
						int index = pager.getCurrentItem();
			    		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			    			@Override
			    			protected String doInBackground(String... params) {
			    				FileUtils.deleteFiles(ViewTopicImageActivity.this.getApplicationContext(), new String[]{params[0]});
			    				return null;
			    			}
			    		};
			    		// The path is read before the remove on the next line, otherwise the
			    		// neighbouring entry would be deleted.
			    		task.execute(adapter.imageUrls.get(index));
						adapter.imageUrls.remove(index);
						// A count of one means the list is now empty, so the empty list is
						// returned and the screen closes.
						if (count == 1){
							Intent i = new Intent();
							i.putExtra("images",  adapter.imageUrls);
							setResult(1, i);
							finishNow();
							overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
						} else {
							// getItemPosition returns POSITION_NONE, so every page is rebuilt from
							// the shortened list.
							adapter.notifyDataSetChanged();
							//当删除最后一张图的时候自动切到倒数第一
							if (index == count - 1)
								pager.setCurrentItem(index - 1);
							// For example, with three images, deleting index 2 moves the pager to
							// index 1 and shows "2/2". Deleting index 0 keeps position 0, which
							// now shows the former second image, as "1/2".
							tvIndex.setText( (index == count - 1 ? index : index + 1) +"/" + (count - 1) );
						}
					}
				})
				.create().show();
				break;
			default:
				break;
			}
		}
	};	
	
	
	@Override
	public void leftHeaderIconClick() {
		if (isChange){
			Intent i = new Intent();
			i.putExtra("images",  adapter.imageUrls);
			setResult(1, i);
		}
		finishNow();
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
	}

	/**
	 * The activity removes entries from imageUrls directly, and this adapter reads the same list.
	 */
	static class SamplePagerAdapter extends PagerAdapter {
		public Context context;

		public ArrayList<String> imageUrls;
		public SamplePagerAdapter(Context context, ArrayList<String> imageUrls) {
			this.context = context;
			this.imageUrls = imageUrls;
		}
		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = AndroidUtils.getViewByLayoutId(context, R.layout.layout_gallary_cell);
			
			PhotoView photoView = (PhotoView) view.findViewById(R.id.ivImage);
			photoView.setTag(view);
			String url = imageUrls.get(position);
			// URLs load asynchronously through ImageLoader. Anything else is decoded as a file
			// path on the UI thread, and a null bitmap from an unreadable file leaves the page
			// blank.
			if (url.startsWith("http://") || url.startsWith("https://")){
				ImageLoader.getInstance().displayImage(url, photoView);
			} else {
				photoView.setImageBitmap(BitmapFactory.decodeFile(url));
			}
			// The inflated page is also the key object, which isViewFromObject matches by
			// identity.
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object){
			 return POSITION_NONE;
		}

	}
}
