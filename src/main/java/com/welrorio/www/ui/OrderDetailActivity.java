/*
 * Shows one past order, passed as the "order" string extra and parsed by OrderBean.getBean, with
 * its id, status, time, total score, goods table and delivery address, and lets the user cancel
 * it. Goods and address are rendered once in onCreate from orderBean; a cancel request updates
 * orderBean.status and the status text in place. isCancelOrder records a successful cancel and
 * becomes the activity result when the screen closes through finishNow.
 */
package com.welrorio.www.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorio.www.base.AppHelper;
import com.welrorio.www.bean.OrderBean;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseFragmentActivity {

	private TableLayout layoutGoods;
	private TextView tvName;
	private TextView tvPhone;
	private TextView tvAddress;
	private TextView tvZipcode;

	private OrderBean orderBean;
	/**
	 * Set only after a successful cancel; finishNow turns it into result code 1, otherwise 0.
	 */
	private boolean isCancelOrder = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);

		// The order comes only from the intent and is not reloaded from the server, so the screen
		// shows the state as it was passed in.
		orderBean = OrderBean.getBean(getIntent().getStringExtra("order"));

		tvName = (TextView) findViewById(R.id.tvReciverName);
		tvPhone = (TextView) findViewById(R.id.tvReciverPhone);
		tvAddress = (TextView) findViewById(R.id.tvReciverAddress);
		tvZipcode = (TextView) findViewById(R.id.tvReciverZipcode);
		layoutGoods = (TableLayout) findViewById(R.id.layoutGoods);

		TextView tvId = (TextView) findViewById(R.id.tvId);
		TextView tvStatus = (TextView) findViewById(R.id.tvStatus);
		TextView tvTime = (TextView) findViewById(R.id.tvTime);
		TextView tvTotal = (TextView) findViewById(R.id.tvTotal);
		tvId.setText(getString(R.string.order_id_label, orderBean.id));
		tvStatus.setText(getString(R.string.order_status_label,
				orderBean.getStatus(this)));
		tvTime.setText(orderBean.timeCreate);
		tvTotal.setText(getString(R.string.common_score) + ":  "
				+ orderBean.score);

		renderGoods();
		renderAddress();

		BaseActivity.initActivityHeader(this, R.string.order_detail_title,
				R.drawable.icon_back, 0);
		// only orders in status 1 can still be cancelled
		if (orderBean.status == 1) {
			BaseActivity.setActionHeader(this, R.string.order_cancel);
		}

		// Called with null here, and again with the returned score object after a successful
		// cancel.
		AppHelper.initMessagePopInfo(this, null);

	}

	/**
	 * Runs when the cancel action in the header is tapped, which onCreate shows only for status 1.
	 * After confirmation it posts order_id to data/cancelOrder; on success it hides the action
	 * button so it cannot be tapped again, sets status to 0 and rebuilds the status label from the
	 * updated bean.
	 */
	@Override
	public void actionHeaderClick() {
		super.actionHeaderClick();
		new CustomDialog.Builder(this)
				.setTitle(R.string.prompt)
				.setMessage(R.string.order_cancel_msg)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								new Ajax(OrderDetailActivity.this,
										"data/cancelOrder") {
									@Override
									public void onSuccess(JsonData jsonData)
											throws JSONException {
										if (isFinishing() || tvName == null)
											return;
										Toast.makeText(
												OrderDetailActivity.this,
												R.string.order_cancel_success,
												Toast.LENGTH_SHORT).show();
										findViewById(R.id.btnActionHeader)
												.setVisibility(View.INVISIBLE);
										orderBean.status = 0;
										((TextView) findViewById(R.id.tvStatus))
												.setText(getString(
														R.string.order_status_label,
														orderBean
																.getStatus(OrderDetailActivity.this)));
										isCancelOrder = true;
										// The response may carry a "score" object; optJSONObject
										// yields null when it is absent, and then the pop-up info
										// is left unchanged.
										JSONObject score = jsonData.addon
												.optJSONObject("score");
										if (score != null) {
											AppHelper.initMessagePopInfo(
													OrderDetailActivity.this,
													score);
										}
									}
								}.addParam("order_id", orderBean.id).post();

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();

	}

	/**
	 * Unlike the confirmation screen this table has no header or footer rows. Type 1 marks a
	 * normal item shown by plain name, any other type gets the highlighted gift flag, and counts
	 * are prefixed with "x", so quantity 2 shows "x2".
	 */
	private void renderGoods() {
		layoutGoods.removeAllViews();
		for (OrderBean.Goods goods : orderBean.listGoods) {
			TableRow row = (TableRow) AndroidUtils.getViewByLayoutId(this,
					R.layout.row_shoppingcart_goods);

			TextView tvName = (TextView) row.findViewById(R.id.tvName);
			if (goods.type == 1)
				tvName.setText(goods.name);
			else {
				String flgGift = getString(R.string.gift_flag);
				String name = goods.name + getString(R.string.gift_flag);
				int start = name.indexOf(flgGift);

				// highlight the gift flag appended to the name
				Spannable textSpan = new SpannableString(name);
				textSpan.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.bg_orange_color)), start,
						start + 4,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				textSpan.setSpan(new RelativeSizeSpan(0.8f), start, start
						+ 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvName.setText(textSpan);
			}

			TextView tvCount = (TextView) row.findViewById(R.id.tvCount);
			tvCount.setText("x" + goods.quantity);
			TextView tvPrice = (TextView) row.findViewById(R.id.tvPrice);
			tvPrice.setText(goods.score);
			View ibtnDelete = row.findViewById(R.id.ibtnDelete);
			ibtnDelete.setVisibility(View.GONE);
			layoutGoods.addView(row);
		}
	}

	/**
	 * The full address is built by joining province, city, district and addressContent with no
	 * separator, so titles A, B, C and content D show as "ABCD".
	 */
	private void renderAddress() {
		tvName.setText(orderBean.addressName);
		tvPhone.setText(orderBean.addressPhone);
		tvAddress.setText(orderBean.provinceTitle + orderBean.cityTitle
				+ orderBean.districtTitle + orderBean.addressContent);
		tvZipcode.setText(orderBean.addressZipcode);

	}

	/**
	 * Sets the result before delegating so the caller learns whether the order was cancelled: 1
	 * after a successful cancel, 0 otherwise.
	 */
	@Override
	public void finishNow() {
		setResult(isCancelOrder ? 1 : 0);
		super.finishNow();
	}
}
