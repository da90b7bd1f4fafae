/*
 * A linear layout that builds one child view per adapter row instead of recycling views. Each row
 * is tagged with its position, and each row's radio image is tagged "1" when checked and "0"
 * otherwise. selectRow writes these tags and getRow reads them back. RegionAdaper binds
 * DistrictBean titles and draws its index row as checked.
 */
package com.talvevio.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.www.R;
import com.talvevio.bean.AreaBean;

import java.util.ArrayList;

public class LinearLayoutForListViewAboutRegion extends
        LinearLayoutForListView {
    public LinearLayoutForListViewAboutRegion(Context context) {
        super(context);
    }

    public LinearLayoutForListViewAboutRegion(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * All rows are rebuilt from scratch, because a null convertView makes the adapter inflate a
     * fresh view each time. Each row's Integer tag is its position, which the region dialog's
     * click listeners read back as the chosen row.
     */
    @Override
    public void fillLinearLayout() {
        removeAllViews();

        int count = adapter.getCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = adapter.getView(i, null, null);
            if (onClickListener != null) {
                v.setOnClickListener(onClickListener);
            }
            addView(v, i);
            v.setTag(i);
        }
    }

    /**
     * This walks the adapter count and assumes one child per adapter row, which holds once
     * fillLinearLayout has run for the current adapter. A pos outside the range unchecks every
     * row.
     */
    public void selectRow(int pos) {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            ImageView ivFlg = (ImageView) view.findViewById(R.id.ivFlg);
            if (i != pos) {
                ivFlg.setImageResource(R.drawable.radio_unchecked);
                ivFlg.setTag("0");
            } else {
                ivFlg.setImageResource(R.drawable.radio_checked);
                ivFlg.setTag("1");
            }
        }
    }

    /**
     * Returns the first row whose radio tag is "1", or -1 when none is. Every row needs a tag,
     * which getView and selectRow set in both branches.
     */
    public int getRow() {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            ImageView ivFlg = (ImageView) view.findViewById(R.id.ivFlg);
            String flag = (String) ivFlg.getTag();
            if (flag.equals("1")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * index is the row drawn as checked when views are built, and it defaults to 0, so a new
     * adapter shows its first row checked. listItems is public because the region dialog reads
     * entries directly, and each constructor replaces it with the caller's list.
     */
    public static class RegionAdaper extends BaseAdapter {
        Context context;
        int index = 0;

        public ArrayList<AreaBean.DistrictBean> listItems = new ArrayList<AreaBean.DistrictBean>();

        public RegionAdaper(Context context, ArrayList<AreaBean.DistrictBean> listItems) {
            super();
            this.context = context;
            this.listItems = listItems;
        }

        public RegionAdaper(Context context, ArrayList<AreaBean.DistrictBean> listItems,
                            int index) {
            super();
            this.context = context;
            this.listItems = listItems;
            this.index = index;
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
            // The position doubles as the item id, so ids are not stable if the list changes.
            return position;
        }

        @SuppressWarnings({"unused", "deprecation"})
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A given convertView is reused and otherwise a fresh row is inflated. Non-checked
            // rows only get the "0" tag, and their image is left as the layout provides it.
            View vi = convertView;
            if (vi == null)
                vi = LayoutInflater.from(context).inflate(
                        R.layout.list_item_region, null);
            final AreaBean.DistrictBean district = listItems.get(position);
            ImageView ivFlg = (ImageView) vi.findViewById(R.id.ivFlg);
            TextView tvTitle = (TextView) vi.findViewById(R.id.tvTitle);

            if (position == index) {
                ivFlg.setImageResource(R.drawable.radio_checked);
                ivFlg.setTag("1");
            } else {
                ivFlg.setTag("0");
            }

            tvTitle.setText(district.title);

            return vi;
        }

    }

}
