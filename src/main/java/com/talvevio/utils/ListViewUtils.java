package com.talvevio.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class ListViewUtils {

	/**
	 * pos is an adapter position not counting headers; with 1 header and first visible position 8,
	 * firstPosition is 7 and pos 10 maps to child 3. Returns null for rows not currently laid out.
	 */
	public static View getViewAtPosition(ListView lv, int pos) {
		final int firstPosition = lv.getFirstVisiblePosition() - lv.getHeaderViewsCount(); // This is the same as child #0
		final int wantedChild = pos - firstPosition;
		// Say, first visible position is 8, you want position 10, wantedChild = 2
		if (wantedChild < 0 || wantedChild >= lv.getChildCount()) {
		Log.w("Vgo_listview", "Unable to get view for desired position, because it's not being displayed on screen.");
		return null;
		}
		// Could also check if wantedPosition is between listView.getFirstVisiblePosition() and lv.getLastVisiblePosition() instead.
		return lv.getChildAt(wantedChild);
	}
	
	/**
	 * Labels the pull-to-refresh header with the current date and time in abbreviated form.
	 */
	public static void setLastUpdateTime(Context mContext,PullToRefreshBase<?> view) {
		// 显示最后更新的时间
		String label = DateUtils.formatDateTime(mContext,
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		view.getLoadingLayoutProxy().setLastUpdatedLabel(label);

	}
}
