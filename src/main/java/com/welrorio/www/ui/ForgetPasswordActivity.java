/*
 * Resets a forgotten password in two steps on one screen. First the phone number is validated and
 * posted to common/forgetPassword to send a code, and on success the first layout is replaced by
 * the second. There the new password, its confirmation and the code are checked and posted to
 * common/resetPassword. A 60-second CountDownTimer, built in onCreate and restarted on each
 * successful code request, keeps the resend button disabled while showing the remaining seconds,
 * and onDestroy cancels it.
 */
package com.welrorio.www.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.validator.FormValidator;

import org.json.JSONException;

/**
 * 忘记密码
 */
public class ForgetPasswordActivity extends BaseActivity {

	private View layoutStep1,layoutStep2;
	private EditText etPhone,etNewPassword,etConfirmPassword,etCode;
	private Button btnNext,btnSubmit,btnReGetCode;
	
	/**
	 * Base label of the resend button; the countdown appends the remaining seconds in brackets.
	 */
	private String regetCodeText;
	/**
	 * 倒计时类
	 */
	private CountDownTimer countDownTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		layoutStep1 = findViewById(R.id.layoutPsdStep1);
		layoutStep2 = findViewById(R.id.layoutPsdStep2);
		
		regetCodeText = getString(R.string.forget_password_reget);
		
		etPhone = (EditText) findViewById(R.id.etPhone);
		etNewPassword = (EditText) findViewById(R.id.etNewPassword);
		etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		etCode = (EditText) findViewById(R.id.etCode);
		btnNext = (Button)findViewById(R.id.btnNext);
		btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnReGetCode = (Button)findViewById(R.id.btnReGetCode);
		btnNext.setOnClickListener(viewClickListener);
		btnSubmit.setOnClickListener(viewClickListener);
		btnReGetCode.setOnClickListener(viewClickListener);
		
		initActivityHeader(this, R.string.forget_password_title,R.drawable.icon_back,0);
		initCountTimer();
	}

	/**
	 * 初始化倒计时类
	 */
	private void initCountTimer() {
		// Cancelling first stops an older timer from writing to the button after it has been
		// replaced.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// Runs for 60,000 ms in total with a tick every 1000 ms.
		countDownTimer = new CountDownTimer(60 * 1000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 59,400 ms left shows as 59.
				btnReGetCode.setText(regetCodeText + "("
						+ millisUntilFinished / 1000 + ")");

			}
			
			@Override
			public void onFinish() {
				// When the countdown ends, the button goes back to orange, is enabled again and
				// shows the plain label.
				btnReGetCode
						.setBackgroundResource(R.drawable.btn_orange);
				btnReGetCode.setEnabled(true);
				btnReGetCode.setText(regetCodeText);
			}
		};
	}

	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnNext:
					// Next and resend send the same request; the flag only decides whether the
					// step layouts are swapped.
					getCode(false);
					break;
				case R.id.btnReGetCode:
					getCode(true);
					break;
				case R.id.btnSubmit:
					setPassword();
					break;
			}
		}
	};
	
	/**
	 * 获取验证码
	 */
	private void getCode(final boolean isredo){
		if(FormValidator.phoneValidator(this,etPhone)) {
			new Ajax(this, "common/forgetPassword") {
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					//界面已被销毁
					if(isFinishing() || layoutStep1==null)
						return;
					
					// A resend keeps step 2 in place; only the first request moves the screen from
					// step 1 to step 2.
					if(!isredo) {
						layoutStep1.setVisibility(View.GONE);
						layoutStep2.setVisibility(View.VISIBLE);
					}
					// The timer starts only after the server accepts the request, so a failed send
					// leaves the resend button unchanged.
					startCountDownTimer();
					Toast.makeText(ForgetPasswordActivity.this, R.string.forget_password_send_code_succuss, Toast.LENGTH_SHORT).show();
				}
			}.addParam("customer_phone", etPhone.getText().toString()).post();
		}
	}
	
	/**
	 * 开始倒计时重置验证码
	 */
	private void startCountDownTimer() {
		// Disables the button and shows the (60) label before the timer's ticks take over.
		btnReGetCode.setBackgroundResource(R.drawable.btn_gray);
		btnReGetCode.setEnabled(false);
		btnReGetCode.setText(regetCodeText + "(" + 60 + ")");
		countDownTimer.start();
	}
	
	/**
	 * 设置密码
	 */
	private void setPassword(){
		// The checks run in order and stop at the first failure: new password filled in,
		// confirmation equal to it, code checked against length 6, code filled in.
		if(FormValidator.notEmptyValidator(this, etNewPassword) && 
		FormValidator.consistencyValidator(this, etNewPassword, etConfirmPassword) && 
		FormValidator.matchLengthValidator(this, etCode, 6, true) &&
		FormValidator.notEmptyValidator(this, etCode)) {
			new Ajax(this, "common/resetPassword") {
				@Override
				public void onSuccess(JsonData jsonData) throws JSONException {
					// 界面已被销毁
					if (isFinishing() || layoutStep1 == null)
						return;

					Toast.makeText(ForgetPasswordActivity.this,R.string.forget_password_set_password_succuss,Toast.LENGTH_SHORT).show();
					finishNow();
				}
			}.addParam("customer_password", etNewPassword.getText().toString()).addParam("code", etCode.getText().toString()).post();
		}
	}
	
    @Override
	protected void onDestroy() {
    	// Cancels the timer so its ticks stop touching the button once the screen is destroyed.
    	if(countDownTimer != null)
    		countDownTimer.cancel();
		super.onDestroy();
	}
	
}
