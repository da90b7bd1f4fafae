/*
 * Lets the signed-in user change their password. The click handler validates three fields and
 * posts the old and new password to the server. On success it updates the in-memory customer
 * record and the saved copy in shared preferences, then closes the screen.
 */
package com.welrorio.www.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.BaseActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.validator.FormValidator;

import org.json.JSONException;

public class ChangePasswordActivity extends BaseActivity {
	EditText etOldPsd, etNewPsd, etPsdConfirm;
	Button btnChangePsd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);		
		etOldPsd = (EditText)findViewById(R.id.etOldPassword);
		etNewPsd = (EditText)findViewById(R.id.etNewPassword);
		etPsdConfirm = (EditText)findViewById(R.id.etPasswordConfirm);		
		btnChangePsd = (Button)findViewById(R.id.btnSave);
		btnChangePsd.setOnClickListener(viewClickListener);
		
		initActivityHeader(this, R.string.change_password_title, R.drawable.icon_back, 0);
	}
	
	View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The checks run left to right and stop at the first failure, so the user sees one
			// problem at a time. The last check requires the new password and its confirmation to
			// match.
			if (FormValidator.notEmptyValidator(ChangePasswordActivity.this, etOldPsd)
					&& FormValidator.notEmptyValidator(ChangePasswordActivity.this, etNewPsd)
					&& FormValidator.notEmptyValidator(ChangePasswordActivity.this, etPsdConfirm)
					&& FormValidator.consistencyValidator(ChangePasswordActivity.this, etNewPsd, etPsdConfirm)) {
				new Ajax(ChangePasswordActivity.this, "data/changePassword") {
					
					@Override
					public void onSuccess(JsonData jsonData) throws JSONException {
						// The in-memory customer record is updated first so that the JSON written
						// on the next lines already carries the new password.
						BaseApplication.customerBean.password = etNewPsd.getText().toString();
						SharedPreferences.Editor editor = getSharedPreferences("welrorio", MODE_PRIVATE).edit();
						editor.putString("save_user", BaseApplication.customerBean.toJsonString());
						// The password is stored on its own only when the remember-password flag
						// is already set, which keeps that saved credential in step with the new
						// one. Otherwise only the user record is rewritten.
						if (getSharedPreferences("welrorio", MODE_PRIVATE).getBoolean("remember_psd", false)) {
							editor.putString("user_psd", etNewPsd.getText().toString());
						}
						editor.commit();
						
						Toast.makeText(ChangePasswordActivity.this, R.string.change_password_success, Toast.LENGTH_SHORT).show();
						finishNow();
					}
					
					@Override
					public void onFailure(JsonData jsonData) throws JSONException{
						super.onFailure(jsonData);
						Toast.makeText(ChangePasswordActivity.this, R.string.change_password_failure, Toast.LENGTH_SHORT).show();
					}
				}
				.addParam("customer_password", etOldPsd.getText().toString())
				.addParam("customer_password_new", etNewPsd.getText().toString())
				.post();
			}
		}
	};
}
