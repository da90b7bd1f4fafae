/*
 * Edits the signed-in customer's profile. The form is prefilled from BaseApplication.customerBean,
 * and typing a channel code asks the server for the matching company name. Positions come from
 * twelve checkboxes matched by index to arrPositionValue, and the industry spinner's position
 * indexes arrIndustryValue. For the avatar, the camera writes to mFileTemp or a gallery pick is
 * copied there; the crop activity then works on that file, and a background task processes it
 * before display. Saving uploads mFileTemp when it exists, and onDestroy deletes it in the
 * background.
 */
package com.welrorio.www.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.nostra13.universalimageloader.core.ImageLoader;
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

public class EditPersonalInfoActivity extends BaseActivity {

	EditText etUserEmail, etUserCompany, etUserPhone, etUserNickname,
			etUserName, etUserChannelCode;

	private Spinner spIndustry;
	private Button btnRegister;
	private RoundedImageView ivAvatar;

	private CheckBox cbChairman, cbGeneralPosition, cbTraderDesktop,
			cbTraderServer, cbTraderlaptop, cbSellTeamLeader,
			cbAccountManager, cbTechPreManagerDesktop, cbTechManager,
			cbTechServer, cbOtherBusiness, cbOtherAdmin;
	/**
	 * Same order as arrPositionValue, so checkbox i stands for value i + 1.
	 */
	private CheckBox[] arrPosition;

