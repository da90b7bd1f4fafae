/*
 * Shows one goods item, fetched from data/getGoods by the id passed in the "id" extra, and lets it
 * be added to the shopping cart. onCreate binds the views, sets the cart badge and starts
 * loadData. The success callback fills in the image, name, content and a highlighted price, then
 * picks the add-to-cart button's label and colour from flg_buy, goods_status and status_date. A
 * shared click listener either opens ShoppingcartActivity for a result or passes the goods id and
 * badge view to BaseActions.addToShoppingCart.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorio.www.base.AppHelper;
import com.welrorio.www.base.BaseActions;
import com.welrorio.www.base.Constant;
import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.custom.BaseActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailActivity extends BaseActivity {

	private ImageView ivImage;
	private TextView tvName, tvContent, tvPrice;
	private Button btnAddShoppingcart;
	private TextView tvBadgeCount;
	private String goodsId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_detail);
		tvName = (TextView) findViewById(R.id.tvName);
		tvContent = (TextView) findViewById(R.id.tvContent);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		btnAddShoppingcart = (Button) findViewById(R.id.btnAddShoppingcart);
		ivImage = (ImageView) findViewById(R.id.ivImage);
		tvBadgeCount = (TextView) findViewById(R.id.tvBadgeCount);
		AppHelper.initCartBadgeCount(tvBadgeCount);
		// Ties the image size to the screen width using the factor 0.75.
		AndroidUtils.keepViewRatioWithScreenWidth(this, ivImage, 0.75);

		goodsId = getIntent().getStringExtra("id");
		loadData();
		initActivityHeader(this, R.string.goods_detail_title,
				R.drawable.icon_back, 0);
		findViewById(R.id.ibShoppingcart).setOnClickListener(viewClickListener);
	}

	// 点击事件监听
	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibShoppingcart:
				Intent i = new Intent(GoodsDetailActivity.this,
						ShoppingcartActivity.class);
				// Started for a result with Constant.REQUEST_CODE_FOR_SHOPPINGCART so the
				// returning result can be matched.
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_SHOPPINGCART);
				overridePendingTransition(R.anim.slide_in_right,
						android.R.anim.fade_out);
				break;
			case R.id.btnAddShoppingcart:
				BaseActions.addToShoppingCart(GoodsDetailActivity.this,
						goodsId, tvBadgeCount);
				break;
			}
		}
	};

	private void loadData() {
		new Ajax(this, "data/getGoods") {
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				// The callback returns early if the screen is finishing, so no views are filled on
				// a closing screen.
				if (isFinishing() || tvName == null)
					return;
				// The item is read from the goods entry of the addon object; a missing key makes
				// getString or getInt throw JSONException.
				JSONObject goods = jsonData.addon.getJSONObject("goods");
				ImageLoader.getInstance().displayImage(goods.getString("goods_image"),ivImage);
				tvName.setText(goods.getString("goods_name"));
				tvContent.setText(goods.getString("goods_content"));

				String score = goods.getString("goods_score");
				// goods_price is a format string into which the score is inserted.
				String txt = getResources().getString(R.string.goods_price,score);
				Spannable textSpan = new SpannableString(txt);
				// Example: for txt "Price 120 pt" and score "120", index is 6; the colour span
				// covers 6 to 11 (the score and the next two characters) and the 1.3x size span
				// covers 6 to 9. The text must have at least two characters after the score, or
				// setSpan throws.
				int index = txt.indexOf(score);
				textSpan.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.bg_orange_color)), index,
						index + score.length() + 2,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textSpan.setSpan(new RelativeSizeSpan(1.3f), index, index
						+ score.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvPrice.setText(textSpan);

				int status = goods.getInt("goods_status");
				int date = goods.getInt("status_date");
				// The button is made visible once the data has arrived.
				btnAddShoppingcart.setVisibility(View.VISIBLE);
				// A missing flg_buy counts as 0, the out-of-stock case, which is checked before
				// the sale status.
				if(goods.optInt("flg_buy",0)==0) {
					btnAddShoppingcart.setText(R.string.add_shoppingcart_understock);
					btnAddShoppingcart.setEnabled(true);
					btnAddShoppingcart.setBackgroundResource(R.color.text_color_gray_disable);
				} else if (status == 1) {
					if (date == -1) { // 未开卖
						btnAddShoppingcart.setBackgroundResource(R.color.text_color_gray_disable);
						btnAddShoppingcart.setText(R.string.sell_not_start);
						btnAddShoppingcart.setEnabled(true);
					} else if (date == 0) { // 已结束
						btnAddShoppingcart.setBackgroundResource(R.color.text_color_gray_disable);
						btnAddShoppingcart.setText(R.string.sell_already_end);
						btnAddShoppingcart.setEnabled(true);
					} else {
						// Only this branch attaches the click listener, so in the grey states this
						// code leaves the enabled button without a handler.
						btnAddShoppingcart.setOnClickListener(viewClickListener);
					}
				} else {
					btnAddShoppingcart.setBackgroundResource(R.color.text_color_gray_disable);
					btnAddShoppingcart.setText(R.string.goods_off_shelf);
					btnAddShoppingcart.setEnabled(true);
				}

			};

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
				// Failure handling is left to the Ajax default.
				super.onFailure(jsonData);
			};
		}.addParam("goods_id", goodsId).post();
	}

}
