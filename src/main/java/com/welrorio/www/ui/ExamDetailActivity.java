/*
 * Runs a timed exam. loadData posts the exam id, adds one question field per entry of
 * question_list to a ViewFlipper and starts a countdown of exam_limit minutes. Next validates and
 * records the shown answer, then flips to the next question after a one-second delay. On the last
 * question, or when the timer runs out, doSubmit posts the value-map keys of every field together
 * with the start time and the elapsed duration. A successful submit shows the score panel and
 * makes finishNow set result 1; the isInExam, isInSubmit, isTimeFinish and isSubmitSuccess flags
 * control the back prompt, overlapping submits and that result.
 */
package com.welrorio.www.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.welrorio.www.base.AppHelper;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.field.BaseField;
import com.talvevio.field.FieldUtils;
import com.talvevio.field.ValidateCode;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamDetailActivity extends BaseFragmentActivity {

	private TextView tvIndex;
	private TextView tvTitle;
	private TextView tvRate;
	private Button btnNext;
	private ViewFlipper vfQuestions;
	private Button btnBack;
	private ProgressBar pbRate;
	private TextView tvCountdown;
	private TextView tvScore;
	private TextView tvDuration;
	/**
	 * One field per question, in the same order as the flipper's children, so the displayed child
	 * index addresses both.
	 */
	private ArrayList<BaseField> listFields = new ArrayList<BaseField>();
	/**
	 * Milliseconds remaining as of the last tick; it stays 0 until the first tick.
	 */
	private long timeLeft = 0;
	/**
	 * Average milliseconds allowed per question; for example, a 30-minute limit with 10 questions
	 * gives 180000.
	 */
	private float examQuestionCost = 0;
	/**
	 * One-based number of the shown question, written by setRate and used as the divisor in the
	 * pace check.
	 */
	private int currentQuestionIndex = 1; 
	private String examId;
	private CountDownTimer countDownTimer;
	/**
	 * Starts as the device time and is replaced by the server's current_time once the exam loads.
	 */
	private String answerBeginTime; 
	private static final int WARNING_TIME = 60 * 1000; // 最后一分钟的提醒开始
	private static final int SHOW_ANSWER_DELAY = 1000; // 答完，显示下一步骤的延时时间
	private Handler mHandler = new Handler();
	private long examDuration;
	private boolean isInExam = false; // 是否在考试过程中
	private boolean isSubmitSuccess = false; // 是否提交成功
	private View layoutScore;
	/**
	 * Set when the countdown ends, so that doSubmit can close the screen without posting when
	 * nothing was answered.
	 */
	private boolean isTimeFinish = false;
	/**
	 * True while a submit request is in flight, so the timer's onFinish does not start a second
	 * one.
	 */
	private boolean isInSubmit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_detail);
		tvIndex = (TextView) findViewById(R.id.tvIndex);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvRate = (TextView) findViewById(R.id.tvRate);
		btnNext = (Button) findViewById(R.id.btnNext);
		vfQuestions = (ViewFlipper) findViewById(R.id.vfQuestions);
		pbRate = (ProgressBar) findViewById(R.id.pbRate);
		tvCountdown = (TextView) findViewById(R.id.tvCountdown);
		btnBack = (Button) findViewById(R.id.btnBack);
		tvScore = (TextView) findViewById(R.id.tvScore);
		tvDuration = (TextView) findViewById(R.id.tvDuration);
		layoutScore = findViewById(R.id.layoutScore);
		btnNext.setOnClickListener(viewClickListener);
		btnBack.setOnClickListener(viewClickListener);

		answerBeginTime = TimeUtils.getTimeString();

		// loadData posts examId as exam_id, so it must be read first.
		this.examId = this.getIntent().getStringExtra("id");
		loadData();

		BaseActivity.initActivityHeader(this, R.string.exam_processing, R.drawable.icon_back, 0);
		AppHelper.initMessagePopInfo(this, null);
	}
	/**
	 * 加载数据
	 */
	private void loadData() {
		new Ajax(this, "data/getExamContent") {
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				// The response can arrive after the screen is closing; no views are built then.
				if (isFinishing() || tvTitle == null) return;
				JSONObject exam = jsonData.addon.getJSONObject("exam");
				tvTitle.setText(exam.getString("exam_title"));
				JSONArray jArrQuestions = exam.getJSONArray("question_list");
				int len = jArrQuestions.length();
				for (int i = 0; i < len; i++) {
					BaseField f = FieldUtils.getField(ExamDetailActivity.this, jArrQuestions.getJSONObject(i), i);
					// Adding views and fields in the same loop keeps flipper child i and
					// listFields.get(i) the same question.
					vfQuestions.addView(f.getView());
					listFields.add(f);
					f.hideIndex();
				}
				vfQuestions.setDisplayedChild(0);
				vfQuestions.setInAnimation(AnimationUtils.loadAnimation(ExamDetailActivity.this, R.anim.slide_in_right));
				vfQuestions.setOutAnimation(AnimationUtils.loadAnimation(ExamDetailActivity.this, android.R.anim.fade_out));

				int minute = exam.getInt("exam_limit");
				initCountTimer(minute);
				// The multiplication is done in int and then made float before the division; with
				// an empty question list the float division gives Infinity instead of throwing.
				examQuestionCost = minute * 60 * 1000 * 1.0f / listFields.size();
				setRate();
				// The submitted answer_time_begin therefore uses the server's clock, not the
				// device's.
				answerBeginTime = jsonData.addon.getString("current_time");
				// From here on, back asks before leaving.
				isInExam = true;
			}
			@Override
			public void onCommonFailure() {
				// The dialog cannot be cancelled, so confirming, which closes the screen, is the
				// only way out.
				CustomDialog d = new CustomDialog.Builder(ExamDetailActivity.this)
							.setTitle(R.string.error)
							.setMessage(R.string.exam_get_failure)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									ExamDetailActivity.this.finish();
									ExamDetailActivity.this.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
								}
							}).create();
				d.setCancelable(false);
				d.show();
			}
		}.addParam("exam_id", examId).post();
	}
	/**
	 * 初始化倒数定时器
	 * @param minute
	 */
	private void initCountTimer(int minute) {
		// Cancelling any earlier timer means two timers never tick at once.
		if (countDownTimer != null) countDownTimer.cancel();
		
		// For example, 30 minutes gives 1800000 ms.
		examDuration = minute * 60 * 1000;
		countDownTimer = new CountDownTimer(examDuration, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				tvCountdown.setText(AppHelper.getCountdownTimer(millisUntilFinished));
				timeLeft = millisUntilFinished;
				if (timeLeft < WARNING_TIME) { // 剩余最后60s
					tvCountdown.setTextColor(getResources().getColor(R.color.text_color_red));
				} else {
					// Pace check: the time used so far divided by the shown question number is
					// compared with the per-question budget. With a 180000 ms budget at question
					// 3, 500000 ms used gives 166667, which is green, and 600000 ms gives 200000,
					// which is yellow.
					if ((examDuration - timeLeft) * 1.0f / currentQuestionIndex < examQuestionCost) { // 剩余时间足够
						tvCountdown.setTextColor(getResources().getColor(R.color.text_color_green));
					} else {
						tvCountdown.setTextColor(getResources().getColor(R.color.text_color_yellow));
					}
				}
			}
			
			@Override
			public void onFinish() {
				isTimeFinish = true;
				tvCountdown.setText(R.string.exam_countdown);
				// If a submit is already in flight, the timer does not start another one.
				if (!isInSubmit) doSubmit();
			}
		};
		countDownTimer.start();
	}
	/**
	 * 停留题目索引相关信息
	 */
	private void setRate() {
		// Everything here comes from the flipper's displayed child, so it must run after showNext.
		int i = vfQuestions.getDisplayedChild() + 1;
		tvRate.setText(i + "/" + listFields.size());
		// For example, question 3 of 8 gives 37.5, which is cut down to 37.
		pbRate.setProgress((int) (i * 1.0 / listFields.size() * 100));
		// Once the button reads submit, the Next handler calls doSubmit instead of flipping.
		if (i == listFields.size()) { // 最后1道题
			btnNext.setText(R.string.exam_submit);
		}
		tvIndex.setText(String.format("%02d.", i));
		currentQuestionIndex = i;
	}
	/**
	 * 点击事件
	 */
	View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnNext: {
				int index = vfQuestions.getDisplayedChild();
				// An answer is recorded only when validate returns NO_ERROR; otherwise the tap
				// does nothing.
				if (!listFields.get(index).validate().equals(ValidateCode.NO_ERROR)) {
					return; // 验证失败
				} else {
					listFields.get(index).markAnswer(); // 验证成功，则记录答案
				}
				if (index < vfQuestions.getChildCount() - 1) {
					// Disabled during the delay so that repeated taps cannot skip a question or
					// record it twice.
					btnNext.setEnabled(false);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							vfQuestions.showNext();
							setRate();
							btnNext.setEnabled(true);
						}
					}, SHOW_ANSWER_DELAY);
				} else {
					// The last question has been answered, so it submits right away.
					doSubmit();
				}
				break;
			}
			case R.id.btnBack:
				finishNow();
				break;
			}
		}
	};
	
	private void doSubmit() {
		
		// Disabled so that no second submit starts; onComplete turns it back on unless the submit
		// succeeded.
		btnNext.setEnabled(false);
		
		final ArrayList<String> answerIds = new ArrayList<String>();
		// Only the map keys are sent, as answer ids, and values are ignored; keys repeated across
		// fields are sent as they are.
		for (BaseField f : listFields) {
			HashMap<String, String> map = f.getValueMap();
			Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				answerIds.add(entry.getKey());
			}
		}
		// When time ran out and no field holds a value, the screen closes without any request.
		if (isTimeFinish && answerIds.size() == 0) { // 时间结束，并且没有做的题目
			finishNow();
			return;
		}
		isInSubmit = true;
		// timeLeft comes from the last tick, so the elapsed time can lag by up to a second.
		final String strDuration = AppHelper.getDuration(examDuration - timeLeft);
		new Ajax(this, "data/submitAnswer", R.string.exam_submit_msg){
			@Override
			public void onSuccess(final JsonData jsonData) throws JSONException {
				// Stopping the timer first means its onFinish cannot trigger another submit after
				// a success.
				countDownTimer.cancel();
				if (isFinishing() || layoutScore == null) return;
				// The score panel appears after the same one-second delay used between questions.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						layoutScore.setVisibility(View.VISIBLE);
						try {
							tvScore.setText(jsonData.addon.getString("answer_point"));
							tvDuration.setText(getString(R.string.exam_duration, strDuration));
							JSONObject score = jsonData.addon.optJSONObject("score");
							if (score != null) {
								AppHelper.initMessagePopInfo(ExamDetailActivity.this, score);
							}
						} catch (Exception e) {
							
						}
						BaseActivity.setTextHeader(ExamDetailActivity.this, R.string.exam_finish_title);
					}
				}, SHOW_ANSWER_DELAY);
				// This flag makes finishNow set result 1 and keeps Next disabled in onComplete.
				isSubmitSuccess = true;
			}
			@Override
			public void onFailure(JsonData jsonData) throws JSONException {
				// On failure only a toast is shown; onComplete still clears isInExam, so back no
				// longer asks.
				Toast.makeText(ExamDetailActivity.this, R.string.exam_submit_failure, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onComplete() {
				// Clears both flags, so back no longer prompts. Next stays disabled only after a
				// successful submit, so a failed one can be retried.
				isInSubmit = false;
				isInExam = false;
				if (btnNext != null) {
					btnNext.setEnabled(!isSubmitSuccess);
				}
			}
		}.addParam("exam_id", examId)
		.addParam("answer_time_begin", answerBeginTime)
		.addParam("answer_duration", strDuration)
		.addArrayParam("answer", answerIds)
		.setProgressCancelable(false)
		.post();
	}
	/**
	 * 控制返回，考试中询问是否退出考试
	 */
	@Override
	public void leftHeaderIconClick() {
		// It asks only while isInExam is set, which is after loading and before any submit
		// completes; otherwise the screen closes at once.
		if (isInExam) {
			new CustomDialog.Builder(this)
			.setTitle(R.string.prompt)
			.setMessage(R.string.exam_exit_msg)
			.setPositiveButton(R.string.exam_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.exam_exit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finishNow();
				}
			})
			.create().show();
		} else {
			finishNow();
		}
	}
	/**
	 * 结束页面，提交成功时设置返回结果
	 */
	@Override
	public void finishNow() {
		// Result 1 is set only after a successful submit; in every other case no result is set
		// here.
		if (isSubmitSuccess) {
			setResult(1);
		}
		super.finishNow();
	}
	@Override
	protected void onDestroy() {
		// Cancelling stops ticks and onFinish from touching views or submitting after the activity
		// is gone.
		if (countDownTimer != null) countDownTimer.cancel();
		super.onDestroy();
	}
}
