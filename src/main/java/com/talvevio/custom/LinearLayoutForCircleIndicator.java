/*
 * A horizontal, centred row of dot images used as a page indicator. buildIndicator adds the dots
 * with the first one selected, and select repaints them for a position. setPager routes the
 * pager's page selection into select. The two dot drawables can be overridden through XML
 * attributes.
 */
package com.talvevio.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrito.www.R;
import com.talvevio.utils.AndroidUtils;

public class LinearLayoutForCircleIndicator extends LinearLayout {
    /**
     * These defaults are replaced when the view is inflated from XML with indicatorUnselected or
     * indicatorSelected set.
     */
    private int bgNoraml = R.drawable.bg_indicator_normal;
    private int bgSelected = R.drawable.bg_indicator_select;
    private Context context;
    private ViewPager pager;

    private static final String LOG_TAG = "LinearLayoutForCircleIndicator";

    public LinearLayoutForCircleIndicator(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        this.context = context;
    }

    public LinearLayoutForCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);

        // The TypedArray is recycled in the finally block so it is released even if a lookup
        // throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.LinearLayoutForCircleIndicator, 0, 0);
        try {
            bgNoraml = typedArray.getResourceId(
                    R.styleable.LinearLayoutForCircleIndicator_indicatorUnselected,
                    R.drawable.bg_indicator_normal);
            bgSelected = typedArray
                    .getResourceId(
                            R.styleable.LinearLayoutForCircleIndicator_indicatorSelected,
                            R.drawable.bg_indicator_select);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * A count of 0 or 1 adds nothing, since a single page needs no indicator. Dots are appended
     * without clearing, so a second call adds a second set. Each dot gets 5dp on both sides,
     * leaving 10dp between neighbours.
     */
    public void buildIndicator(int count) {
        if (count > 1) {
            int margin = AndroidUtils.dip2px(context, 5.0F);
            for (int i = 0; i < count; i++) {
                ImageView ivIndicator = new ImageView(context);
                LayoutParams params = new LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(margin, 0, margin, 0);
                ivIndicator.setLayoutParams(params);
                ivIndicator.setImageResource(bgNoraml);
                addView(ivIndicator);
            }

            if (getChildCount() > 0) {
                ImageView ivFirst = (ImageView) getChildAt(0);
                ivFirst.setImageResource(bgSelected);
            }
        }
    }

    /**
     * Every dot is reset to the normal image first, then only pos is marked. An out-of-range pos,
     * such as 4 with 4 dots, leaves every dot unselected. The cast assumes all children are
     * ImageViews.
     */
    public void select(int pos) {
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            ImageView view = (ImageView) getChildAt(i);
            view.setImageResource(bgNoraml);
        }

        if (pos < getChildCount() && pos >= 0) {
            ImageView view = (ImageView) getChildAt(pos);
            view.setImageResource(bgSelected);
        }
    }

    public ViewPager getPager() {
        return pager;
    }

    /**
     * setOnPageChangeListener replaces any listener set the same way earlier on this pager, and
     * scroll callbacks are ignored. No dots are built here, so buildIndicator must also be called
     * with the page count.
     */
    public void setPager(ViewPager pager) {
        this.pager = pager;
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                select(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
