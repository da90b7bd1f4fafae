/*
 * Shows a paged ranking list whose request endpoint and header labels depend on the public type
 * field, which must be set before the view is created. init wires the list and its load-more
 * listener, then makes the first request. loadData builds one Ajax object on its first call, and
 * on every call sets start and limit from the two mode flags and the current row count. reloadData
 * and refreshData set those flags before calling loadData, and the success callback reads the same
 * flags to decide whether to replace or append rows before the adapter redraws.
 */
package com.welrorio.www.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.RankBean;
import com.welrorio.www.bean.RankBean.RankType;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.BaseFragment;
import com.talvevio.custom.XListView;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class RankListFragment extends BaseFragment {
	ArrayList<RankBean> listItems = new ArrayList<RankBean>();
	XListView lvContent;
	ListItemAdapter adapter;

	private Ajax ajax;
	/**
	 * When true, the next request fetches again every row already loaded, from offset 0, and the
	 * response replaces the list.
	 */
	private boolean isAllRefresh = false;
	/**
	 * When true, the next request asks only for the first page and the response replaces the list;
	 * in loadData it wins over isAllRefresh.
	 */
	private boolean isClearAll = false;
	public RankType type = RankType.CUSTOMER;
	/**
	 * Top and bottom row padding in pixels, computed in init from 10dp and applied to every row by
	 * the adapter.
	 */
	private int padding = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_rank_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	/**
	 * Runs from onActivityCreated because every lookup below needs getView() to be non-null.
	 */
	void init() {
		lvContent = (XListView) getView().findViewById(R.id.lvContent);

		padding = AndroidUtils.dip2px(getActivity(), 10);

		adapter = new ListItemAdapter();
		lvContent.setAdapter(adapter);
		// Load more always requests the page after the rows already held; onRefresh has an empty
		// body.
		lvContent.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				isAllRefresh = false;
				isClearAll = false;
				loadData();
			}
		});

		TextView tvName = (TextView) getView().findViewById(R.id.tvName);
		TextView tvAverage = (TextView) getView().findViewById(R.id.tvAverage);
		TextView tvScore = (TextView) getView().findViewById(R.id.tvScore);
		// Only REGION changes the header text; other types keep the labels from the layout, but
		// all three get the same color and size.
		if (type.equals(RankType.REGION)) {
			tvAverage.setText(R.string.rank_score_average);
			tvName.setText(R.string.rank_region);
		}

		int color = getResources().getColor(R.color.text_color_gray_light);
		tvName.setTextColor(color);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvAverage.setTextColor(color);
		tvAverage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tvScore.setTextColor(color);
		tvScore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		loadData();
	}

	void loadData() {
		// The request object is built once, so the type at the first call fixes the endpoint; a
		// type other than the three checked makes loadData return without posting.
		if (ajax == null) {
			String api = "";
			if (type.equals(RankType.CUSTOMER)) {
				api = "data/getRankSalesList";
			} else if (type.equals(RankType.SUPERVISOR)) {
				api = "data/getRankSupervisorList";
			} else if (type.equals(RankType.REGION)) {
				api = "data/getRankRegionList";
			} else
				return;

			ajax = new Ajax(getActivity(), api) {

				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// Responses that arrive after the view is gone are dropped, because everything
					// below touches views.
					if (getView() == null || isDetached())
						return;

					if (isClearAll || isAllRefresh) {
						listItems.clear();
					}
					int len = jsonData.items.length();
					for (int i = 0; i < len; i++) {
						listItems.add(RankBean.getBean(jsonData.items.getJSONObject(i), type));
					}

					View layoutEmptyList = getView().findViewById(R.id.layoutEmptyList);
					if (layoutEmptyList != null) {
						layoutEmptyList.setVisibility(jsonData.totalCount > 0 ? View.GONE : View.VISIBLE);
					}

					adapter.notifyDataSetChanged();
					lvContent.stopLoadMore();
					// Load more stays enabled until the row count equals the server's totalCount;
					// for example, with totalCount 45 and 40 rows held it stays on.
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

			// Added only when the object is first built; later calls post the same object.
			if (type.equals(RankType.CUSTOMER)) {
				ajax.addParam("type", "all");
			}
		}

		// Example with 30 rows held: reload sends start 0 and limit Constant.LIMIT, refresh sends
		// start 0 and limit 30, load more sends start 30 and limit Constant.LIMIT.
		if (isClearAll) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + Constant.LIMIT);
		} else if (isAllRefresh) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + listItems.size());
		} else {
			ajax.addParam("start", "" + listItems.size());
			ajax.addParam("limit", "" + Constant.LIMIT);
		}

		// The progress indicator appears only for a reload or while the list is empty, not when
		// paging further.
		ajax.setEnableShowProgress(isClearAll || listItems.size() == 0);

		ajax.post();
	}

	public void reloadData() {
		isAllRefresh = false;
		isClearAll = true;
		loadData();
	}

	public void refreshData() {
		isAllRefresh = true;
		isClearAll = false;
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
			// Row views are recycled through convertView, so each call sets every text, the
			// background and the padding again.
			View vi = convertView;
			if (vi == null) {
				vi = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_score_rank, null);
			}

			TextView tvName = (TextView) vi.findViewById(R.id.tvName);
			TextView tvAverage = (TextView) vi.findViewById(R.id.tvAverage);
			TextView tvScore = (TextView) vi.findViewById(R.id.tvScore);

			RankBean bean = listItems.get(position);
			tvName.setText(bean.name);
			tvAverage.setText(bean.score);
			tvScore.setText(bean.value);

			// Highlights the row whose customerId matches the logged-in customer; a null
			// customerId gets the default background.
			if (bean.customerId != null && bean.customerId.equals(BaseApplication.customerBean.id)) {
				vi.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_color_gray_light));
			} else {
				vi.setBackgroundResource(R.drawable.bg_list_item_padding);
			}
			// Padding is set after the background because setting a background resource can
			// replace the view's padding.
			vi.setPadding(0, padding, 0, padding);

			return vi;
		}
	}
}
