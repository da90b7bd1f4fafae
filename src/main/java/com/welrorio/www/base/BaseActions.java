/*
 * Runs the login and shopping-cart server calls through Ajax subclasses, whose onSuccess and
 * onFailure run when the reply arrives. doLogin stores the signed-in customer in BaseApplication
 * and in SharedPreferences, then may switch to the home or login screen and post a request that
 * was passed in. The cart methods keep BaseApplication.cartBean as the one shared copy of the
 * cart: it is loaded when first needed, replaced by each server reply, and shown as a badge
 * through AppHelper.initCartBadgeCount.
 */
package com.welrorio.www.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorio.www.bean.CartBean;
import com.welrorio.www.bean.CustomerBean;
import com.welrorio.www.ui.HomeActivity;
import com.welrorio.www.ui.LoginActivity;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActions {
	
	public static void doLogin(final Context context, final String userName, 
			final String userPsd, final boolean rememberPsd, final boolean autoLogin, 
			final boolean isToHome, final Ajax preAjax) {
		// The progress indicator is shown only for a manual login, not an automatic one. The user
		// name and password go out as customer_code and customer_password.
		new Ajax(context, "common/authenticate") {
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				BaseApplication.customerBean = CustomerBean.getBean(jsonData.addon
						.getJSONObject("customer"));
				// The password is put back on the bean from the caller's input, so the saved
				// customer JSON below includes it.
				BaseApplication.customerBean.password = userPsd;
				// The preferences file is named by Constant.TAG. When rememberPsd is false the
				// stored password is overwritten with an empty string, so a password saved earlier
				// is cleared. commit writes synchronously before any screen change.
				SharedPreferences appPreferences = context.getSharedPreferences(
						Constant.TAG, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = appPreferences.edit();
				edit.putBoolean(Constant.PREF_REMEMBER_PSD, rememberPsd);
				edit.putBoolean(Constant.PREF_AUTO_LOGIN, autoLogin);
				edit.putString(Constant.PREF_USER_NAME, userName);
				if (rememberPsd) {
					edit.putString(Constant.PREF_USER_PASSWORD, userPsd);
				} else {
					edit.putString(Constant.PREF_USER_PASSWORD, "");
				}
				edit.putString(Constant.PREF_SAVE_USER, BaseApplication.customerBean
						.toJsonString());
				edit.commit();
				// Only an Activity can start the home screen. The optional score object from the
				// reply travels as a JSON string extra, and the current screen is then finished.
				if (isToHome && context instanceof Activity) {
					Activity activity = (Activity) context;
					Intent i = new Intent(activity, HomeActivity.class);
					JSONObject score = jsonData.addon.optJSONObject("score");
					if (score != null) {
						i.putExtra("score", score.toString());
					}
					activity.startActivityForResult(i, Constant.REQUEST_CODE_FOR_HOME);
					activity.finish();
					activity.overridePendingTransition(R.anim.slide_in_right,
							android.R.anim.fade_out);
				}
				// preAjax is posted only after a successful login and after the preferences are
				// saved, so it runs with the customer already set.
				if (preAjax != null) {
					preAjax.post();	
				}
			}
			
			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
				super.onFailure(jsonData);
				Toast.makeText(context, jsonData.detail,
						Toast.LENGTH_SHORT).show();
				// On failure the user is sent to the login screen, unless the caller already is
				// the login screen, which would otherwise reopen itself.
				if (isToHome && context instanceof Activity) {
					if (!(context instanceof LoginActivity)) {
						Activity activity = (Activity) context;
						Intent i = new Intent(activity, LoginActivity.class);
						activity.startActivityForResult(i, Constant.REQUEST_CODE_FOR_LOGIN);
						activity.finish();
						activity.overridePendingTransition(R.anim.slide_in_right,
								android.R.anim.fade_out);
					}
				}
			}
		}.addParam("customer_code", userName).addParam("customer_password", userPsd)
		.setEnableShowProgress(!autoLogin).post();
	}
	
	public static void initShoppingCart(final Context context, final TextView tvCount) {
		// onFailure is overridden with an empty body, so a failed load leaves cartBean null and
		// the badge unchanged, and the next call tries again.
		if (BaseApplication.cartBean == null) {
			new Ajax(context, "data/getCartContent") {

				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					BaseApplication.cartBean = CartBean.getBean(jsonData.addon);
					AppHelper.initCartBadgeCount(tvCount);
				}

				@Override
				public void onFailure(JsonData jsonData) throws JSONException {
					
				}
				
			}.setEnableShowProgress(false).post();
		} else {
			AppHelper.initCartBadgeCount(tvCount);
		}
	}
	
	public static void addToShoppingCart(final Context context, final String goodsId,
			final TextView tvCount) {
		// The quantity sent is the cart's count plus one, so a cart not yet loaded is loaded first.
		if (BaseApplication.cartBean == null) {
			// After the cart loads, the method calls itself; cartBean is now set, so the second
			// pass goes straight to the quantity update.
			new Ajax(context, "data/getCartContent") {

				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					BaseApplication.cartBean = CartBean.getBean(jsonData.addon);
					addToShoppingCart(context, goodsId, tvCount);
				}

			}.post();
			return;
		}
		new Ajax(context, "data/setGoodsQuantity") {

			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				// The server reply replaces the whole cached cart, so the badge total matches the
				// server rather than a local count.
				BaseApplication.cartBean = CartBean.getBean(jsonData.addon);
				Toast.makeText(context, R.string.add_shoppingcart_success,
						Toast.LENGTH_SHORT).show();
				AppHelper.initCartBadgeCount(tvCount);
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
				Toast.makeText(context, R.string.add_shoppingcart_failure,
						Toast.LENGTH_SHORT).show();
			}

		}.addParam("goods_id", goodsId)
		.addParam("quantity", CartBean.getCartGoodsCount(BaseApplication.cartBean,
				goodsId) + "").post();
	}
	
}