	private final Integer[] arrPositionValue = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
			11, 12 };

	/**
	 * Each row is {id, label}; the spinner adapter lists labels in row order, so spinner position
	 * equals row index.
	 */
	private final String[][] arrIndustryValue = { { "1", "医疗卫生行业" },
			{ "2", "4-6级政教行业" }, { "3", "公交能行业" }, { "4", "邮电行业" },
			{ "5", "企业行业" }, { "6", "金融行业" }, { "7", "军工行业" }, { "8", "教育行业" },
			{ "9", "政府行业" } };

	/**
	 * Request codes that onActivityResult uses to tell camera, gallery and crop results apart.
	 */
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

	/**
	 * One file shared by the camera, the gallery copy, the crop and the upload; it becomes null
	 * when a crop returns no path.
	 */
	private File mFileTemp;
	private String pictureFilePath = "cnrelonlinewww" + File.separator
			+ "myPicture.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_personal_info);

		etUserEmail = (EditText) findViewById(R.id.etUserEmail);
		etUserCompany = (EditText) findViewById(R.id.etUserCompany);

		etUserPhone = (EditText) findViewById(R.id.etUserPhone);
		etUserNickname = (EditText) findViewById(R.id.etUserNickname);

		etUserName = (EditText) findViewById(R.id.etUserName);
		etUserChannelCode = (EditText) findViewById(R.id.etUserChannelCode);

		spIndustry = (Spinner) findViewById(R.id.spIndustry);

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

		arrPosition = new CheckBox[] { cbChairman, cbGeneralPosition,
				cbTraderDesktop, cbTraderServer, cbTraderlaptop,
				cbSellTeamLeader, cbAccountManager, cbTechPreManagerDesktop,
				cbTechManager, cbTechServer, cbOtherBusiness, cbOtherAdmin };

		// Every text change posts a lookup without a progress dialog; the company field gets the
		// returned name, or is cleared on failure or error.
		etUserChannelCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				new Ajax(EditPersonalInfoActivity.this,
						"common/getCompanyName") {
					@Override
					public void onSuccess(JsonData jsonData)
							throws JSONException {
						// The reply can arrive after the screen is closing.
						if (!isFinishing() && etUserCompany != null) {
							etUserCompany.setText(jsonData.addon
									.getString("company_name"));
						}
					}

					@Override
					public void onFailure(JsonData jsonData)
							throws JSONException {
						if (!isFinishing() && etUserCompany != null) {
							etUserCompany.setText("");
						}
					}

					@Override
					public void onError(String response) throws JSONException {
						if (!isFinishing() && etUserCompany != null) {
							etUserCompany.setText("");
						}
					}

				}.setEnableShowProgress(false)
						.addParam("channel_code", s.toString()).post();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		setIndustrySpinner();
		btnRegister.setOnClickListener(viewClickListener);

		mFileTemp = new File(FileUtils.getFullPath(this, pictureFilePath));
		
		ivAvatar.setOnClickListener(viewClickListener);
		
		initActivityHeader(this, R.string.personal_info, R.drawable.icon_back, 0);
		// Runs after the watcher is attached, so setting the saved channel code fires a lookup
		// that fills the company field.
		initCustomerData();
	}

	private void initCustomerData() {
		if (BaseApplication.customerBean != null) {
			CustomerBean customer = BaseApplication.customerBean;
			etUserEmail.setText(customer.email);
			etUserPhone.setText(customer.phone);
			etUserNickname.setText(customer.nickName);
			etUserName.setText(customer.name);
			etUserChannelCode.setText(customer.channelCode);
			
			for(int i = 0, len = arrIndustryValue.length; i < len;i++) {
				// Selects the row whose id matches the customer's industry; with no match the
				// spinner keeps its default selection.
				if (Integer.valueOf(arrIndustryValue[i][0]) == customer.industryCategoryId) {
					spIndustry.setSelection(i);
					break;
				}
			}
			
			// Commas on both ends make each id match whole. For positon "1,12", the string
			// ",1,12," contains ",1," and ",12," but not ",2,", so only checkboxes 0 and 11 get
			// checked.
			String pos = "," + customer.positon + ",";
			
			for(int i = 0, len = arrPositionValue.length; i < len;i++) {
				Integer v = arrPositionValue[i];
				
				if (pos.indexOf("," + v + ",") > -1) {
					arrPosition[i].setChecked(true);
				}
			}
			
			ImageLoader.getInstance().displayImage(customer.avatar, ivAvatar);
			
		}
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
			default:
				break;
			}
		}
	};

	private void setIndustrySpinner() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		for (int i = 0; i < arrIndustryValue.length; i++) {
			adapter.add(arrIndustryValue[i][1]);
		}
		spIndustry.setAdapter(adapter);
	}

	private void doRegister() {

		// Name and nickname must be filled. The company must be non-empty, which happens when the
		// channel code lookup succeeded, so the error is shown on the channel code field.
		if (FormValidator.notEmptyValidator(this, etUserName)
				&& FormValidator.notEmptyValidator(this, etUserNickname)) {
			if (!etUserCompany.getText().toString().equals("")) {

				ArrayList<String> jobValues = new ArrayList<String>();

				for (int i = 0, len = arrPosition.length; i < len; i++) {
					if (arrPosition[i].isChecked()) {
						jobValues.add(String.valueOf(arrPositionValue[i]));
					}
				}

				// At least one position must be checked before anything is sent.
				if (jobValues.size() == 0) {
					Toast.makeText(this, R.string.info_position_error_not_empty, Toast.LENGTH_SHORT).show();
					return ;
				}

				Ajax ajax = new Ajax(this, "data/editAccount") {
					@Override
					public void onSuccess(JsonData jsonData)
							throws JSONException {
						super.onSuccess(jsonData);
						Toast.makeText(EditPersonalInfoActivity.this, R.string.save_personal_info_success, Toast.LENGTH_SHORT).show();
					 
					}

					@Override
					public void onFailure(JsonData jsonData)
							throws JSONException {
						super.onFailure(jsonData);
					}
				};

				ajax.addParam("customer_name", etUserName.getText().toString())
						.addParam("customer_nickname",
								etUserNickname.getText().toString())
						.addParam("channel_code",
								etUserChannelCode.getText().toString())
						.addParam("industry_category_id",
								arrIndustryValue[spIndustry
										.getSelectedItemPosition()][0]);

				ajax.addArrayParam("customer_position", jobValues);

				// The avatar is sent only when the temp file exists, that is after a picture was
				// taken or picked.
				if (mFileTemp != null && mFileTemp.exists()) {
					ajax.addFileParam("customer_avatar", mFileTemp.getAbsolutePath());
				}
				ajax.post();
			} else {
				etUserChannelCode.setError(getString(R.string.company_code_error));
			}
		}

	}

	private void showPictureMenu() {
		// Menu key 0 opens the camera and key 1 opens the gallery.
		HashMap<Integer, String> menuItems = new HashMap<Integer, String>();
		menuItems.put(0, getResources().getString(R.string.take_picture));
		menuItems.put(1, getResources().getString(R.string.select_local_picture));
		
		CustomMenu.show(this, menuItems, new CustomMenu.OnMenuItemSelectedListener() {
			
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

	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			// EXTRA_OUTPUT makes the camera write straight into mFileTemp, so the result carries
			// no image data.
			Uri mImageCaptureUri = Uri.fromFile(mFileTemp);

			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					mImageCaptureUri);
			intent.putExtra("return-data", false);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			// If no camera app handles the intent, only a log entry is written.
			Log.d("welrorio", "cannot take picture", e);
		}
	}

	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 
		// Cancelled or failed results are ignored, and super is not called for them.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_GALLERY:

				try {
					// The picked image is copied into mFileTemp so the crop step can work on a
					// file path.
					InputStream inputStream = getContentResolver()
							.openInputStream(data.getData());
					FileOutputStream fileOutputStream = new FileOutputStream(
							mFileTemp);
					StringUtils.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();

					// Cropping starts only after the copy has finished; on any exception it is
					// skipped.
					startCropImage();

				} catch (Exception e) {
					e.printStackTrace();
					Log.e("welrorio", "Error while creating temp file", e);
				}

				break;
			case REQUEST_CODE_TAKE_PICTURE:
				startCropImage();
				break;
			case REQUEST_CODE_CROP_IMAGE:

				// A null path from the crop screen removes the temp file, so no avatar gets
				// uploaded.
				String path = data.getStringExtra(CropImage.IMAGE_PATH);

				if (path == null) {
					mFileTemp.delete();
					mFileTemp = null;
					return;
				}
				// The image work runs off the main thread, and the result is shown at the avatar
				// view's measured width afterwards.
				new AsyncTask<String, String, String>() {

					@Override
					protected void onPostExecute(String result) {
						ImageViewUtils.setImageViewWithPath(EditPersonalInfoActivity.this, 
								mFileTemp.getPath(), ivAvatar, ivAvatar.getMeasuredWidth());
					}

					@Override
					protected String doInBackground(String... params) {
						FileUtils.cropImageForRatio(EditPersonalInfoActivity.this,
								mFileTemp.getPath(), 300 , 1);
						return "";
					}
				}.execute("");
				break;
			case Constant.REQUEST_CODE_FOR_HOME:
				// Passes result 1 back to the caller and closes this screen.
				setResult(1);
				finish();
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The crop screen edits mFileTemp in place with a 1:1 aspect ratio.
	 */
	private void startCropImage() {

		Intent intent = new Intent(EditPersonalInfoActivity.this,
				CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, mFileTemp.getPath());
		intent.putExtra(CropImage.SCALE, true);

		intent.putExtra(CropImage.ASPECT_X, 1);
		intent.putExtra(CropImage.ASPECT_Y, 1);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	protected void onDestroy() {
		// Deletion runs in the background so leaving the screen does not wait on file I/O.
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				if (mFileTemp != null && mFileTemp.exists()) {
					mFileTemp.delete();
				}
				return null;
			}
		}.execute("");
		
		super.onDestroy();
	}

}
