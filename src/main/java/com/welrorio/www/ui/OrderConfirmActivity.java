/*
 * Shows the order confirmation screen: it fetches the cart contents and the default delivery
 * address from the server, renders the goods table and the address panel, and places the order
 * once the user confirms. onCreate binds the views and starts two independent requests; each
 * success callback writes shared state (BaseApplication.cartBean or the address field) and then
 * re-renders its own part of the screen. The address field feeds both renderAddress and doSumit,
 * and it can also be replaced by results returned from the address list or new-address screens.
 * Submitting needs a non-null address and sends its id to data/placeOrder.
 */
package com.welrorio.www.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.CartBean;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.bean.AddressBean;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;

import org.json.JSONException;

public class OrderConfirmActivity extends BaseActivity {

	private View layoutAddressWrap;
	private TextView tvName;
	private TextView tvPhone;
	private TextView tvAddress;
	private TextView tvZipcode;

	private TableLayout layoutGoods;
	private Button btnAddAddress;
	private Button btnSubmitOrder;
	private Button btnToSelectAddress;

	/**
	 * Current delivery address; null means none is known, which hides the address panel, shows the
	 * add-address button and blocks submission in doSumit.
	 */
	private AddressBean address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirm);

		initActivityHeader(this, R.string.order_confirm_title,
				R.drawable.icon_back, 0);

		layoutAddressWrap = findViewById(R.id.layoutAddressWrap);
		tvName = (TextView) findViewById(R.id.tvReciverName);
		tvPhone = (TextView) findViewById(R.id.tvReciverPhone);
		tvAddress = (TextView) findViewById(R.id.tvReciverAddress);
		tvZipcode = (TextView) findViewById(R.id.tvReciverZipcode);
		btnAddAddress = (Button) findViewById(R.id.btnNewAddress);
		btnSubmitOrder = (Button) findViewById(R.id.btnSubmitOrder);
		btnToSelectAddress = (Button) findViewById(R.id.btnUseOtherAddress);
		layoutGoods = (TableLayout) findViewById(R.id.layoutGoods);

		btnAddAddress.setOnClickListener(viewClickListener);
		btnSubmitOrder.setOnClickListener(viewClickListener);
		btnToSelectAddress.setOnClickListener(viewClickListener);

		// Both requests run asynchronously, so goods and address may render in either order; each
		// callback touches only its own views.
		loadData();
		loadDefaultAddress();
	}

	/**
	 * Rebuilds the goods table from BaseApplication.cartBean, so it must run only after loadData
	 * has stored the cart. Every row, header and footer included, is inflated from the same cart
	 * row layout; the header keeps the layout's default texts but greyed and at 17sp, and each row
	 * hides its delete button. A cart with no normal goods and no gifts shows a toast and closes
	 * the screen instead.
	 */
	private void renderGoods() {
		// Cleared first so that a repeated call does not append a second copy of the rows.
		layoutGoods.removeAllViews();
		CartBean cart = BaseApplication.cartBean;
		if (cart.listNormals.size() == 0 && cart.listGifts.size() == 0) {
			Toast.makeText(this, R.string.shoppingcart_no_goods,
					Toast.LENGTH_SHORT).show();
			finishNow();
			return;
		}

		TableRow rowheader = (TableRow) AndroidUtils.getViewByLayoutId(this,
				R.layout.row_shoppingcart_goods);
		TextView tvName;
		tvName = (TextView) rowheader.findViewById(R.id.tvName);
		tvName.setTextColor(getResources().getColor(
				R.color.text_color_gray_light));
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		TextView tvCount = (TextView) rowheader.findViewById(R.id.tvCount);
		tvCount.setTextColor(getResources().getColor(
				R.color.text_color_gray_light));
		tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		TextView tvPrice = (TextView) rowheader.findViewById(R.id.tvPrice);
		tvPrice.setTextColor(getResources().getColor(
				R.color.text_color_gray_light));
		tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		View ibtnDelete = rowheader.findViewById(R.id.ibtnDelete);
		ibtnDelete.setVisibility(View.GONE);
		layoutGoods.addView(rowheader);

		// Normal goods come first, one row each with quantity and score; gifts follow in the next
		// loop.
		for (CartBean.Goods goods : BaseApplication.cartBean.listNormals) {
			TableRow row = (TableRow) AndroidUtils.getViewByLayoutId(this,
					R.layout.row_shoppingcart_goods);
			((TextView) row.findViewById(R.id.tvName)).setText(goods.name);
			tvCount = (TextView) row.findViewById(R.id.tvCount);
			tvCount.setText(goods.quantity + "");
			tvPrice = (TextView) row.findViewById(R.id.tvPrice);
			tvPrice.setText(goods.score);

			ibtnDelete = row.findViewById(R.id.ibtnDelete);
			ibtnDelete.setVisibility(View.GONE);
			layoutGoods.addView(row);
		}

		for (CartBean.Goods goods : BaseApplication.cartBean.listGifts) {
			TableRow row = (TableRow) AndroidUtils.getViewByLayoutId(this,
					R.layout.row_shoppingcart_goods);
			tvName = (TextView) row.findViewById(R.id.tvName);
			// Only gifts with messages get the warning icon and the Goods tag. The tvName case in
			// viewClickListener relies on that tag to show goods.getWarning().
			if (goods.listMessages.size() > 0) {
				tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning,
						0, 0, 0);
				tvName.setTag(goods);
				tvName.setOnClickListener(viewClickListener);
			}

			// The flag text is appended to the name and located with indexOf, so start is normally
			// the length of goods.name; for a three-character name start is 3 and both spans cover
			// characters 3 to 7.
			String flgGift = getString(R.string.gift_flag);
			String name = goods.name + getString(R.string.gift_flag);
			int start = name.indexOf(flgGift);

			// highlight the gift flag appended to the name
			Spannable textSpan = new SpannableString(name);
			textSpan.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.bg_orange_color)), start, start + 4,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textSpan.setSpan(new RelativeSizeSpan(0.8f), start, start
					+ 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvName.setText(textSpan);

			((TextView) row.findViewById(R.id.tvCount))
					.setText(goods.quantity + "");
			((TextView) row.findViewById(R.id.tvPrice)).setText(goods.score);
			ibtnDelete = row.findViewById(R.id.ibtnDelete);
			ibtnDelete.setVisibility(View.GONE);
			layoutGoods.addView(row);
		}
		// The footer shows the cart-wide totals stored in the bean (quantityTotal and scoreTotal)
		// rather than a sum of the rows, all in bold.
		TableRow rowFooter = (TableRow) AndroidUtils.getViewByLayoutId(this,
				R.layout.row_shoppingcart_goods);
		tvName = (TextView) rowFooter.findViewById(R.id.tvName);
		tvName.setText(R.string.common_total);
		tvName.setTypeface(tvName.getTypeface(), Typeface.BOLD);
		tvCount = (TextView) rowFooter.findViewById(R.id.tvCount);
		tvCount.setText(cart.quantityTotal + "");
		tvCount.setTypeface(tvCount.getTypeface(), Typeface.BOLD);
		tvPrice = (TextView) rowFooter.findViewById(R.id.tvPrice);
		tvPrice.setText(cart.scoreTotal);
		tvPrice.setTypeface(tvPrice.getTypeface(), Typeface.BOLD);
		ibtnDelete = rowFooter.findViewById(R.id.ibtnDelete);
		ibtnDelete.setVisibility(View.GONE);
		layoutGoods.addView(rowFooter);
		layoutGoods.requestLayout();

	}

	/**
	 * Switches between the address panel and the add-address button depending on whether address
	 * is set, then fills the panel with name, phone, full address text and zipcode.
	 */
	private void renderAddress() {
		if (address == null) {
			layoutAddressWrap.setVisibility(View.GONE);
			btnAddAddress.setVisibility(View.VISIBLE);
			return;
		}
		layoutAddressWrap.setVisibility(View.VISIBLE);
		btnAddAddress.setVisibility(View.GONE);
		tvName.setText(address.name);
		tvPhone.setText(address.phone);
		tvAddress.setText(address.fullContent);
		tvZipcode.setText(address.zipcode);

	}

	/**
	 * Posts to data/getCartContent; on success the parsed cart replaces the application-wide
	 * BaseApplication.cartBean before the table is rebuilt from it.
	 */
	private void loadData() {
		new Ajax(this, "data/getCartContent") {
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				// Skips the update once the activity is finishing, since the response can arrive
				// after the user has left the screen.
				if (isFinishing() || tvName == null)
					return;

				BaseApplication.cartBean = CartBean.getBean(jsonData.addon);
				renderGoods();
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
			}
		}.post();
	}

	/**
	 * Fetches the default address with the progress indicator turned off, so it runs quietly
	 * alongside the cart request. A failed request shows a toast and leaves address unchanged.
	 */
	private void loadDefaultAddress() {
		new Ajax(this, "data/getDefaultAddress") {
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				if (isFinishing() || tvName == null)
					return;
				// a response holding a "data" key carries no address
				if (jsonData.addon.has("data"))
					address = null;
				else
					address = AddressBean.getBean(jsonData.addon);
				renderAddress();
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
				Toast.makeText(OrderConfirmActivity.this,
						R.string.address_get_failed, Toast.LENGTH_SHORT).show();
			}
		}.setEnableShowProgress(false).post();
	}

	/**
	 * Requires an address, then asks for confirmation in a dialog; only the positive button sends
	 * the order. address.id is read at the moment the user confirms, not when the dialog opens.
	 */
	private void doSumit() {
		if (address == null) {
			Toast.makeText(this, R.string.address_not_empty, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		
		new CustomDialog.Builder(this)
				.setTitle(R.string.prompt)
				.setMessage(R.string.order_confirm_msg)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								new Ajax(OrderConfirmActivity.this,
										"data/placeOrder") {
									@Override
									public void onSuccess(JsonData jsonData)
											throws JSONException {
										// The success toast is shown before the finishing check,
										// so it appears even if the screen is already closing.
										Toast.makeText(
												OrderConfirmActivity.this,
												R.string.order_submit_success,
												Toast.LENGTH_SHORT).show();


										if (isFinishing() || tvName == null)
											return;

										// Opens the success screen, reports result code 1 to the
										// caller and finishes this activity, so going back from
										// the success screen skips the confirmation screen.
										Intent i = new Intent(
												OrderConfirmActivity.this,
												OrderSuccessActivity.class);
										startActivity(i);
										setResult(1);
										finish();
										overridePendingTransition(
												R.anim.slide_in_right,
												android.R.anim.fade_out);
									}

									@Override
									public void onFailure(JsonData jsonData)
											throws JSONException {
										Toast.makeText(
												OrderConfirmActivity.this,
												R.string.order_submit_failure,
												Toast.LENGTH_SHORT).show();
									}
								}.addParam("address_id", address.id).post();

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
	 * One listener serves the three buttons and the gift name views, dispatching by view id. Both
	 * address buttons pass "order_confirm" as true and wait for a result that onActivityResult
	 * handles.
	 */
	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnNewAddress:
				Intent i = new Intent(OrderConfirmActivity.this,
						AddressNewActivity.class);
				i.putExtra("order_confirm", true);
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_ADDRESS_NEW);
				overridePendingTransition(R.anim.slide_in_right,
						android.R.anim.fade_out);

				break;
			case R.id.btnUseOtherAddress:
				i = new Intent(OrderConfirmActivity.this,
						AddressListActivity.class);
				i.putExtra("order_confirm", true);
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_ADDRESS_LIST);
				overridePendingTransition(R.anim.slide_in_right,
						android.R.anim.fade_out);
				break;
			case R.id.btnSubmitOrder:
				doSumit();
				break;
			case R.id.tvName:
				// The instanceof check also rejects a null tag, so a tvName without a Goods tag
				// does nothing.
				if (!(v.getTag() instanceof CartBean.Goods))
					return;
				CartBean.Goods goods = (CartBean.Goods) v.getTag();
				AndroidUtils
						.showDialog(OrderConfirmActivity.this,
								getResources().getString(R.string.warning),
								goods.getWarning());
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Accepts a result only with result code 1 and an "address" string extra, which is parsed into
	 * the address field and shown; any other result keeps the current address.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 508: address picked from the list, 509: newly created address
		if ((requestCode == Constant.REQUEST_CODE_FOR_ADDRESS_LIST
				|| requestCode == Constant.REQUEST_CODE_FOR_ADDRESS_NEW) && resultCode == 1
				&& data != null && data.hasExtra("address")) {
			address = AddressBean.getBean(data.getStringExtra("address"));
			renderAddress();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
