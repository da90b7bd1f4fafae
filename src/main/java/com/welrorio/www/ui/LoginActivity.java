/*
 * Shows a login form and restores its checkbox states and saved credentials from the private
 * preferences each time the screen resumes. The login button checks that both fields are
 * non-empty, then hands the typed name, the password and the two checkbox flags to
 * BaseActions.doLogin. A checkbox listener stops auto-login from staying on while
 * remember-password is off. Register and forgot-password open their screens for a result, and a
 * registration result code of 1 is passed back to this screen's caller before it closes.
 */
package com.welrorio.www.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.welrorio.www.base.AppHelper;
import com.welrorio.www.base.BaseActions;
import com.welrorio.www.base.Constant;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.custom.BaseActivity;
import com.talvevio.validator.FormValidator;

public class LoginActivity extends BaseActivity {
    EditText etUserName;
    EditText etUserPassword;
    CheckBox cbAutoLogin;
    CheckBox cbRememberPassword;
    Button btnLogin;
    Button btnToRegister;
    /**
     * Opened once in onCreate; onResume reads the keys auto_login, remember_psd, user_name and
     * user_psd from it.
     */
    SharedPreferences pref;
    private TextView tvForgetPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        pref = getSharedPreferences("welrorio", MODE_PRIVATE);
        etUserName = (EditText) findViewById(R.id.etUserName);
        etUserPassword = (EditText) findViewById(R.id.etUserPassword);
        cbAutoLogin = (CheckBox) findViewById(R.id.cbAutoLogin);
        cbRememberPassword = (CheckBox) findViewById(R.id.cbRememberPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnToRegister = (Button) findViewById(R.id.btnToRegister);
        tvForgetPassword = (TextView) findViewById(R.id.tvForgetPassword);

        // The listener fields are set by field initializers during construction, so they already
        // exist when onCreate attaches them here.
        btnLogin.setOnClickListener(viewClickListener);
        btnToRegister.setOnClickListener(viewClickListener);
        tvForgetPassword.setOnClickListener(viewClickListener);
        cbAutoLogin.setOnCheckedChangeListener(checkboxChangeListener);
        cbRememberPassword.setOnCheckedChangeListener(checkboxChangeListener);

        initActivityHeader(this, R.string.app_name, R.drawable.icon_back, 0);
        AppHelper.doCheckAppUpdate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The checkbox listeners are already attached, so the setChecked calls below can fire
        // them. Auto-login is applied first: with auto_login true and remember_psd false, checking
        // auto also checks remember, and the next line then clears remember, which clears auto, so
        // both boxes end unchecked.
        boolean isAutoLogin = pref.getBoolean("auto_login", false);
        boolean isRememberPassword = pref.getBoolean("remember_psd", false);
        String strUserName = pref.getString("user_name", "");
        String strUserPassword = pref.getString("user_psd", "");
        cbAutoLogin.setChecked(isAutoLogin);
        cbRememberPassword.setChecked(isRememberPassword);
        etUserName.setText(strUserName);
        etUserPassword.setText(strUserPassword);
    }

    View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnLogin:
                    // The && stops at the first empty field, so the password is validated only
                    // after the name passes.
                    if (FormValidator.notEmptyValidator(LoginActivity.this, etUserName)
                            && FormValidator.notEmptyValidator(LoginActivity.this, etUserPassword)) {
                        BaseActions.doLogin(LoginActivity.this, etUserName.getText().toString(), etUserPassword.getText().toString(),
                                cbRememberPassword.isChecked(), cbAutoLogin.isChecked(), true, null);
                    }
                    break;
                case R.id.btnToRegister:
                    Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                    startActivityForResult(i, Constant.REQUEST_CODE_FOR_REGISTER);
                    overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
                    break;
                case R.id.tvForgetPassword://忘记密码
                    i = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                    startActivityForResult(i, Constant.REQUEST_CODE_FOR_FORGET_PASSWORD);
                    overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
                    break;

            }
        }
    };


    CompoundButton.OnCheckedChangeListener checkboxChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.cbAutoLogin:
                    if (isChecked) { //如果自动登录被选中，则记住密码
                        // Setting remember to true re-enters this listener with isChecked true,
                        // which does nothing, so the two boxes cannot keep toggling each other.
                        cbRememberPassword.setChecked(true);
                    }
                    break;
                case R.id.cbRememberPassword:
                    if (!isChecked) {
                        // Clearing auto re-enters the listener with isChecked false, which does
                        // nothing, so auto-login implies remember-password after either box
                        // changes.
                        cbAutoLogin.setChecked(false);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a register result with resultCode 1 closes this screen, forwarding 1 to its caller;
        // forgot-password results and other codes leave it open.
        if (requestCode == Constant.REQUEST_CODE_FOR_REGISTER && resultCode == 1) {
            setResult(1);
            finish();
        }
    }


    @Override
    public void finishNow() {
        // When the screen was launched with a logout extra, exitApp is called before the normal
        // finish.
        if (getIntent().hasExtra("logout")) {
            BaseApplication.app.exitApp();
        }
        super.finishNow();
    }
}
