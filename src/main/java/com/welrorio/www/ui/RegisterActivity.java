/*
 * Runs the account registration form: contact fields, password and confirmation, an SMS code, a
 * channel code, up to twelve position boxes, an industry choice and an optional avatar. Each edit
 * of the channel code asks the server for a company name and fills or clears the company field,
 * and registration is refused while that field is empty. The code button checks the phone number,
 * locks itself for a 60-second countdown and requests a code. An avatar is taken by camera or
 * picked from the gallery into one temporary file, cropped, then resized in the background before
 * it is shown and later uploaded. It is deleted when the screen is destroyed. A successful
 * registration stores the customer and login preferences, opens the home screen for a result and
 * finishes this screen when that returns OK.
 */
package com.welrorio.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.welrorio.www.base.Constant;
import com.welrorio.www.bean.CustomerBean;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.CustomMenu;
import com.talvevio.custom.RoundedImageView;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.FileUtils;
import com.talvevio.utils.ImageViewUtils;
import com.talvevio.utils.StringUtils;
import com.talvevio.validator.FormValidator;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	/**
	 * These codes and Constant.REQUEST_CODE_FOR_HOME are case labels of the same switch in
	 * onActivityResult, so the four values must all differ or the switch will not compile.
	 */
	public static final int REQUEST_CODE_GALLERY = 1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 2;
	public static final int REQUEST_CODE_CROP_IMAGE = 3;

	EditText etUserEmail;
	EditText etUserCompany;
	EditText etUserPhone;
	EditText etUserPassword;
	EditText etUserRePassword;
	EditText etUserNickname;
	EditText etUserName;
	EditText etCaptcha;
	EditText etUserChannelCode;

	private CheckBox cbChairman;
	private CheckBox cbGeneralPosition;
	private CheckBox cbTraderDesktop;
	private CheckBox cbTraderServer;
	private CheckBox cbTraderlaptop;
	private CheckBox cbSellTeamLeader;
	private CheckBox cbAccountManager;
	private CheckBox cbTechPreManagerDesktop;
	private CheckBox cbTechManager;
	private CheckBox cbTechServer;
	private CheckBox cbOtherBusiness;
	private CheckBox cbOtherAdmin;

	private Spinner spIndustry;

	private RoundedImageView ivAvatar;
	private Button btnRegister;

	/**
	 * Parallel to arrPositionValue by index: the checkbox at index i sends value i+1, so
	 * cbChairman sends 1 and cbOtherAdmin sends 12.
	 */
	private CheckBox[] arrPosition;
	private final Integer[] arrPositionValue = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
			11, 12 };
	/**
	 * Each row holds the id sent to the server and the label shown in the spinner, and the spinner
	 * position indexes this array directly. For example, position 0 sends "1", so the row order
	 * here is the spinner order.
	 */
	public static final String[][] arrIndustryValue = {
			{ "1", "\u533b\u7597\u536b\u751f\u884c\u4e1a" },
			{ "2", "4-6\u7ea7\u653f\u6559\u884c\u4e1a" },
			{ "3", "\u516c\u4ea4\u80fd\u884c\u4e1a" },
			{ "4", "\u90ae\u7535\u884c\u4e1a" },
			{ "5", "\u4f01\u4e1a\u884c\u4e1a" },
			{ "6", "\u91d1\u878d\u884c\u4e1a" },
			{ "7", "\u519b\u5de5\u884c\u4e1a" },
			{ "8", "\u6559\u80b2\u884c\u4e1a" },
			{ "9", "\u653f\u5e9c\u884c\u4e1a" }
	};

	/**
	 * Built once in onCreate and restarted for each code request, so the button stays locked until
	 * it finishes.
	 */
	private CountDownTimer countDownTimer;
	private Button btnCaptcha;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// get the views
		etUserEmail = (EditText) findViewById(R.id.etUserEmail);
		etUserCompany = (EditText) findViewById(R.id.etUserCompany);
		etUserPhone = (EditText) findViewById(R.id.etUserPhone);
		etUserPassword = (EditText) findViewById(R.id.etUserPassword);
		etUserRePassword = (EditText) findViewById(R.id.etUserRePassword);
		etUserNickname = (EditText) findViewById(R.id.etUserNickname);
		etUserName = (EditText) findViewById(R.id.etUserName);
		etUserChannelCode = (EditText) findViewById(R.id.etUserChannelCode);
		spIndustry = (Spinner) findViewById(R.id.spIndustry);
		etCaptcha = (EditText) findViewById(R.id.etCode);
		btnCaptcha = (Button) findViewById(R.id.btnCode);
		cbChairman = (CheckBox) findViewById(R.id.cbChairman);
		cbGeneralPosition = (CheckBox) findViewById(R.id.cbGeneralPosition);
		cbTraderDesktop = (CheckBox) findViewById(R.id.cbTraderDesktop);
		cbTraderServer = (CheckBox) findViewById(R.id.cbTraderServer);
		cbTraderlaptop = (CheckBox) findViewById(R.id.cbTraderlaptop);
		cbSellTeamLeader = (CheckBox) findViewById(R.id.cbSellTeamLeader);
		cbAccountManager = (CheckBox) findViewById(R.id.cbAccountManager);
		cbTechPreManagerDesktop = (CheckBox) findViewById(R.id.cbTechPreManagerDesktop);
		cbTechManager = (CheckBox) findViewById(R.id.cbTechManager);
		cbTechServer = (CheckBox) findViewById(R.id.cbTechServer);
		cbOtherBusiness = (CheckBox) findViewById(R.id.cbOtherBusiness);
		cbOtherAdmin = (CheckBox) findViewById(R.id.cbOtherAdmin);
		ivAvatar = (RoundedImageView) findViewById(R.id.ivAvatar);
		btnRegister = (Button) findViewById(R.id.btnRegister);

		// The order here must match arrPositionValue, because doRegister pairs them by index.
		arrPosition = new CheckBox[] { cbChairman, cbGeneralPosition,
				cbTraderDesktop, cbTraderServer, cbTraderlaptop,
				cbSellTeamLeader, cbAccountManager, cbTechPreManagerDesktop,
				cbTechManager, cbTechServer, cbOtherBusiness, cbOtherAdmin };

		etUserChannelCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each text change posts its own request without a progress dialog; whichever
				// response is handled last sets the company field.
				new Ajax(RegisterActivity.this, "common/getCompanyName") {

					@Override
					public void onSuccess(JsonData jsonData)
							throws JSONException {
						if (isFinishing() || etUserCompany == null)
							return;
						etUserCompany.setText(jsonData.addon.getString("company_name"));
					}

					@Override
					public void onFailure(JsonData jsonData)
							throws JSONException {
						if (isFinishing() || etUserCompany == null)
							return;
						// Failure and error both empty the company field, which makes doRegister
						// reject the form until a channel code resolves.
						etUserCompany.setText("");
					}
					@Override
					public void onError(String response) throws JSONException {
						if (isFinishing() || etUserCompany == null)
							return;
						etUserCompany.setText("");
					}
					
				}.setEnableShowProgress(false).addParam("channel_code", s.toString()).post();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		setIndustrySpinner();

		btnRegister.setOnClickListener(viewClickListener);
		btnCaptcha.setOnClickListener(viewClickListener);

		// The file is resolved once. The camera writes into it, gallery picks are copied into it
		// and the crop step edits it in place.
		mFileTemp = new File(
				FileUtils.getFullPath(this, pictureFilePath));

		ivAvatar.setOnClickListener(viewClickListener);

		initActivityHeader(this, R.string.register_title, R.drawable.icon_back,
				0);

		initCountTimer();

	}

	private void setIndustrySpinner() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < arrIndustryValue.length; i++) {
			adapter.add(arrIndustryValue[i][1]);
		}
		spIndustry.setAdapter(adapter);
	}

	private void initCountTimer() {
		// Any earlier timer is cancelled before it is replaced, so two timers never update the
		// button at the same time.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// Sixty seconds in one-second ticks; a tick with 42999 ms left shows 42.
		countDownTimer = new CountDownTimer(60 * 1000, 1 * 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				btnCaptcha.setText(getString(R.string.label_reget_captcha,
						millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				btnCaptcha.setEnabled(true);
				btnCaptcha.setText(R.string.label_get_captcha);
			}
		};
	}

	private void startCountDownTimer() {
		btnCaptcha.setEnabled(false);
		// The button is disabled and labelled with the full 60 before the timer starts, so it is
		// locked at once.
		btnCaptcha.setText(getString(R.string.label_reget_captcha, 60));
		countDownTimer.start();
	}

	private void doRegister() {
		// The checks run in this order and stop at the first failure, so only the first problem in
		// the form is reported.
		if (!FormValidator.notEmptyValidator(this, etUserEmail)) {
			return;
		}
		if (!FormValidator.phoneValidator(this, etUserPhone)) {
			return;
		}
		if (!FormValidator.notEmptyValidator(this, etCaptcha)) {
			return;
		}
		if (!FormValidator.notEmptyValidator(this, etUserName)) {
			return;
		}
		if (!FormValidator.notEmptyValidator(this, etUserNickname)) {
			return;
		}
		if (!FormValidator.notEmptyValidator(this, etUserPassword)) {
			return;
		}
		if (!FormValidator.consistencyValidator(this, etUserPassword,
				etUserRePassword)) {
			return;
		}
		// The company name arrives only from the channel-code lookup, so an empty value means the
		// lookup has not succeeded; the error is shown on the channel code field.
		if (etUserCompany.getText().toString().equals("")) {
			etUserChannelCode.setError(getString(R.string.company_code_error));
			return;
		}
		ArrayList<String> jobValues = new ArrayList<String>();
		// For example, with the first and tenth boxes checked, jobValues is ["1","10"].
		for (int i = 0, len = arrPosition.length; i < len; i++) {
			if (arrPosition[i].isChecked()) {
				jobValues.add(String.valueOf(arrPositionValue[i]));
			}
		}

		if (jobValues.size() == 0) {
			Toast.makeText(this, R.string.info_position_error_not_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}
		Ajax ajax = new Ajax(this, "common/register") {

			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				super.onSuccess(jsonData);
				Toast.makeText(RegisterActivity.this,
						R.string.register_success_msg, Toast.LENGTH_SHORT)
						.show();
				// The customer is kept application-wide, with the password from the form attached.
				BaseApplication.customerBean = CustomerBean.getBean(jsonData.addon
						.getJSONObject("customer"));
				BaseApplication.customerBean.password = etUserPassword.getText()
						.toString();

				// Saves the phone number as the login name with its password; remember is set on
				// and auto-login off.
				SharedPreferences.Editor editor = getSharedPreferences(
						"welrorio", MODE_PRIVATE).edit();
				editor.putBoolean("remember_psd", true);
				editor.putBoolean("auto_login", false);
				editor.putString("user_name", etUserPhone.getText()
						.toString());
				editor.putString("user_psd", etUserPassword.getText()
						.toString());
				editor.commit();
				
				Intent i = new Intent(RegisterActivity.this, HomeActivity.class);
				// 写入评分等级
				JSONObject score = jsonData.addon.optJSONObject("score");
				if (score != null) {
					i.putExtra("score", score.toString());
				}
				// Started for a result so that its return reaches the REQUEST_CODE_FOR_HOME case
				// below.
				startActivityForResult(i, Constant.REQUEST_CODE_FOR_HOME);
				overridePendingTransition(R.anim.slide_in_right,android.R.anim.fade_out);
			}

			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
				super.onFailure(jsonData);
			}
		};

		// The industry id is taken from the row that the current spinner position indexes.
		ajax.addParam("customer_email", etUserEmail.getText().toString())
				.addParam("customer_phone", etUserPhone.getText().toString())
				.addParam("code", etCaptcha.getText().toString())
				.addParam("customer_name", etUserName.getText().toString())
				.addParam("customer_nickname",
						etUserNickname.getText().toString())
				.addParam("customer_password",
						etUserPassword.getText().toString())
				.addParam("channel_code",
						etUserChannelCode.getText().toString())
				.addParam(
						"industry_category_id",
						arrIndustryValue[spIndustry.getSelectedItemPosition()][0]);

		ajax.addArrayParam("customer_position", jobValues);

		// The avatar is uploaded only when the temporary file still exists; a cancelled crop sets
		// mFileTemp to null.
		if (mFileTemp != null && mFileTemp.exists()) {
			ajax.addFileParam("customer_avatar", mFileTemp.getAbsolutePath());
		}

		ajax.post();
	}

	View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ivAvatar:
				showPictureMenu();
				break;
			case R.id.btnRegister:
				doRegister();
				break;
			case R.id.btnCode:
				// The phone number must pass validation before a code is requested.
				if (!FormValidator.phoneValidator(RegisterActivity.this,
						etUserPhone)) {
					return;
				}
				// The countdown starts before the request is posted, so the button stays locked
				// for the full minute even if the request fails.
				startCountDownTimer();
				new Ajax(RegisterActivity.this, "common/sendCode") {

					@Override
					public void onSuccess(JsonData jsonData)
							throws JSONException {
						Toast.makeText(RegisterActivity.this,
								R.string.captcha_msg, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFailure(JsonData jsonData)
							throws JSONException {
						Toast.makeText(RegisterActivity.this, jsonData.detail,
								Toast.LENGTH_SHORT).show();
					}
				}.addParam("customer_phone", etUserPhone.getText().toString())
						.post();
				break;
			default:
				break;
			}
		}
	};

	private File mFileTemp;
	/**
	 * A relative path; FileUtils.getFullPath turns it into the file used for every avatar step.
	 */
	private String pictureFilePath = "cnrelonlinewww" + File.separator
			+ "myPicture.png";

	private void showPictureMenu() {
		// Keys 0 and 1 match the switch cases below.
		HashMap<Integer, String> menuItems = new HashMap<Integer, String>();
		menuItems.put(0, getResources().getString(R.string.take_picture));
		menuItems.put(1,
				getResources().getString(R.string.select_local_picture));
		CustomMenu.show(this, menuItems,
				new CustomMenu.OnMenuItemSelectedListener() {
					@Override
					public void MenuItemSelectedEvent(Integer selection) {
						switch (selection) {
						case 0:
							takePicture();
							break;
						case 1:
							openGallery();
							break;
						default:
							break;
						}
					}
				});

	}

	/**
	 * Gallery
	 */
	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	/**
	 * Camera
	 */
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// EXTRA_OUTPUT makes the camera write the full image into mFileTemp. If no camera app
			// exists, the error is only logged.
			Uri mImageCaptureUri = Uri.fromFile(mFileTemp);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			intent.putExtra("return-data", false);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Log.d("welrorio", "cannot take picture", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK is ignored, including the return from the home screen, so this
		// screen then stays open.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_CODE_GALLERY: {
			try {
				// The picked image is copied into the temporary file so the crop step always works
				// on the same path as the camera route.
				InputStream inputStream = getContentResolver().openInputStream(
						data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(
						mFileTemp);
				StringUtils.copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				startCropImage();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("welrorio", "Error while creating temp file",
						e);
			}
			break;
		}
		case REQUEST_CODE_TAKE_PICTURE: {
			startCropImage();
			break;
		}
		case REQUEST_CODE_CROP_IMAGE: {
			// No path means the crop produced nothing. The temporary file is removed and cleared
			// so doRegister skips the upload.
			String path = data.getStringExtra("image-path");
			if (path == null) {
				mFileTemp.delete();
				mFileTemp = null;
				return;
			}
			// The cropped file is resized off the main thread, with the arguments 300 and 1.0,
			// before the avatar view loads it.
			new AsyncTask<String, String, String>() {

				@Override
				protected String doInBackground(String... params) {

					FileUtils.cropImageForRatio(RegisterActivity.this, mFileTemp.getPath(), 300, 1.0);

					return "";
				}

				@Override
				protected void onPostExecute(String result) {

					// The view's measured width is passed as the size for loading the image.
					ImageViewUtils.setImageViewWithPath(RegisterActivity.this, mFileTemp.getPath(),
							ivAvatar, ivAvatar.getMeasuredWidth());
				}

			}.execute("");

			break;
		}
		// returned from the home screen opened after registering
		case Constant.REQUEST_CODE_FOR_HOME: {
			// Reports result 1 to whatever opened this screen and closes it once the home screen
			// returns OK.
			setResult(1);
			finish();
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startCropImage() {

		Intent intent = new Intent(this, CropImage.class);
		// The crop reads and writes the same temporary path; the 1:1 aspect makes the avatar
		// square.
		intent.putExtra("image-path", mFileTemp.getPath());
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	protected void onDestroy() {
		// The temporary avatar file is deleted on a background thread so the main thread does no
		// file work.
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				if(mFileTemp != null && mFileTemp.exists()){
					mFileTemp.delete();
				}
				return null;
			}
		}.execute("");
		super.onDestroy();
	}
}
