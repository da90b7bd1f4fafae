package com.talvevio.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrito.www.R;
import com.talvevio.utils.AndroidUtils;

/**
 * ListView with a load-more footer. Loading more starts when the list is scrolled to its end or
 * the footer is tapped, and not again until stopLoadMore; the footer shows only while more can be
 * loaded (setPullLoadEnable). There is no pull-down refresh, so onRefresh is never called.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private LinearLayout footerView;
	private View footerContent;
	private boolean enablePullLoad = false;
	private boolean loading = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int padding = AndroidUtils.dip2px(context, 10);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER);
		content.setPadding(padding, padding, padding, padding);
		ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		content.addView(pb);
		TextView tv = new TextView(context);
		tv.setText(R.string.data_loading);
		tv.setPadding(padding, 0, 0, 0);
		content.addView(tv);
		content.setVisibility(View.GONE);
		footerContent = content;

		// The footer row stays in the list; only its content is shown or hidden.
		footerView = new LinearLayout(context);
		footerView.addView(content, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (enablePullLoad && !loading) {
					startLoadMore();
				}
			}
		});

		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && enablePullLoad && !loading
						&& getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A footer must be added before the adapter is set on older platforms
		if (getFooterViewsCount() == 0) {
			addFooterView(footerView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopLoadMore() {
		loading = false;
	}

	private void startLoadMore() {
		loading = true;
		if (listener != null) {
			listener.onLoadMore();
		}
	}
}
