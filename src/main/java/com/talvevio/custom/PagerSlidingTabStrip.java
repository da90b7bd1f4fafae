/*
 * Builds one TextView tab per page of the ViewPager's adapter inside a horizontal LinearLayout,
 * and takes over the pager's page-change listener. When a page is selected, select() recolours the
 * tabs, scrolls the strip to centre the current tab and redraws. onDraw then paints the underline
 * beneath that tab, and every callback is forwarded to the delegate listener.
 */
package com.talvevio.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrito.www.R;
import com.talvevio.utils.AndroidUtils;

/**
 * A scrollable row of tabs, one per page, titled by the adapter's getPageTitle. Tapping a tab
 * shows its page; the current tab is coloured and underlined. Page changes are passed on to the
 * listener given with setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private static final int TEXT_COLOR = 0xFF666666;

	private LinearLayout tabsContainer;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	private int currentPosition = 0;
	private int selectedColor;
	private int indicatorHeight;
	private Paint indicatorPaint = new Paint();

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Makes the tab row at least as wide as the strip, so with few tabs their weights spread
		// them across it.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		selectedColor = context.getResources().getColor(R.color.header_bg);
		// Underline thickness of 3dp, drawn in the same colour as the selected tab's text.
		indicatorHeight = AndroidUtils.dip2px(context, 3);
		indicatorPaint.setColor(selectedColor);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// This replaces any listener already on the pager, so other code must register through
		// setOnPageChangeListener to keep getting page events.
		pager.setOnPageChangeListener(pageListener);
		tabsContainer.removeAllViews();
		// The pager must have its adapter set before this call, since its count and titles are
		// read here once; the tabs are not rebuilt if the adapter changes later.
		PagerAdapter adapter = pager.getAdapter();
		int padding = AndroidUtils.dip2px(getContext(), 12);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			// Weight 1 shares any spare width equally among the tabs; when they are wider than the
			// strip, the strip scrolls instead.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		}
		select(pager.getCurrentItem());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	private void select(int position) {
		currentPosition = position;
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextColor(i == position ? selectedColor : TEXT_COLOR);
		}
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// Centres the tab: with a 400px strip and a 100px tab at left 600, it scrolls to 450,
			// placing the tab at 150 to 250 on screen.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab != null) {
			int height = getHeight();
			canvas.drawRect(tab.getLeft(), height - indicatorHeight, tab.getRight(), height, indicatorPaint);
		}
	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			select(position);
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}
	};
}
