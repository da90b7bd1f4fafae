/*
 * Shows the signed-in user's orders as a pull-to-refresh list that loads pages from
 * "data/getOrderList". Pull-up, pull-down, a result from the order detail screen and a successful
 * cancellation all route through loadData. loadData reads the flags isClearAll and isAllRefresh to
 * choose which rows to request, and the success callback reads the same flags to decide whether to
 * replace or extend the adapter's list. Each row lists the order's goods and, for orders with
 * status 1, a cancel button that asks for confirmation, calls "data/cancelOrder" and then reloads
 * the rows already shown.
 */
package com.welrorio.www.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welrorio.www.base.AppHelper;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.OrderBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.ListViewUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActiivty extends BaseFragmentActivity {

	private PullToRefreshListView lvContent;
	private View mFooterView;

	private Ajax ajax;

	private ListItemAdapter adapter = new ListItemAdapter(
			new ArrayList<OrderBean>());

	/**
	 * When set, the next request reloads every row currently shown instead of appending. It stays
	 * set until a pull-up clears it.
	 */
	private boolean isAllRefresh = false;
	/**
	 * Set by pull-down so the next response replaces the list with the first page. It is checked
	 * before isAllRefresh in both loadData and onSuccess.
	 */
	private boolean isClearAll = false;
	/**
	 * Server-reported total from the latest response, compared with the loaded row count to tell
	 * whether more pages exist.
	 */
	private int totalCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_order_list);

		BaseActivity.initActivityHeader(this, R.string.order_list_title, R.drawable.icon_back,
				0);

		lvContent = (PullToRefreshListView) findViewById(R.id.lvContent);
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(this.listItemClickListener);

		// The first request is sent while the list is still empty, so it asks for start 0 and
		// limit Constant.LIMIT, and it shows the refresh indicator.
		loadData();
		initListView(this);

		AppHelper.initMessagePopInfo(this, null);
	}

	void initListView(final Activity activity) {
		mFooterView = AndroidUtils.getViewByLayoutId(
				OrderListActiivty.this,
				R.layout.layout_load_complete);

		lvContent.setMode(PullToRefreshBase.Mode.BOTH);

			// empty view
			View emptyView = AndroidUtils.getViewByLayoutId(
					activity,
					R.layout.layout_empty_list);
			// The empty view must be attached to the layout before setEmptyView, or it is never
			// drawn; it is placed in the list's own parent.
			ViewGroup parent = (ViewGroup) lvContent.getParent();
			parent.addView(emptyView);
			lvContent.setEmptyView(emptyView);

		lvContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isClearAll = true;
				ListViewUtils.setLastUpdateTime(
						getApplicationContext(), lvContent);
				loadData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isClearAll = false;
				isAllRefresh = false;
				loadData();
			}
		});
	}

	private void loadData() {
		// The request object is built once and reused; later calls only set new paging parameters
		// before posting.
		if (null == ajax) {
			ajax = new Ajax(this, "data/getOrderList") {
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					if (!isFinishing() && lvContent != null) {

						// Replacing rather than appending keeps the list from holding duplicate
						// orders after a reload from start 0.
						if (isClearAll || isAllRefresh) {
							adapter.listItems.clear();
						}

						int len = jsonData.items.length();
						for (int i = 0; i < len; i++) {
							OrderBean bean = OrderBean.getBean(
									jsonData.items.getJSONObject(i));
							adapter.listItems.add(bean);
						}
						adapter.notifyDataSetChanged();
						lvContent.onRefreshComplete();

						totalCount = jsonData.totalCount;

						// Example: with 20 rows loaded and totalCount 45, the else branch keeps
						// pull-up enabled; once 45 of 45 are loaded, only pull-down remains and
						// the "load complete" footer is shown.
						if (adapter.listItems.size() >= totalCount) {
							if (mFooterView != null) {
								// Removing before adding keeps at most one copy of the footer, and
								// false makes it unselectable.
								lvContent.getRefreshableView()
										.removeFooterView(mFooterView);
								lvContent.getRefreshableView()
										.addFooterView(mFooterView, null, false);
							}
							lvContent.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						} else {
							lvContent.getRefreshableView()
									.removeFooterView(mFooterView);
							lvContent.setMode(PullToRefreshBase.Mode.BOTH);
						}

						View emptyView = lvContent
								.getRefreshableView().getEmptyView();
						// Once any response arrives, the empty view switches to its second child,
						// so the first child only shows before the first load.
						if (emptyView instanceof ViewSwitcher) {
							((ViewSwitcher) emptyView).setDisplayedChild(1);
						}
					}
				}

				// On failure only the refresh indicator stops; the list and the flags stay as they
				// were.
				public void onCommonFailure() {
					lvContent.onRefreshComplete();
				}
			};

		}

		// Example: with 30 rows shown, pull-down requests start 0 and limit LIMIT, a reload after
		// cancelling requests start 0 and limit 30, and pull-up requests start 30 and limit LIMIT.
		if (isClearAll) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + Constant.LIMIT);
		} else if (isAllRefresh) {
			ajax.addParam("start", "0");
			ajax.addParam("limit", "" + adapter.listItems.size());
		} else {
			ajax.addParam("start", "" + adapter.listItems.size());
			ajax.addParam("limit", "" + Constant.LIMIT);
		}

		ajax.setEnableShowProgress(false);
		// The indicator is shown programmatically only for a full reset or the first load; pulls
		// already show their own.
		if (isClearAll || adapter.listItems.size() == 0) {
			lvContent.setRefreshing(false);
		}

		ajax.post();
	}

	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int pos,
				long id) {
			// position 0 is not an order row
			if (pos > 0) {
				// The click position is one ahead of the order index, so pos 3 opens
				// listItems.get(2).
				OrderBean bean = adapter.listItems.get(pos - 1);
				Intent i = new Intent(OrderListActiivty.this,
						OrderDetailActivity.class);
				// The detail screen receives the order's raw data. A result code of 1 from it
				// triggers onActivityResult's reload.
				i.putExtra("order", bean.originData);
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_ORDER_DETAIL);
				overridePendingTransition(R.anim.slide_in_right,
						android.R.anim.fade_out);
			}
		}
	};

	@Override
	public void finishNow() {
		/*
		 * 判断是否从订单成功Activity进来
		 */
		if (getIntent().hasExtra("from_order_success")) {
			// When opened from the order-success screen, back leads to HomeActivity instead.
			// CLEAR_TOP removes any activities above an existing HomeActivity in the task.
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					android.R.anim.fade_out);
		} else {
			super.finishNow();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads exactly the rows already shown, so the changed order's new state appears without
		// losing the scroll depth.
		if (requestCode == Constant.REQUEST_CODE_FOR_ORDER_DETAIL && resultCode == 1) {
			isAllRefresh = true;
			isClearAll = false;
			loadData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class ListItemAdapter extends BaseAdapter {

		public ArrayList<OrderBean> listItems;

		public ListItemAdapter(ArrayList<OrderBean> listItems) {
			this.listItems = listItems;
		}

		public int getCount() {
			return listItems.size();
		}

		public Object getItem(int position) {
			return listItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// Recycled rows are reused, so every field below must be reset on each call.
			if (convertView == null)
				vi = LayoutInflater.from(OrderListActiivty.this).inflate(
						R.layout.list_item_order, null);
			TextView tvId = (TextView) vi.findViewById(R.id.tvId);
			TextView tvStatus = (TextView) vi.findViewById(R.id.tvStatus);
			TextView tvTime = (TextView) vi.findViewById(R.id.tvTime);
			TextView tvTotal = (TextView) vi.findViewById(R.id.tvTotal);
			Button btnCancel = (Button) vi.findViewById(R.id.btnCancel);
			TableLayout layoutGoods = (TableLayout) vi
					.findViewById(R.id.layoutGoods);

			OrderBean order = listItems.get(position);
			tvId.setText(getString(R.string.order_id_label, order.id));
			tvStatus.setText(getString(R.string.order_status_label,
					order.getStatus(OrderListActiivty.this)));
			tvTime.setText(order.timeCreate);
			tvTotal.setText(getString(R.string.common_score) + ":  " + order.score);

			// Only orders with status 1 can be cancelled. The tag carries the order to the shared
			// click listener, and INVISIBLE keeps the row layout from shifting.
			if (order.status == 1) {
				btnCancel.setTag(order);
				btnCancel.setOnClickListener(viewClickListener);
				btnCancel.setVisibility(View.VISIBLE);
			} else {
				btnCancel.setVisibility(View.INVISIBLE);
			}

			// Recycled rows still hold the previous order's goods, so they are cleared before
			// rebuilding.
			layoutGoods.removeAllViews();
			for (OrderBean.Goods goods : order.listGoods) {
				TableRow row = (TableRow) AndroidUtils.getViewByLayoutId(
						OrderListActiivty.this, R.layout.row_shoppingcart_goods);
				TextView tvName = (TextView) row.findViewById(R.id.tvName);
				if (goods.type == 1) {
					tvName.setText(goods.name);
				} else {
					String flgGift = getString(R.string.gift_flag);
					// Goods of any type other than 1 get the gift flag appended. The four
					// characters starting where the flag is found are coloured and scaled to 80%.
					String name = goods.name
							+ getString(R.string.gift_flag);
					int start = name.indexOf(flgGift);
					Spannable textSpan = new SpannableString(name);
					textSpan.setSpan(
							new ForegroundColorSpan(getResources().getColor(
									R.color.bg_orange_color)), start,
							start + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					textSpan.setSpan(new RelativeSizeSpan(.8f), start, start + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					tvName.setText(textSpan);
				}

				TextView tvCount = (TextView) row.findViewById(R.id.tvCount);
				tvCount.setText("x" + goods.quantity);

				TextView tvPrice = (TextView) row.findViewById(R.id.tvPrice);
				tvPrice.setText(goods.score);

				// Delete is hidden because these rows reuse the cart layout but orders cannot be
				// edited here.
				View ibtnDelete = row.findViewById(R.id.ibtnDelete);
				ibtnDelete.setVisibility(View.GONE);
				layoutGoods.addView(row);
			}
			return vi;
		}
	}

	View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnCancel:
				// The order comes from the tag set in getView.
				final OrderBean order = (OrderBean) v.getTag();

				new CustomDialog.Builder(OrderListActiivty.this)
						.setTitle(R.string.prompt)
						.setMessage(R.string.order_cancel_msg)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

										new Ajax(
												OrderListActiivty.this,
												"data/cancelOrder") {

											@Override
											public void onSuccess(
													JsonData jsonData)
													throws JSONException {
												if (isFinishing()
														|| lvContent == null) {
													return;
												}

												Toast.makeText(
														OrderListActiivty.this,
														R.string.order_cancel_success,
														Toast.LENGTH_SHORT)
														.show();

												// After a cancel, the rows already shown are
												// reloaded so the order's status updates in place.
												isAllRefresh = true;
												isClearAll = false;
												loadData();
												// A "score" object in the response add-on is passed
												// to the message popup; onCreate calls the same
												// helper with null.
												JSONObject score = jsonData.addon
														.optJSONObject("score");
												if (score != null) {
													AppHelper
															.initMessagePopInfo(
																	OrderListActiivty.this,
																	score);
												}
											}
										}.addParam("order_id", order.id).post();
									}

								}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create().show();

				break;
			}
		}
	};
}
