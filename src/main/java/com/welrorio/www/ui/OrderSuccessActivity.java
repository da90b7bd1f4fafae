/*
 * Confirms a placed order and offers two routes on. It empties the shared cart, clears it from the
 * application and refreshes it through BaseActions. Back and "continue shopping" both finish this
 * screen, so it cannot be returned to. "My orders" passes "from_order_success" so the order list's
 * own back leads home.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welrorio.www.base.BaseActions;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.BaseActivity;

public class OrderSuccessActivity extends BaseActivity {

	private Button btnContinueShopping;
	private Button btnToMyOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_success);

		btnContinueShopping = (Button) findViewById(R.id.btnContinueShopping);
		btnToMyOrder = (Button) findViewById(R.id.btnToMyOrder);

		btnContinueShopping.setOnClickListener(viewClickListener);
		btnToMyOrder.setOnClickListener(viewClickListener);

		initActivityHeader(this, R.string.order_success_title, R.drawable.icon_back,
				0);

		// The cart is cleared in memory before initShoppingCart, so the refreshed cart state
		// starts from nothing.
		BaseApplication.cartBean = null;
		BaseActions.initShoppingCart(this, null);
	}

	@Override
	public void finishNow() {
		// Back returns to HomeActivity with CLEAR_TOP, which closes the checkout screens stacked
		// above it in the task.
		Intent i = new Intent(this, HomeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}

	private View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent i = null;
			switch (v.getId()) {
			case R.id.btnContinueShopping:
				i = new Intent(OrderSuccessActivity.this, GoodsListActivity.class);
				// 继续去购物
				i.putExtra("from_order_success", true);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				break;
			case R.id.btnToMyOrder:
				i = new Intent(OrderSuccessActivity.this, OrderListActiivty.class);
				// With this extra, the order list's back button returns home instead of to the
				// screen below it.
				i.putExtra("from_order_success", true);
				startActivity(i);
				finish();
				overridePendingTransition(R.anim.slide_in_right,
						android.R.anim.fade_out);
				break;
			}
		}
	};
}
