/*
 * Shows the signed-in user's shopping cart: the cart is fetched from the server into the shared
 * BaseApplication.cartBean, and renderShoppingCart rebuilds both tables from that object. Taps on
 * rows and buttons all go through viewClickListener, which finds the CartBean.Goods stored in the
 * tapped view's tag. Changing a quantity or deleting posts to data/setGoodsQuantity, then calls
 * loadData again so the screen is redrawn from the server's fresh copy. A quantity of zero is
 * treated as a delete and needs a second confirmation. On return from order confirmation with
 * result 1, the activity passes that result on to its caller and closes.
 */
package com.welrorio.www.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.CartBean;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;

import org.json.JSONException;

public class ShoppingcartActivity extends BaseActivity {

	/**
	 * Request codes that onActivityResult uses to tell the two screens started from here apart.
	 */
	private static final int REQUEST_CODE_CONFIRM_ORDER = Constant.REQUEST_CODE_FOR_ORDER_CONFIRM;
	private static final int REQUEST_CODE_VIEW_SHOPPING_CENTER = 524;

	private TableLayout layoutNormal;
	private TableLayout layoutGift;
	private TextView tvGoods;
	private TextView tvGift;
	private TextView tvTotal;
	private TextView tvWarning;
	private Button btnConfirmOrder;
	private View layoutShoppingcart;
	private View layoutNoGoods;
	private Button btnBack;
	private Button btnViewShoppingCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoppingcart);
		layoutNormal = (TableLayout) findViewById(R.id.layoutNormal);
		layoutGift = (TableLayout) findViewById(R.id.layoutGift);
		tvGoods = (TextView) findViewById(R.id.tvGoods);
		tvGift = (TextView) findViewById(R.id.tvGift);
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		tvWarning = (TextView) findViewById(R.id.tvWarning);
		btnConfirmOrder = (Button) findViewById(R.id.btnConfirmOrder);
		layoutShoppingcart = findViewById(R.id.layoutShoppingcart);
		layoutNoGoods = findViewById(R.id.layoutNoGoods);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnViewShoppingCenter = (Button) findViewById(R.id.btnViewShoppingcenter);

		// Starts the fetch before the listeners below are set, but rendering happens only in the
		// async callback, so every view used by renderShoppingCart is already bound by then.
		loadData();

		initActivityHeader(this, R.string.shoppingcart_title, R.drawable.icon_back, 0);

		btnConfirmOrder.setOnClickListener(viewClickListener);
		btnBack.setOnClickListener(viewClickListener);
		btnViewShoppingCenter.setOnClickListener(viewClickListener);
	}

	/**
	 * 加载购物车数据
	 */
	private void loadData() {
		// Replaces the shared cart with the server copy and redraws it. The isFinishing and null
		// checks skip rendering when the reply arrives after the activity has gone. A failed
		// request changes nothing, so the screen keeps whatever it showed before.
		new Ajax(this, "data/getCartContent") {

			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				BaseApplication.cartBean = CartBean.getBean(jsonData.addon);
				if (!isFinishing() && layoutNormal != null) {
					renderShoppingCart();
				}
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {

			}
		}.post();
	}

	/**
	 * 渲染购物车
	 */
	private void renderShoppingCart() {
		// Both tables are cleared first because this runs again after every change, and rows would
		// pile up otherwise.
		layoutNormal.removeAllViews();
		layoutGift.removeAllViews();
		// With both lists empty, the cart area, total and order button are hidden and only the
		// empty-cart view shows.
		if (BaseApplication.cartBean.listNormals.size() == 0 && BaseApplication.cartBean.listGifts.size() == 0) {
			layoutShoppingcart.setVisibility(View.GONE);
			layoutNoGoods.setVisibility(View.VISIBLE);
			tvTotal.setVisibility(View.GONE);
			btnConfirmOrder.setVisibility(View.GONE);
		} else {
			layoutShoppingcart.setVisibility(View.VISIBLE);
			layoutNoGoods.setVisibility(View.GONE);
			tvTotal.setVisibility(View.VISIBLE);
			btnConfirmOrder.setVisibility(View.VISIBLE);

			if (BaseApplication.cartBean.listNormals.size() > 0) {
				// The first row is inflated from the same layout as the goods rows but gets no
				// data, so it shows the layout's own texts as column headers.
				TableRow rowheader = (TableRow) AndroidUtils.getViewByLayoutId(this, R.layout.row_shoppingcart_goods);
				layoutNormal.addView(rowheader);
				for (CartBean.Goods goods : BaseApplication.cartBean.listNormals) {
					TableRow row = (TableRow) AndroidUtils.getViewByLayoutId(this, R.layout.row_shoppingcart_goods);
					TextView tvName = (TextView) row.findViewById(R.id.tvName);
					tvName.setText(goods.name);
					// Only goods with messages get the warning icon, a tag and a click listener,
					// so tvName taps on other rows do nothing.
					if (goods.listMessages.size() > 0) {
						tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
						tvName.setTag(goods);
						tvName.setOnClickListener(viewClickListener);
					}
					TextView tvCount = (TextView) row.findViewById(R.id.tvCount);
					tvCount.setBackgroundResource(R.drawable.field_text);
					tvCount.setText(goods.quantity + "");
					// The goods object rides in the view tag so the shared click listener knows
					// which item was tapped; the same is done for the delete button.
					tvCount.setTag(goods);
					tvCount.setOnClickListener(viewClickListener);
					((TextView) row.findViewById(R.id.tvPrice)).setText(goods.score);
					View ibtnDelete = row.findViewById(R.id.ibtnDelete);
					ibtnDelete.setOnClickListener(viewClickListener);
					ibtnDelete.setTag(goods);
					ibtnDelete.setVisibility(View.VISIBLE);
					layoutNormal.addView(row);
				}
				layoutNormal.requestLayout();
				tvGoods.setVisibility(View.VISIBLE);
			} else {
				tvGoods.setVisibility(View.GONE);
			}
			// 渲染赠品
			if (BaseApplication.cartBean.listGifts.size() > 0) {
				TableRow rowheader = (TableRow) AndroidUtils.getViewByLayoutId(this, R.layout.row_shoppingcart_goods);
				// The header's count cell gets a transparent background here, but the gift rows
				// below never set field_text, because gift quantities can't be edited.
				rowheader.findViewById(R.id.tvCount).setBackgroundColor(
						getResources().getColor(android.R.color.transparent));
				layoutGift.addView(rowheader);
				for (CartBean.Goods goods : BaseApplication.cartBean.listGifts) {
					TableRow row = (TableRow) AndroidUtils.getViewByLayoutId(this, R.layout.row_shoppingcart_goods);
					TextView tvName = (TextView) row.findViewById(R.id.tvName);
					tvName.setText(goods.name);
					if (goods.listMessages.size() > 0) {
						tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
						tvName.setTag(goods);
						tvName.setOnClickListener(viewClickListener);
					}
					((TextView) row.findViewById(R.id.tvCount)).setText(goods.quantity + "");
					((TextView) row.findViewById(R.id.tvPrice)).setText(goods.score);
					// Gifts can't be deleted; INVISIBLE rather than GONE keeps the empty column so
					// the table cells still line up.
					row.findViewById(R.id.ibtnDelete).setVisibility(View.INVISIBLE);
					layoutGift.addView(row);
				}
				layoutGift.requestLayout();
				tvGift.setVisibility(View.VISIBLE);
			} else {
				tvGift.setVisibility(View.GONE);
			}
			String total = BaseApplication.cartBean.scoreTotal;
			String txt = getResources().getString(R.string.shoppingcart_total_price, total);
			Spannable textSpan = new SpannableString(txt);
			// The total is located inside the formatted text so only that part is styled. Example:
			// total "120" found at index 5 gives colour on 5 to 10, size 1.4 on 5 to 8 and size
			// 1.2 on the two characters at 8 to 10 that follow the number.
			int index = txt.indexOf(BaseApplication.cartBean.scoreTotal);
			textSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_orange_color)), index, total.length() + index + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textSpan.setSpan(new RelativeSizeSpan(1.4f), index, total.length() + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textSpan.setSpan(new RelativeSizeSpan(1.2f), total.length() + index, total.length() + index + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTotal.setText(textSpan);
			// flgPlaceorder 0 means the cart can't be ordered: the button is disabled and greyed,
			// and the cart warning is shown if there is one.
			if (BaseApplication.cartBean.flgPlaceorder == 0) {
				if (BaseApplication.cartBean.getWarning().length() > 0) {
					tvWarning.setText(BaseApplication.cartBean.getWarning());
					tvWarning.setVisibility(View.VISIBLE);
				}
				btnConfirmOrder.setEnabled(false);
				btnConfirmOrder.setBackgroundResource(R.drawable.btn_gray);
			} else {
				tvWarning.setText("");
				tvWarning.setVisibility(View.GONE);
				btnConfirmOrder.setBackgroundResource(R.drawable.btn_red);
				btnConfirmOrder.setEnabled(true);
			}
		}
	}

	/**
	 * 删除购物车商品
	 */
	private void doDelete(final CartBean.Goods goods, final DialogInterface otherDialog) {
		// Asks before deleting. Confirming closes this dialog and, when given, the quantity dialog
		// it came from. It then sets the quantity to "0" on the server.
		new CustomDialog.Builder(this).setTitle(R.string.prompt)
				.setMessage(getResources().getString(R.string.shoppingcart_delete_goods_msg, goods.name))
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (otherDialog != null) {
							otherDialog.dismiss();
						}
						new Ajax(ShoppingcartActivity.this, "data/setGoodsQuantity") {

							@Override
							public void onSuccess(JsonData jsonData) throws JSONException {
								// The new cart is stored at once, then fetched again by loadData,
								// which does the redraw; the toast only shows while the activity
								// is alive.
								BaseApplication.cartBean = CartBean.getBean(jsonData.addon);
								if (!isFinishing() && layoutNormal != null) {
									loadData();
									Toast.makeText(ShoppingcartActivity.this, R.string.shoppingcart_delete_success,
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFailure(JsonData jsonData) throws JSONException {
								Toast.makeText(ShoppingcartActivity.this, R.string.shoppingcart_delete_failure,
										Toast.LENGTH_SHORT).show();
							}
						}.addParam("goods_id", goods.id).addParam("quantity", "0").post();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * 改变购物车中商品的数量
	 */
	private void changeCartGoods(CartBean.Goods goods, int count) {
		// Sends the new count for one item. On success the screen reloads from the server. On
		// failure the old row stays in place and only a toast is shown.
		new Ajax(this, "data/setGoodsQuantity") {

			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				BaseApplication.cartBean = CartBean.getBean(jsonData.addon);
				if (!isFinishing() && layoutNormal != null) {
					loadData();
					Toast.makeText(ShoppingcartActivity.this, R.string.change_cart_goods_quantity_success,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
				Toast.makeText(ShoppingcartActivity.this, R.string.change_cart_goods_quantity_failure,
						Toast.LENGTH_SHORT).show();
			}
		}.addParam("goods_id", goods.id).addParam("quantity", count + "").post();
	}

	/**
	 * Opens a dialog to edit the quantity of the item whose goods object is in the tapped count
	 * cell's tag.
	 */
	private void showChangeCartGoodsCountAlert(View v) {
		final CartBean.Goods goods = (CartBean.Goods) v.getTag();
		CustomDialog.Builder alert = new CustomDialog.Builder(this);
		alert.setTitle(R.string.alert_change_cart_goods_quantity_title);
		alert.setMessage(String.format(getResources().getString(R.string.alert_change_cart_goods_quantity_msg),
				goods.name));

		// Minus and plus both find the EditText through their own tag. Minus stops at 0, so the
		// buttons never make a negative value. Text that isn't a number only shows an error toast.
		final View.OnClickListener ivClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ivMinus:
					EditText etContent = (EditText) v.getTag();
					try {
						int number = Integer.valueOf(etContent.getText().toString());
						if (number > 0) {
							number--;
							etContent.setText("" + number);
							Editable etext = etContent.getText();
							// Moves the cursor to the end after each rewrite so typing goes on
							// after the digits.
							Selection.setSelection(etext, etext.length());
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ShoppingcartActivity.this, R.string.invalidate_number_error, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case R.id.ivPlus:
					etContent = (EditText) v.getTag();
					try {
						int number = Integer.valueOf(etContent.getText().toString());
						number++;
						etContent.setText("" + number);
						Editable etext = etContent.getText();
						Selection.setSelection(etext, etext.length());
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ShoppingcartActivity.this, R.string.invalidate_number_error, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				}
			}
		};
		View layoutNumberChange = AndroidUtils.getViewByLayoutId(ShoppingcartActivity.this, R.layout.layout_number_change);
		alert.setContentView(layoutNumberChange);

		View ivMinus = layoutNumberChange.findViewById(R.id.ivMinus);
		View ivPlus = layoutNumberChange.findViewById(R.id.ivPlus);
		final EditText etContent = (EditText) layoutNumberChange.findViewById(R.id.etContent);
		// Ten characters can still exceed Integer.MAX_VALUE, for example "9999999999".
		// Integer.valueOf then throws, and the catch blocks turn that into a toast.
		etContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		ivMinus.setOnClickListener(ivClickListener);
		ivPlus.setOnClickListener(ivClickListener);

		ivMinus.setTag(etContent);
		ivPlus.setTag(etContent);
		etContent.setText("" + goods.quantity);

		Editable etext = etContent.getText();
		Selection.setSelection(etext, etext.length());

		// Parses the typed value. Above 0 it updates the item and closes. At 0 it goes to doDelete
		// with this dialog, which stays open until the delete is confirmed. Below 0 it shows an
		// error and stays open.
		alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = etContent.getText().toString();
				int number = 0;
				try {
					number = Integer.valueOf(value);
				} catch (Exception e) {
					try {
						e.printStackTrace();
						Toast.makeText(ShoppingcartActivity.this, R.string.invalidate_number_error, Toast.LENGTH_SHORT)
								.show();
						return;
					} catch (Exception e2) {
						e2.printStackTrace();
						Toast.makeText(ShoppingcartActivity.this, R.string.cart_goods_quantity_error_msg,
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				try {
					if (number > 0) {
						changeCartGoods(goods, number);
						dialog.dismiss();
					} else if (number == 0) {
						doDelete(goods, dialog);
					} else {
						Toast.makeText(ShoppingcartActivity.this, R.string.cart_goods_quantity_error_msg,
								Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ShoppingcartActivity.this, R.string.cart_goods_quantity_error_msg, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		CustomDialog d = alert.create();
		// Not cancelable, so the dialog closes only through its own buttons.
		d.setCancelable(false);
		d.show();
	}

	/*****************************************
	 * Event Listener
	 *****************************************/

	private View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Sends each tap to its action by view id. The tvName and tvCount cases read the goods
			// from the view tag set in renderShoppingCart.
			switch (v.getId()) {
			case R.id.tvName:
				// The instanceof check skips the warning dialog for any tvName that has no goods
				// tag.
				if (v.getTag() instanceof CartBean.Goods) {
					CartBean.Goods goods = (CartBean.Goods) v.getTag();
					AndroidUtils.showDialog(ShoppingcartActivity.this,
							getResources().getString(R.string.warning), goods.getWarning());
				}
				break;
			case R.id.ibtnDelete:
				CartBean.Goods goods = (CartBean.Goods) v.getTag();
				doDelete(goods, null);
				break;
			case R.id.btnViewShoppingcenter:
				Intent intent = new Intent(ShoppingcartActivity.this, GoodsListActivity.class);
				startActivityForResult(intent, REQUEST_CODE_VIEW_SHOPPING_CENTER);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.btnConfirmOrder:
				intent = new Intent(ShoppingcartActivity.this, OrderConfirmActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CONFIRM_ORDER);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.btnBack:
				finishNow();
				break;
			case R.id.tvCount:
				showChangeCartGoodsCountAlert(v);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the goods list, the cart is redrawn from BaseApplication.cartBean with no new
		// fetch, and only when that cart has items; an empty cart leaves the screen as it was.
		if (requestCode == REQUEST_CODE_VIEW_SHOPPING_CENTER) {
			if (BaseApplication.cartBean.listGifts.size() > 0 || BaseApplication.cartBean.listNormals.size() > 0) {
				renderShoppingCart();
			}
		} else if (requestCode == REQUEST_CODE_CONFIRM_ORDER && resultCode == 1) {
			setResult(1);
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
