/*
 * Loads one survey from the server, builds a field view for each question inside a ViewFlipper,
 * and steps through them with next and previous buttons while setRate keeps the counter, progress
 * bar and button states current. feedbackId from the intent picks the mode. At 0 the user answers:
 * each next press validates the shown field, and the last press submits all answers. Above 0 an
 * earlier feedback is viewed: fields are filled, disabled and given per-option percentage bars.
 * listFields and the flipper children are kept in the same order, so the displayed child index
 * also indexes listFields.
 */
package com.welrorio.www.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.welrorio.www.base.Constant;
import com.welrorio.www.base.AppHelper;
import com.jalrito.www.R;
import com.talvevio.custom.BaseActivity;
import com.talvevio.custom.BaseFragmentActivity;
import com.talvevio.custom.CustomDialog;
import com.talvevio.field.BaseField;
import com.talvevio.field.FieldUtils;
import com.talvevio.field.ImageField;
import com.talvevio.field.ValidateCode;
import com.talvevio.http.Ajax;
import com.talvevio.http.JsonData;
import com.talvevio.utils.AndroidUtils;
import com.talvevio.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问卷答题
 */
public class SurveyDetailActivity extends BaseFragmentActivity {

	// 基础数据
	private String surveyId, feedbackTimeBegin;
	private int feedbackId = 0;// 操作类型，为0时处理，或则查看

	// 内容控件
	private Button btnBack, btnNext, btnPrev;
	private View layoutScore;
	private ViewFlipper vfQuestions;
	private TextView tvTitle, tvRate;
	private ProgressBar pbRate;

	// 已执行的问题
	private ArrayList<BaseField> listFields = new ArrayList<BaseField>();

