/*
 * Counts and fetches rows straight from the listItems list, which subclasses render.
 */
package com.talvevio.helper;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter over listItems; subclasses supply getView.
 */
public abstract class ListItemAdapterHelper<T> extends BaseAdapter {
	public ArrayList<T> listItems;

	public ListItemAdapterHelper(ArrayList<T> listItems) {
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
		// The id is the position itself, so ids shift when items are inserted or removed.
		return position;
	}
}
