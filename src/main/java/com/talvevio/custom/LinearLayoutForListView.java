package com.talvevio.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * A LinearLayout that shows every row of an adapter at once, for lists inside a ScrollView.
 */
public class LinearLayoutForListView extends LinearLayout {
	protected BaseAdapter adapter;
	protected View.OnClickListener onClickListener;

	public LinearLayoutForListView(Context context) {
		super(context);
	}

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Rebuilds the rows from the adapter; each row gets the click listener.
	 */
	public void fillLinearLayout() {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, null);
			if (onClickListener != null) {
				v.setOnClickListener(onClickListener);
			}
			addView(v);
		}
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		fillLinearLayout();
	}

	/**
	 * Set before setAdapter, as rows already built keep the listener they had.
	 */
	public void setOnclickLinstener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
}