	// 答题中
	private boolean inInSurvey = false, isSubmitSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey_detail);

		// 控件初始化
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvRate = (TextView) findViewById(R.id.tvRate);

		btnNext = (Button) findViewById(R.id.btnNext);
		btnPrev = (Button) findViewById(R.id.btnPrev);
		vfQuestions = (ViewFlipper) findViewById(R.id.vfQuestions);

		pbRate = (ProgressBar) findViewById(R.id.pbRate);

		btnBack = (Button) findViewById(R.id.btnBack);

		layoutScore = findViewById(R.id.layoutScore);

		btnNext.setOnClickListener(viewClickListener);
		btnPrev.setOnClickListener(viewClickListener);
		btnBack.setOnClickListener(viewClickListener);

		// The screen's opening time is recorded and sent with the submit as feedback_time_begin.
		feedbackTimeBegin = TimeUtils.getTimeString();// 开始答题时间
		surveyId = this.getIntent().getStringExtra("id");// 问卷ID
		feedbackId = this.getIntent().getIntExtra("feedback_id", 0);// 反馈ID

		loadData();

		BaseActivity.initActivityHeader(this,
				feedbackId == 0 ? R.string.survey_processing_title
						: R.string.survey_view_title, R.drawable.icon_back, 0);

		AppHelper.initMessagePopInfo(this, null);
	}

	/**
	 * 初始数据加载
	 */
	private void loadData() {
		String url = "data/getSurveyContent";
		if (feedbackId > 0) {
			url = "data/getFeedbackContent";
		}
		Ajax ajax = new Ajax(this, url) {
			@Override
			public void onSuccess(JsonData jsonData) throws JSONException {
				// The response can arrive after the activity has finished; views are then left
				// untouched.
				if (isFinishing() || tvTitle == null) {
					return;
				};

				JSONObject survey = jsonData.addon.getJSONObject("survey");

				tvTitle.setText(survey.getString("survey_title"));

				JSONArray jArrQuestions = survey.getJSONArray("question_list");
				int len = jArrQuestions.length();
				// Question i is turned into a field and added to both the flipper and listFields
				// in the same pass, which keeps child i and listFields entry i the same question.
				for (int i = 0; i < len; i++) {
					JSONObject question = jArrQuestions.getJSONObject(i);
					BaseField f = FieldUtils.getField(
							SurveyDetailActivity.this, question, i);
					vfQuestions.addView(f.getView());

					listFields.add(f);

					// In view mode the stored answer is loaded and locked, and the option
					// statistics are shown under it.
					if (feedbackId > 0) {
						f.initValue();
						f.disable();
						f.addFooterView(getProgressWrapView(f));
					}

				}

				vfQuestions.setDisplayedChild(0);

				setRate();

				// This flag is set only after a successful load, so leaving before the data
				// arrives, or after a failure, skips the exit confirmation.
				inInSurvey = true;
			}

			@Override
			public void onCommonFailure() {
				// 异常提示，点击确定后关闭此页面
				CustomDialog d = new CustomDialog.Builder(
						SurveyDetailActivity.this)
						.setTitle(R.string.error)
						.setMessage(R.string.survey_get_failure)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										SurveyDetailActivity.this.finish();
										SurveyDetailActivity.this
												.overridePendingTransition(
														android.R.anim.fade_in,
														R.anim.slide_out_right);
									}
								}).create();
				// The dialog cannot be cancelled, so its confirm button, which closes the page, is
				// the only way out.
				d.setCancelable(false);
				d.show();
			}
		};
		if (feedbackId > 0) {
			ajax.addParam("feedback_id", "" + feedbackId);
		} else {
			ajax.addParam("survey_id", surveyId);
		}
		ajax.post();
	}

	/**
	 * 设置答题进度
	 */
	private void setRate() {
		// Example: with 10 questions and child 2 shown, i = 3, the text reads "3/10" and the
		// progress is (int)(3 * 1.0 / 10 * 100) = 30.
		int i = vfQuestions.getDisplayedChild() + 1;
		tvRate.setText(i + "/" + listFields.size());
		pbRate.setProgress((int) (i * 1.0 / listFields.size() * 100));
		if (i == listFields.size()) {// 最后一道
			if (feedbackId == 0) {// 数据处理
				btnNext.setText(R.string.survey_submit);// 提交答案
			} else {
				btnNext.setEnabled(false);
				btnNext.setBackgroundResource(R.drawable.btn_gray);
			}
		} else if (i == listFields.size() - 1) {// 倒数第二道
			if (feedbackId > 0) {
				btnNext.setEnabled(true);
				btnNext.setBackgroundResource(R.drawable.btn_red);
			}
			btnNext.setText(R.string.next_question);// 下一题
		}

		// 上一题
		if (i == 1) {// 第一道题目
			btnPrev.setEnabled(false);
			btnPrev.setBackgroundResource(R.drawable.btn_gray);
		} else if (i == 2) {
			btnPrev.setEnabled(true);
			btnPrev.setBackgroundResource(R.drawable.btn_red);
		}

	}

	/**
	 * 点击提交
	 */
	private void doSubmit() {
		// The button is enabled again when the dialog is cancelled or the request's onComplete
		// runs.
		btnNext.setEnabled(false);// 防止多次点击

		// 检查最后一个问题是否已答题
		BaseField fLast = listFields.get(listFields.size() - 1);
		// Only the last field is checked here, because every earlier field was validated when next
		// was pressed on it.
		if (feedbackId == 0/* 查看的时候不检测答案有效性 */
				&& !fLast.validate().equals(ValidateCode.NO_ERROR)) {
			return;
		}

		// 提交数据
		CustomDialog d = new CustomDialog.Builder(SurveyDetailActivity.this)
				.setTitle(R.string.prompt)
				.setMessage(R.string.survey_submit_confirm_msg)
				.setPositiveButton(R.string.survey_submit,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// 提交服务器
								Ajax ajax = new Ajax(SurveyDetailActivity.this,
										"data/submitFeedback",
										R.string.survey_submit_msg) {
									@Override
									public void onSuccess(JsonData jsonData)
											throws JSONException {
										// 显示分数,//结果效验判断
										if (isFinishing()
												|| layoutScore == null) {
											return;
										}

										layoutScore.setVisibility(View.VISIBLE);// 显示分数
										JSONObject score = jsonData.addon
												.optJSONObject("score");
										if (score != null) {// 有显示分数
											AppHelper.initMessagePopInfo(
													SurveyDetailActivity.this,
													score);
										}
										// finishNow reads this flag to set result 1.
										isSubmitSuccess = true;
										BaseActivity
												.setTextHeader(
														SurveyDetailActivity.this,
														R.string.survey_finish_title);
									}

									@Override
									public void onFailure(JsonData jsonData)
											throws JSONException {
										Toast.makeText(
												SurveyDetailActivity.this,
												R.string.exam_submit_failure,
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onComplete() {
										// Clearing inInSurvey makes leaving after a submit skip
										// the exit confirmation.
										inInSurvey = false;
										if (btnNext != null) {
											btnNext.setEnabled(true);
										}
									}
								}.addParam("survey_id", surveyId)
										.addParam("feedback_time_begin",
												feedbackTimeBegin)
										.setProgressCancelable(false);

								// Each field's value map is flattened into request parameters.
								// Image fields are sent as files named image[key]; all other
								// fields become feedback[key], so key "5" is sent as feedback[5].
								for (BaseField f : listFields) {
									HashMap<String, String> map = f
											.getValueMap();
									Iterator<Map.Entry<String, String>> iter = map
											.entrySet().iterator();
									while (iter.hasNext()) {
										Map.Entry<String, String> entry = iter
												.next();
										String key = entry.getKey();
										String value = entry.getValue();

										if (f.getType().equals(
												FieldUtils.FieldType.IMAGE)) {
											ajax.addFileParam("image[" + key
													+ "]", value);
										} else {
											ajax.addParam("feedback[" + key
													+ "]", value);
										}
									}
								}
								ajax.post();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								btnNext.setEnabled(true);
							}
						}).create();
		d.setCancelable(false);
		d.show();
	}

	@Override
	public void leftHeaderIconClick() {
		// Confirmation is only asked while answering a survey whose questions have loaded.
		if (feedbackId == 0 && inInSurvey) {// 新问卷做答
			// 退出提示
			new CustomDialog.Builder(this)
					.setTitle(R.string.prompt)
					.setMessage(R.string.survey_exit_msg)
					.setPositiveButton(R.string.survey_continue,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.survey_exit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finishNow();
								}
							}).create().show();
		} else {
			finishNow();
		}
	}

	/**
	 * 查看问卷时答题结果进度显示
	 */
	private View getProgressWrapView(BaseField f) throws JSONException {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		int padding10 = AndroidUtils.dip2px(this, 10);
		// The bar's full width is the screen width minus ten paddings (100dp). Example: on a 1080
		// px screen where 10dp is 30 px, fullWidth = 1080 - 300 = 780 px.
		int fullWidth = AndroidUtils.getScreenSize(this)[0] - padding10 * 10;
		layout.setPadding(padding10, padding10, padding10, padding10);

		if (f.getType() == FieldUtils.FieldType.CHECKBOXGROUP
				|| f.getType() == FieldUtils.FieldType.RADIOGROUP) {
			JSONArray options = f.getOptions();
			if (options != null) {
				for (int i = 0; i < options.length(); i++) {
					View wrap = AndroidUtils.getViewByLayoutId(this,
							R.layout.layout_item_progress);
					TextView tvIndex = (TextView) wrap
							.findViewById(R.id.tvIndex);
					TextView tvProgress = (TextView) wrap
							.findViewById(R.id.tvProgress);
					TextView tvPercent = (TextView) wrap
							.findViewById(R.id.tvPercent);

					layout.addView(wrap);

					JSONObject jObj = options.optJSONObject(i);
					if (jObj != null) {
						tvIndex.setText(AppHelper.getOptionPrefix(i));
						// percent is a fraction: 0.25 gives a bar of round(780 * 0.25) = 195 px
						// and the label "25%". A missing percent reads as "0". A non-numeric value
						// makes Float.valueOf throw NumberFormatException.
						float percent = Float.valueOf(
								jObj.optString("percent", "0")).floatValue();

						// The width is written into the existing layout params before the view is
						// laid out, so it applies at the first layout.
						tvProgress.getLayoutParams().width = Math
								.round(fullWidth * percent);
						tvPercent.setText(((int) (percent * 100)) + "%");
					}
				}
				return layout;
			}
		}
		return layout;
	}

	@Override
	public void finishNow() {
		// Result 1 is set only after a successful submit; otherwise the caller receives the
		// default result.
		if (isSubmitSuccess) {// 完成后才提示
			setResult(1);
		}
		super.finishNow();
	}

	/**
	 * Intent返回拍照处理回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The photo is applied to the field currently shown. Nothing happens if that field is not
		// an image field.
		if (requestCode == Constant.REQUEST_CODE_FOR_CAMERA
				&& resultCode == RESULT_OK) {
			int index = vfQuestions.getDisplayedChild();
			BaseField f = listFields.get(index);
			if (f.getType().equals(FieldUtils.FieldType.IMAGE)) {
				((ImageField) f).setImage();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Only image fields are released; other field types need no cleanup here.
		for (BaseField f : listFields) {
			if (f.getType().equals(FieldUtils.FieldType.IMAGE)) {
				((ImageField) f).destory();
			}
		}
		super.onDestroy();
	}

	/**
	 * 控件点击事件
	 */
	View.OnClickListener viewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = vfQuestions.getDisplayedChild();
			switch (v.getId()) {
			case R.id.btnNext:// 下一题/提交答案
				// In view mode answers are not validated, so next always advances.
				if (feedbackId > 0
						|| (listFields.get(index).validate()
								.equals(ValidateCode.NO_ERROR))) {// 答案效验通过
					// On the last child, next submits in answer mode and does nothing in view
					// mode, where setRate has already disabled the button.
					if (index < vfQuestions.getChildCount() - 1) {// 动画
						vfQuestions
								.setInAnimation(AnimationUtils.loadAnimation(
										SurveyDetailActivity.this,
										R.anim.slide_in_right));
						vfQuestions.setOutAnimation(AnimationUtils
								.loadAnimation(SurveyDetailActivity.this,
										android.R.anim.fade_out));

						vfQuestions.showNext();
					} else {// 提交处理
						if (feedbackId == 0) {
							doSubmit();
						}
					}
					setRate();// 设置进度
				}
				break;
			case R.id.btnPrev:// 上一题
				// On the first question previous does nothing; setRate keeps it disabled there.
				if (index > 0) {
					vfQuestions
							.setInAnimation(AnimationUtils.loadAnimation(
									SurveyDetailActivity.this,
									android.R.anim.fade_in));
					vfQuestions.setOutAnimation(AnimationUtils.loadAnimation(
							SurveyDetailActivity.this, R.anim.slide_out_right));
					vfQuestions.showPrevious();
					setRate();// 设置进度
				}
				break;
			case R.id.btnBack:// 返回按钮
				finishNow();
				break;
			}
		}
	};
}
