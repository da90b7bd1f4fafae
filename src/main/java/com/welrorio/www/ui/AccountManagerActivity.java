package com.welrorio.www.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.www.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.BaseActivity;
import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.CustomerBean;

/**
 * The signed-in customer's account: shows the customer and opens the personal screens (info,
 * password, addresses, orders, score, exams, lottery, app data). Logging out also starts here.
 */
public class AccountManagerActivity extends BaseActivity {

	private ImageView ivAvatar;
	private TextView tvName;
	private TextView tvScore;
	private TextView tvRegion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_manager);

		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		tvName = (TextView) findViewById(R.id.tvName);
		tvScore = (TextView) findViewById(R.id.tvScore);
		tvRegion = (TextView) findViewById(R.id.tvRegion);

		findViewById(R.id.tvPersonalInfo).setOnClickListener(viewClickListener);
		findViewById(R.id.tvChangePassword).setOnClickListener(viewClickListener);
		findViewById(R.id.tvAddress).setOnClickListener(viewClickListener);
		findViewById(R.id.tvOrder).setOnClickListener(viewClickListener);
		findViewById(R.id.tvScoreHistory).setOnClickListener(viewClickListener);
		findViewById(R.id.tvScoreRank).setOnClickListener(viewClickListener);
		findViewById(R.id.tvExamHistory).setOnClickListener(viewClickListener);
		findViewById(R.id.tvLotteryHistory).setOnClickListener(viewClickListener);
		findViewById(R.id.tvAppInfo).setOnClickListener(viewClickListener);
		findViewById(R.id.btnLogout).setOnClickListener(viewClickListener);

		initActivityHeader(this, R.string.account_manager_title, R.drawable.icon_back, 0);
		initCustomerData();
	}

	/**
	 * Shows BaseApplication.customerBean as it is now; the nickname when there is one, otherwise
	 * the name.
	 */
	private void initCustomerData() {
		if (BaseApplication.customerBean != null) {
			CustomerBean customer = BaseApplication.customerBean;
			ImageLoader.getInstance().displayImage(customer.avatar, ivAvatar,
					BaseApplication.myPictureOptions);
			tvName.setText(customer.nickName.length() > 0 ? customer.nickName : customer.name);
			tvScore.setText(getString(R.string.common_score) + ":  " + customer.score);
			tvRegion.setText(customer.region);
		}
	}

	private View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i;
			switch (v.getId()) {
			case R.id.tvPersonalInfo:
				i = new Intent(AccountManagerActivity.this, EditPersonalInfoActivity.class);
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_EDIT_INFO);
				break;
			case R.id.tvChangePassword:
				i = new Intent(AccountManagerActivity.this, ChangePasswordActivity.class);
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_CHANGE_PASSWORD);
				break;
			case R.id.tvAddress:
				i = new Intent(AccountManagerActivity.this, AddressListActivity.class);
				// The extra opens the list for managing addresses, not for picking one.
				i.putExtra("my_account", true);
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_ADDRESS_LIST);
				break;
			case R.id.tvOrder:
				// Without "from_order_success", so back returns here rather than home.
				i = new Intent(AccountManagerActivity.this, OrderListActiivty.class);
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_ORDER_LIST);
				break;
			case R.id.tvScoreHistory:
				i = new Intent(AccountManagerActivity.this, ScoreHistoryActivity.class);
				startActivity(i);
				break;
			case R.id.tvScoreRank:
				i = new Intent(AccountManagerActivity.this, ScoreRankListActivity.class);
				startActivity(i);
				break;
			case R.id.tvExamHistory:
				i = new Intent(AccountManagerActivity.this, ExamHistoryActivity.class);
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_EXAM_HISTORY);
				break;
			case R.id.tvLotteryHistory:
				i = new Intent(AccountManagerActivity.this, LotteryHisotryActivity.class);
				startActivity(i);
				break;
			case R.id.tvAppInfo:
				i = new Intent(AccountManagerActivity.this, AppInfoActivity.class);
				startActivity(i);
				break;
			case R.id.btnLogout:
				doLogout();
				return;
			default:
				return;
			}
			overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		}
	};

	/**
	 * Forgets the session and goes back to the login screen with every other screen closed. The
	 * user name stays saved, so the login form is still filled in.
	 */
	private void doLogout() {
		// Without auto_login the next start shows the login screen; without save_user no screen
		// restores the customer in its onCreate.
		SharedPreferences.Editor editor = getSharedPreferences(Constant.TAG,
				Context.MODE_PRIVATE).edit();
		editor.putBoolean(Constant.PREF_AUTO_LOGIN, false);
		editor.remove(Constant.PREF_SAVE_USER);
		editor.commit();
		BaseApplication.customerBean = null;
		BaseApplication.cartBean = null;

		// "logout" makes back on the login screen leave the app.
		Intent i = new Intent(this, LoginActivity.class);
		i.putExtra("logout", true);
		startActivity(i);
		// The login screen joins appActivities only in its own onStart, so this closes just the
		// screens of the old session, this one included.
		BaseApplication.app.exitApp();
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The personal info screen sets no result, so the customer is shown again whatever it
		// returned.
		if (requestCode == Constant.REQUEST_CODE_FOR_EDIT_INFO) {
			initCustomerData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
