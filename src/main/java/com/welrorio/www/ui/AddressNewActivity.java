/*
 * Form for creating an address, or editing one passed as a JSON string in the "address_bean"
 * extra. The region picker needs the district tree cached in BaseApplication.areaBean; if that is
 * missing, loadAreaData downloads it, parses it on a background task and then calls
 * initDistrictData. initDistrictData fills the form from the passed address and builds the region
 * dialog. Confirm validates the fields, requires a chosen district and posts to the create or edit
 * endpoint, returning the saved address with result code 1.
 */
package com.welrorio.www.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.bean.AddressBean;
import com.talvevio.bean.AreaBean;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.CustomRegionDialog;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.hud.ProgressHUD;
import com.talvevio.validator.FormValidator;

import org.json.JSONException;

public class AddressNewActivity extends BaseActivity {
	EditText etRecipientName;
	EditText etRecipientPhone;
	EditText etRecipientAddressContent;
	EditText etRecipientZipcode;
	Button btnComfirmAdd;
	EditText tvRegion;
	/**
	 * Non-null only when editing; it selects the endpoint, the extra "address_id" parameter and
	 * the toast messages.
	 */
	AddressBean addressBean;
	/**
	 * Null until the district tree is ready, so region taps before then do nothing and confirm
	 * reports that no district is chosen.
	 */
	CustomRegionDialog dialog;
	private boolean showSetDefault = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_new);
		this.init();
	}

	void init() {
		etRecipientName = (EditText) findViewById(R.id.etAddressName);
		etRecipientPhone = (EditText) findViewById(R.id.etAddressPhone);
		etRecipientAddressContent = (EditText) findViewById(R.id.etAddressDetail);
		etRecipientZipcode = (EditText) findViewById(R.id.etAddressZipcode);
		tvRegion = (EditText) findViewById(R.id.etAddressArea);
		
		btnComfirmAdd = (Button) findViewById(R.id.btnConfirmAdd);

		// The tree is cached application-wide, so it is downloaded at most once per process unless
		// parsing failed.
		if(BaseApplication.areaBean==null)
		{
			loadAreaData();
		}else
		{
			initDistrictData();
		}
		
		btnComfirmAdd.setOnClickListener(viewClickListener);
		tvRegion.setOnClickListener(viewClickListener);

		// The title is chosen from the raw extra because addressBean may not be parsed yet while
		// the tree is still loading.
		String strAddressBean = getIntent().getStringExtra("address_bean");
		this.initActivityHeader(
				this,
				strAddressBean != null ? R.string.address_edit_title
						: R.string.address_add_title, R.drawable.icon_back,
				0);
	}
	
	void initDistrictData()
	{
		// Parsing the address here, not in init, delays filling the form until the region dialog
		// can be built with its ids.
		String strAddressBean = getIntent().getStringExtra("address_bean");
		if (strAddressBean != null) {
			addressBean = AddressBean.getBean(strAddressBean);
			initValue();
		}
		
		buildRegionDialog();
	}

	void initValue() {
		etRecipientName.setText(addressBean.name);
		etRecipientPhone.setText(addressBean.phone);
		etRecipientAddressContent.setText(addressBean.content);
		etRecipientZipcode.setText(addressBean.zipcode);
		
		btnComfirmAdd.setText(R.string.address_edit);
		// The region field shows province, city and district titles joined with no separator.
		tvRegion.setText(addressBean.provinceTitle+addressBean.cityTitle+addressBean.districtTitle);
	}

	View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.etAddressArea:
				if (dialog != null)
					dialog.show();
				break;
			case R.id.btnConfirmAdd:
				// The && chain stops at the first failing check, so emptiness of all four fields
				// is checked before phone and zipcode format.
				if (FormValidator.notEmptyValidator(AddressNewActivity.this,
						etRecipientName)
						&& FormValidator.notEmptyValidator(
								AddressNewActivity.this, etRecipientPhone)
						&& FormValidator.notEmptyValidator(
								AddressNewActivity.this,
								etRecipientAddressContent)
						&& FormValidator.notEmptyValidator(
								AddressNewActivity.this, etRecipientZipcode)
						&& FormValidator
								.phoneValidator(AddressNewActivity.this,
										etRecipientPhone)
						&& FormValidator.zipcodeValidator(
								AddressNewActivity.this, etRecipientZipcode)) {
					// No region dialog yet, or a district id of "-1", means no district has
					// been chosen in the region dialog.
					if (dialog == null || dialog.districtId.equals("-1")) {
						Toast.makeText(AddressNewActivity.this,
								R.string.address_no_select_district,
								Toast.LENGTH_SHORT).show();
					} else {
						String url = "data/createAddress";
						if (addressBean != null)
							url = "data/editAddress";

						// The same request and handlers serve both create and edit; only the url
						// and the added address_id differ.
						Ajax ajax = new Ajax(AddressNewActivity.this, url) {
							@Override
							public void onSuccess(JsonData jsonData)
									throws JSONException {
								// Ignores a response that arrives once the screen is closing.
								if (!isFinishing() && tvRegion != null) {
									Toast.makeText(
											AddressNewActivity.this,
											addressBean != null ? R.string.address_edit_success
													: R.string.address_add_success,
											Toast.LENGTH_SHORT).show();
									// The saved address comes back in addon, and its raw data is
									// returned so the caller can use it without reloading.
									AddressBean address = AddressBean
											.getBean(jsonData.addon);
									Intent i = new Intent();
									i.putExtra("address", address.orginData);
									AddressNewActivity.this.setResult(1, i);
									finish();
									AddressNewActivity.this
											.overridePendingTransition(
													android.R.anim.fade_in,
													R.anim.slide_out_right);
								}
							}

							@Override
							public void onFailure(JsonData jsonData)
									throws JSONException {
								super.onFailure(jsonData);
								Toast.makeText(
										AddressNewActivity.this,
										addressBean != null ? R.string.address_edit_failure
												: R.string.address_add_failure,
										Toast.LENGTH_SHORT).show();
							}
						}.addParam("district_id", dialog.districtId)
								.addParam(
										"address_content",
										etRecipientAddressContent.getText()
												.toString())
								.addParam("address_zipcode",
										etRecipientZipcode.getText().toString())
								.addParam("address_name",
										etRecipientName.getText().toString())
								.addParam("address_phone",
										etRecipientPhone.getText().toString());

						// Only an edit identifies an existing address; a create lets the server
						// assign the id.
						if (addressBean != null) {
							ajax.addParam("address_id", addressBean.id);
						}
						ajax.post();
					}
				}
				break;
			}

		}

	};

	/**
	 * Builds the dialog once, preselecting the edited address's province, city and district ids.
	 * Its finish listener copies the chosen text into the region field, and touching outside does
	 * not dismiss it.
	 */
	private void buildRegionDialog() {
		if (dialog == null) {
			CustomRegionDialog.Builder builder = new CustomRegionDialog.Builder(
					this)
					.setFinishListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							tvRegion.setText(dialog.regionText);
						}
					});
			if (addressBean != null) {
				builder.initValues(addressBean.provinceId, addressBean.cityId,
						addressBean.districtId);
			}
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Closes with result 1 and no data, using the same exit animation as a successful save.
	 */
	public void updateDefaultAddress() {
		this.setResult(1);
		finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				R.anim.slide_out_right);
	}
	
	private void loadAreaData() {
		new Ajax(this,"data/getDistrictTree"){
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				if(!isFinishing()&&tvRegion!=null)
				{
					// Shows a progress indicator while the tree is parsed, because the parse may
					// take noticeable time.
					final ProgressHUD progressHUD = ProgressHUD.show(
							AddressNewActivity.this, "", true, true, null);
					// parse the district tree off the main thread
					new AsyncTask<JsonData, String, String>() {

						@Override
						protected String doInBackground(
								JsonData... params) {
							JsonData jsonData = params[0];

							try {
								// The result goes to the static cache; on a JSONException it stays
								// null, the stack trace is printed, and onPostExecute still runs.
								BaseApplication.areaBean = AreaBean
										.getBean(jsonData.addon
												.getJSONArray("data")
												.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}

							return null;
						}

						@Override
						protected void onPostExecute(String result) {
							// Runs on the main thread, where the form and dialog can be built, and
							// then removes the progress indicator.
							initDistrictData();
							progressHUD.dismiss();
						}
					}.execute(jsonData);
				}
			}
		}.post();
	}
}
