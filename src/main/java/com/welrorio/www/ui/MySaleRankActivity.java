/*
 * Shows the user's own sales ranking as a paged list. loadData builds its request once, fixes
 * type=mine, and on each call sets start and limit from two flags: isClearAll asks for the first
 * page again, isAllRefresh re-fetches the rows already loaded, and with neither it asks for the
 * next page. The success handler clears the list when either flag is set, appends the rows, and
 * allows pull-up loading until the list holds totalCount rows.
 */
package com.welrorio.www.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.RankBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.XListView;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class MySaleRankActivity extends BaseActivity {

	XListView lvContent;
	ListItemAdapter adapter;
	ArrayList<RankBean> listItems = new ArrayList<RankBean>();
	private Ajax ajax;

	private boolean isAllRefresh = false;
	private boolean isClearAll = false;
	/**
	 * Passed to RankBean.getBean for each parsed row.
	 */
	public RankBean.RankType type = RankBean.RankType.CUSTOMER;
	/**
	 * Vertical row padding in pixels, worked out from 10 dp in init.
	 */
	private int padding = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_sale_rank);
		init();
		initActivityHeader(this, R.string.rank_my_sale, R.drawable.icon_back, 0);
	}

	void init() {
		lvContent = (XListView) findViewById(R.id.lvContent);
		padding = AndroidUtils.dip2px(this, 10.0f);
		adapter = new ListItemAdapter();
		lvContent.setAdapter(adapter);
		lvContent.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// A pull-up always asks for the next page and keeps the rows already loaded.
				isAllRefresh = false;
				isClearAll = false;
				loadData();
			}
		});

		TextView tvName = (TextView) findViewById(R.id.tvName);
		TextView tvAverage = (TextView) findViewById(R.id.tvAverage);
		TextView tvScore = (TextView) findViewById(R.id.tvScore);
		int colorGrayLight = getResources().getColor(R.color.text_color_gray_light);

		tvName.setTextColor(colorGrayLight);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
		tvAverage.setTextColor(colorGrayLight);
		tvAverage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
		tvScore.setTextColor(colorGrayLight);
		tvScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
		loadData();

	}

	void loadData() {
		// The request is built on the first call only, so later calls just replace start and
		// limit.
		if (ajax == null) {
			ajax = new Ajax(this, "data/getRankSalesList") {

				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					if (isFinishing() || lvContent == null)
						return;
					if (isClearAll || isAllRefresh)
						listItems.clear();
					int len = jsonData.items.length();

					for (int i = 0; i < len; i++) {
						listItems.add(RankBean.getBean(jsonData.items.getJSONObject(i), type));
					}
					View layoutEmptyList = findViewById(R.id.layoutEmptyList);
					if (layoutEmptyList != null)
						layoutEmptyList.setVisibility(jsonData.totalCount > 0 ? View.GONE : View.VISIBLE);
					adapter.notifyDataSetChanged();
					lvContent.stopLoadMore();
					// Pull-up is disabled once all rows are in, for example 40 loaded of a total
					// of 40.
					if (listItems.size() == jsonData.totalCount)
						lvContent.setPullLoadEnable(false);
					else
						lvContent.setPullLoadEnable(true);
				}

				@Override
				public void onFailure(JsonData jsonData) throws JSONException {

				}

				public void onCommonFailure() {
					lvContent.stopLoadMore();
				}
			};
			ajax.addParam("type", "mine");
		}
		// isClearAll is tested first, so refreshData, which sets both flags, also asks for start 0
		// and Constant.LIMIT rows.
		if (isClearAll) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + Constant.LIMIT);
		} else if (isAllRefresh) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + listItems.size());
		} else {
			// Next page: with 40 rows loaded this asks for start 40 and Constant.LIMIT rows.
			ajax.addParam("start", "" + listItems.size());
			ajax.addParam("limit", "" + Constant.LIMIT);
		}
		// The progress indicator appears only for a full reload or when the list is still empty.
		ajax.setEnableShowProgress(isClearAll || listItems.size() == 0);
		ajax.post();
	}

	/**
	 * 重新载入数据
	 */
	public void reloadData() {
		isAllRefresh = false;
		isClearAll = true;
		loadData();
	}

	/**
	 * 重新刷新数据
	 */
	public void refreshData() {
		isAllRefresh = true;
		isClearAll = true;
		loadData();
	}

	class ListItemAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (vi == null)
				vi = LayoutInflater.from(MySaleRankActivity.this).inflate(R.layout.list_item_score_rank, null);
			TextView tvName = (TextView) vi.findViewById(R.id.tvName);
			TextView tvAverage = (TextView) vi.findViewById(R.id.tvAverage);
			TextView tvScore = (TextView) vi.findViewById(R.id.tvScore);

			RankBean bean = listItems.get(position);
			tvName.setText(bean.name);
			tvAverage.setText(bean.score);
			tvScore.setText(bean.value);
			vi.setBackgroundResource(R.drawable.bg_list_item_padding);
			// Padding is set after the background, since setting a background resource can replace
			// the row's padding.
			vi.setPadding(0, padding, 0, padding);
			return vi;
		}
	}
}
