/*
 * Robolectric tests drive the training, exam and survey screens against a test server, checking
 * list contents, detail pages, submitted answers and the points each action adds to the account.
 * Every test starts signed in. Screens are reached either by tapping a home-grid cell and
 * following the activity it starts (`next`), or by building the activity directly with an "id"
 * extra. Points are checked as the difference between `score()` before and after, read from the
 * server's stored account. The helpers at the end find a pager tab's list, the question a
 * ViewFlipper shows, its text input and row texts, so the tests stay short.
 */
package com.welrorio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.daldetro.cachemanager.CacheManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.jalrito.www.R;
import com.talvevio.http.Ajax;
import com.talvevio.utils.WebViewUtils;
import com.welrorio.www.fragment.TrainListFragment;
import com.welrorio.www.ui.AccountManagerActivity;
import com.welrorio.www.ui.ExamActivity;
import com.welrorio.www.ui.ExamDetailActivity;
import com.welrorio.www.ui.ExamHistoryActivity;
import com.welrorio.www.ui.ExamHistoryDetailActivity;
import com.welrorio.www.ui.HomeActivity;
import com.welrorio.www.ui.SurveyActivity;
import com.welrorio.www.ui.SurveyDetailActivity;
import com.welrorio.www.ui.TrainActivity;
import com.welrorio.www.ui.TrainDetailActivity;
import com.welrorio.www.ui.TrainImageGallaryActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowToast;

public class LearningTest extends AppTestCase {

	@Before
	public void signedIn() {
		// Runs before each test, so every screen below is opened by an already signed-in account.
		signIn();
	}

	@Test
	public void trainingsListByCategoryAndExpiry() {
		// The first home cell leads to the training screen, and `next` returns the activity that
		// tap started.
		TrainActivity train = next(cell(R.id.tvHomeCell0), TrainActivity.class);
		// The solution pager holds two tabs, 0 and 1, each with its own training list.
		ListView products = list(train, R.id.pagerSolution, 0);
		ListView manners = list(train, R.id.pagerSolution, 1);
		// The lists load asynchronously, so the check polls until each shows its single seeded
		// training.
		waitFor(() -> rows(products) == 1 && rows(manners) == 1);
		assertEquals("新品销售话术 商务礼仪", title(products) + " " + title(manners));
		// The expired radio button switches to the category pager, whose first tab lists expired
		// trainings.
		train.findViewById(R.id.rbExpired).performClick();
		ListView expired = list(train, R.id.pagerCategory, 0);
		waitFor(() -> rows(expired) == 1);
		assertEquals("旧版产品话术", title(expired));
		// Position 1 is the first training, just past the list's header row.
		products.performItemClick(null, 1, 0);
		// The training detail is started for a result and gets the tapped training's id, "1" here.
		assertEquals("1", shadowOf(train).getNextStartedActivityForResult().intent.getStringExtra("id"));
	}

	@Test
	public void trainingTabsKeepTheirListsAfterRecreation() {
		// `recreate()` rebuilds the activity as a configuration change does, and the restored tab
		// fragment is found by the "android:switcher:<pager id>:<position>" tag that
		// FragmentPagerAdapter gives it.
		TrainActivity train = Robolectric.buildActivity(TrainActivity.class).setup().recreate().get();
		View shown = train.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerSolution + ":1").getView();
		ListView manners = list(shown.findViewById(R.id.lvContent));
		waitFor(() -> rows(manners) == 1);
		assertEquals("商务礼仪", title(manners));
	}

	@Test
	public void trainingListPagesAgainAfterReloadRefreshesAllAndEndsAFailedPull() throws Exception {
		// Seeds 25 trainings so that the list has enough rows for paging to be exercised.
		fill("trainings", "training_id", 25);
		TrainActivity train = next(cell(R.id.tvHomeCell0), TrainActivity.class);
		ListView lv = list(train, R.id.pagerSolution, 0);
		// The first tab's fragment, whose `refreshData` is passed in as the reload step.
		TrainListFragment f = (TrainListFragment) ((FragmentPagerAdapter) ((ViewPager) train.findViewById(R.id.pagerSolution)).getAdapter()).getItem(0);
		// The list's grandparent is the pull-to-refresh container, and "data/getTrainingList"
		// names the request whose failure a pull must survive.
		checkListPaging((View) lv.getParent().getParent(), f::refreshData, "data/getTrainingList");
	}

	@Test
	public void trainingGrantsPointsOnceOpensExamGalleryAndShare() throws Exception {
		// Read first, so the grant can be checked as an exact difference of 10.
		int before = score();
		TrainDetailActivity detail = open(TrainDetailActivity.class, "1");
		waitFor(() -> text(detail, R.id.tvTitle).equals("新品销售话术"));
		WebView wv = ((PullToRefreshWebView) detail.findViewById(R.id.wvContent)).getRefreshableView();
		// The page is built as HTML loaded with a base URL, and it must carry both the training
		// text and the train.js script.
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("先讲使用场景") && html.contains("train.js"));
		// The first opening grants 10 points and announces them in the pop-up.
		assertTrue(pop(detail).contains("获得10积分"));
		// Opening the same training a second time must leave the score at before + 10, proving the
		// points are granted once.
		waitFor(() -> text(open(TrainDetailActivity.class, "1"), R.id.tvTitle).length() > 0);
		assertEquals(before + 10, score());

		String[] images = { server.baseUrl() + "files/train1_a.png", server.baseUrl() + "files/train1_b.png" };
		((WebViewUtils.JsInterface) shadowOf(wv).getJavascriptInterface("android")).showImageGallary(1, images);
		Intent gallery = shadowOf(detail).getNextStartedActivity();
		// One concatenated string checks the gallery's class, its index 1 and the second image URL
		// together.
		assertEquals(TrainImageGallaryActivity.class.getName() + 1 + images[1], gallery.getComponent().getClassName()
				+ gallery.getIntExtra("index", 0) + gallery.getStringArrayListExtra("images").get(1));

		// The header button starts the training's exam, training 1 leading to exam "1".
		detail.findViewById(R.id.btnActionHeader).performClick();
		Intent exam = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(ExamDetailActivity.class.getName() + " 1", exam.getComponent().getClassName() + " " + exam.getStringExtra("id"));

		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = target.activityInfo.name = "share.target";
		// Registers one activity for plain-text ACTION_SEND, so the share intent has a target to
		// resolve to.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
		detail.findViewById(R.id.ibRightHeader).performClick();
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text starts with the training's public URL and then its description.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(server.baseUrl() + "training/1 向客户介绍新品"));
		waitFor(() -> app().getString(R.string.share_completed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pointsPopUpOfARotatedTrainingIsLeftAlone() {
		ActivityController<TrainDetailActivity> rotated = Robolectric.buildActivity(TrainDetailActivity.class,
				new Intent(app(), TrainDetailActivity.class).putExtra("id", "1")).setup();
		// Waits until the pop-up shows its 10 points before tearing the screen down.
		waitFor(() -> pop(rotated.get()).contains("获得10积分"));
		rotated.pause().stop().destroy();
		// Runs the pop-up's delayed work 8 seconds on, against the destroyed activity, and the
		// test passes as long as that does not throw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
	}

	@Test
	public void trainingWithoutAnExamShowsAndBackStepsBackInThePage() throws Exception {
		BasicClientCookie lang = new BasicClientCookie("lang", "zh");
		// The cookie's domain is set to the server's host, so the store matches it to that
		// server's requests.
		lang.setDomain(URI.create(server.baseUrl()).getHost());
		Ajax.myCookieStore.addCookie(lang);
		// as cached from a reply that had no exam id
		CacheManager.getInstance(app()).write(new JSONObject().put("training_title", "商务礼仪"), "train_detail_2");
		// With the detail read from that cache entry, the screen has no exam id.
		TrainDetailActivity detail = open(TrainDetailActivity.class, "2");
		// Without an exam id, the header button that would start an exam stays hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.btnActionHeader).getVisibility());
		String cookies = CookieManager.getInstance().getCookie("http://www.app-host.example/");
		// The WebView's cookie manager must hold both the session SID and the lang cookie copied
		// from the Ajax store, and the message shows the whole cookie string on failure.
		assertTrue(cookies, cookies.contains("SID=") && cookies.contains("lang=zh"));

		WebView wv = ((PullToRefreshWebView) detail.findViewById(R.id.wvContent)).getRefreshableView();
		// the shown content, then a page a link in it led to
		shadowOf(wv).pushEntryToHistory("file:///android_asset/");
		shadowOf(wv).pushEntryToHistory(server.baseUrl() + "training/2");
		// With two history entries, back moves the WebView back once instead of finishing the
		// screen.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void examTakenQuestionByQuestionGetsMarkPointsAndResult() throws Exception {
		int before = score();
		// Home cell 4 leads to the exam list.
		ExamActivity exams = next(cell(R.id.tvHomeCell4), ExamActivity.class);
		ListView open = list(exams, R.id.pager, 0);
		waitFor(() -> rows(open) == 1);
		open.performItemClick(null, 1, 0);
		ExamDetailActivity exam = next(exams, ExamDetailActivity.class);
		// "1/5" reads as question 1 of 5.
		waitFor(() -> text(exam, R.id.tvRate).equals("1/5"));
		exam.findViewById(R.id.btnNext).performClick();
		// Next with no answer shows the not-empty toast and stays on question 1.
		assertEquals(app().getString(R.string.not_empty_error), ShadowToast.getTextOfLatestToast());
		assertEquals("1/5", text(exam, R.id.tvRate));

		// Answers the choice question by clicking its option view, found by numeric id.
		exam.findViewById(111).performClick();
		nextQuestion(exam, "2/5");
		exam.findViewById(121).performClick();
		nextQuestion(exam, "3/5");
		// The third question takes a text answer.
		edit(question(exam)).setText("场景化介绍");
		nextQuestion(exam, "4/5");
		// The fourth question takes a photo, written as a 100 × 75 JPEG into the file the camera
		// was asked to fill.
		writePhoto(camera(exam), 100);
		nextQuestion(exam, "5/5");
		// Next on the last question submits the exam.
		exam.findViewById(R.id.btnNext).performClick();
		scoreShown(exam);
		assertEquals("50", text(exam, R.id.tvScore));
		assertTrue(pop(exam).contains("获得20积分"));
		assertEquals(before + 20, score());
		// The server stores the same mark, 50, on the new answer record, answer_id "3".
		assertEquals("50", server.store().find("exam_answers", "answer_id", "3").getString("answer_point"));
		exam.findViewById(R.id.btnBack).performClick();
		// Back hands result code 1 to the exam list.
		assertEquals(1, shadowOf(exam).getResultCode());
	}

	@Test
	public void examListPagesAgainAfterReloadAndEndsAFailedPull() throws Exception {
		// Seeds 25 exams so that the exam list has more than one page.
		fill("exams", "exam_id", 25);
		ExamActivity exams = next(cell(R.id.tvHomeCell4), ExamActivity.class);
		View ptr = (View) list(exams, R.id.pager, 0).getParent().getParent();
		// The reload step opens the first exam and returns result code 1 to the list, as the
		// exam's back button does.
		checkListPaging(ptr, () -> {
			list(ptr).performItemClick(null, 1, 0);
			shadowOf(exams).receiveResult(shadowOf(exams).getNextStartedActivityForResult().intent, 1, null);
		}, "data/getExamList");
	}

	@Test
	public void examAndSurveyTabsReloadTheShownListsAfterRecreation() {
		// Built and then recreated, so the tabs are checked after a configuration change.
		ExamActivity exams = Robolectric.buildActivity(ExamActivity.class).setup().recreate().get();
		// The expired tab is pager page 1 on both the exam and the survey screens.
		exams.findViewById(R.id.rbExpired).performClick();
		ListView expired = list(exams, R.id.pager, 1);
		waitFor(() -> rows(expired) == 1);
		assertEquals("服务规范考核", title(expired));
		SurveyActivity surveys = Robolectric.buildActivity(SurveyActivity.class).setup().recreate().get();
		surveys.findViewById(R.id.rbExpired).performClick();
		ListView answered = list(surveys, R.id.pager, 1);
		waitFor(() -> rows(answered) == 1);
		assertEquals("门店陈列调研", title(answered));
	}

	@Test
	public void examSubmitsByItselfWhenTimeRunsOut() {
		// Exam "2" has a single question, hence "1/1".
		ExamDetailActivity exam = open(ExamDetailActivity.class, "2");
		waitFor(() -> text(exam, R.id.tvRate).equals("1/1"));
		exam.findViewById(211).performClick();
		// Advancing the main looper 61 seconds lets the countdown run out, so the exam submits
		// itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// Once time is up, the countdown shows the exam_countdown string again.
		assertEquals(app().getString(R.string.exam_countdown), text(exam, R.id.tvCountdown));
		scoreShown(exam);
		assertEquals("100", text(exam, R.id.tvScore));
	}

	@Test
	public void failedExamSubmitCanBeRetried() throws Exception {
		ExamDetailActivity exam = open(ExamDetailActivity.class, "2");
		waitFor(() -> text(exam, R.id.tvRate).equals("1/1"));
		exam.findViewById(212).performClick();
		JSONObject row = server.store().find("exams", "exam_id", "2");
		// Renaming the exam's id in the server's store makes the next submit fail.
		row.put("exam_id", "withdrawn");
		exam.findViewById(R.id.btnNext).performClick();
		waitFor(() -> app().getString(R.string.exam_submit_failure).equals(ShadowToast.getTextOfLatestToast()));
		// After a failed submit, Next stays enabled so the user can retry.
		assertTrue(exam.findViewById(R.id.btnNext).isEnabled());
		// Restoring the id lets the retry succeed.
		row.put("exam_id", "2");
		exam.findViewById(R.id.btnNext).performClick();
		scoreShown(exam);
		assertEquals("0", text(exam, R.id.tvScore));
		// After a successful submit, Next is disabled, so the exam cannot be sent twice.
		assertFalse(exam.findViewById(R.id.btnNext).isEnabled());
	}

	@Test
	public void examHistoryFromHubShowsEachTry() {
		// Home cell 9 opens the account hub.
		AccountManagerActivity hub = next(cell(R.id.tvHomeCell9), AccountManagerActivity.class);
		hub.findViewById(R.id.tvExamHistory).performClick();
		ExamHistoryActivity history = next(hub, ExamHistoryActivity.class);
		ListView lv = list(history.findViewById(R.id.lvContent));
		waitFor(() -> rows(lv) == 1);
		// The columns read name, average mark and total score.
		assertEquals("服务规范考核 80 10", columns(lv));
		lv.performItemClick(null, 1, 0);
		ListView tries = list(next(history, ExamHistoryDetailActivity.class).findViewById(R.id.lvContent));
		assertEquals(2, rows(tries));
		// Each try's row shows its start time, mark and score.
		assertEquals("2020-05-10 09:00:00 60 10", columns(tries));
	}

	@Test
	public void examHistoryPagesAgainAfterReloadAndEndsAFailedPull() throws Exception {
		// Seeds 25 exam answers so that the history list has more than one page.
		fill("exam_answers", "exam_id", 25);
		AccountManagerActivity hub = next(cell(R.id.tvHomeCell9), AccountManagerActivity.class);
		hub.findViewById(R.id.tvExamHistory).performClick();
		View ptr = next(hub, ExamHistoryActivity.class).findViewById(R.id.lvContent);
		// The history screen has no tabs, so the reload-paging and failed-pull checks are run
		// separately on its pull container.
		checkPagingAfterReload(ptr);
		checkPullEndsOnFailure(ptr, "data/getCustomerExamList");
	}

	/** A 4000 px photo samples to exactly the 500 px ImageField crops to, so no new bitmap is made */
	@Test
	@Config(shadows = DeviceBitmap.class)
	public void surveyAnsweredWithTextAndPhotoGrantsPoints() throws Exception {
		int before = score();
		// Home cell 7 leads to the survey list.
		SurveyActivity surveys = next(cell(R.id.tvHomeCell7), SurveyActivity.class);
		ListView open = list(surveys, R.id.pager, 0);
		waitFor(() -> rows(open) == 1);
		open.performItemClick(null, 1, 0);
		SurveyDetailActivity survey = next(surveys, SurveyDetailActivity.class);
		waitFor(() -> text(survey, R.id.tvRate).equals("1/3"));
		// The text typed after picking option 313 is stored under that option's key, as the end of
		// the test checks.
		survey.findViewById(313).performClick();
		edit(question(survey)).setText("希望多些案例");
		survey.findViewById(R.id.btnNext).performClick();
		// The second question's text is stored under key 321.
		edit(question(survey)).setText("增加实操");
		survey.findViewById(R.id.btnNext).performClick();
		assertEquals("3/3", text(survey, R.id.tvRate));

		writePhoto(camera(survey), 4000);
		// `receiveResult` finds the capture intent started earlier to recover its request code,
		// and the RESULT_OK it delivers makes the survey load the preview.
		shadowOf(survey).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
		ImageView preview = (ImageView) question(survey).findViewById(R.id.ivImage);
		waitFor(() -> preview.getDrawable() != null);

		// Next on the last question opens the submit prompt.
		survey.findViewById(R.id.btnNext).performClick();
		// back leaves the submit prompt up, so the survey can still be sent
		ShadowDialog.getLatestDialog().onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Confirming the prompt sends the survey.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		waitFor(() -> survey.findViewById(R.id.layoutScore).getVisibility() == View.VISIBLE);
		assertTrue(pop(survey).contains("获得15积分"));
		assertEquals(before + 15, score());
		// The answers are stored by key, and the photo, stored under 331, is kept as a
		// "files/<name>" path.
		JSONObject answers = server.store().find("feedbacks", "feedback_id", "3").getJSONObject("answers");
		assertEquals("希望多些案例 增加实操", answers.getString("313") + " " + answers.getString("321"));
		// The uploaded photo must exist among the server's stored files under that name.
		assertNotNull(server.store().files.get(answers.getString("331").substring("files/".length())));
	}

	@Test
	public void surveyListPagesAgainAfterReloadRefreshesAllAndEndsAFailedPull() throws Exception {
		// Seeds 25 surveys so that the survey list has more than one page.
		fill("surveys", "survey_id", 25);
		SurveyActivity surveys = next(cell(R.id.tvHomeCell7), SurveyActivity.class);
		ListView open = list(surveys, R.id.pager, 0);
		// The reload step opens the first survey and returns result code 0 to the list.
		checkListPaging((View) open.getParent().getParent(), () -> {
			open.performItemClick(null, 1, 0);
			shadowOf(surveys).receiveResult(shadowOf(surveys).getNextStartedActivityForResult().intent, 0, null);
		}, "data/getSurveyList");
	}

	@Test
	public void answeredSurveyOpensInViewModeWithShares() {
		SurveyActivity surveys = Robolectric.buildActivity(SurveyActivity.class).setup().get();
		surveys.findViewById(R.id.rbExpired).performClick();
		ListView answered = list(surveys, R.id.pager, 1);
		waitFor(() -> rows(answered) == 1);
		answered.performItemClick(null, 1, 0);
		SurveyDetailActivity survey = next(surveys, SurveyDetailActivity.class);
		waitFor(() -> text(survey, R.id.tvRate).equals("1/2"));
		// An answered survey opens under the view-mode title.
		assertEquals(app().getString(R.string.survey_view_title), text(survey, R.id.tvCenterHeader));
		assertTrue(((CompoundButton) survey.findViewById(413)).isChecked());
		// The earlier choice is shown checked, here 413 and not 412.
		assertFalse(((CompoundButton) survey.findViewById(412)).isChecked());
		ArrayList<View> percents = new ArrayList<View>();
		question(survey).findViewsWithText(percents, "%", View.FIND_VIEWS_WITH_TEXT);
		// The first three views showing "%" are read in order, and `text(v, 0)` reads each view's
		// own text.
		assertEquals("100%50%50%", text(percents.get(0), 0) + text(percents.get(1), 0) + text(percents.get(2), 0));
		survey.findViewById(R.id.btnNext).performClick();
		assertEquals("陈列整齐", edit(question(survey)).getText().toString());
		// In view mode, Next is disabled on the last question.
		assertFalse(survey.findViewById(R.id.btnNext).isEnabled());
	}

	/**
	 * Builds a fresh home screen on each call and returns it, so the caller can follow the
	 * activity the tap started.
	 */
	private static Activity cell(int id) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(id).performClick();
		return home;
	}

	private static <T extends Activity> T open(Class<T> type, String id) {
		// Opens a screen directly with its "id" extra, skipping the list that would normally pass
		// it.
		return Robolectric.buildActivity(type, new Intent(app(), type).putExtra("id", id)).setup().get();
	}

	private static void nextQuestion(Activity exam, String rate) {
		exam.findViewById(R.id.btnNext).performClick();
		// Idles one second so that any delayed step of moving to the next question runs before the
		// counter is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(rate, text(exam, R.id.tvRate));
	}

	/** Waits for the result panel, shown a second after the submit's reply */
	private static void scoreShown(Activity exam) {
		waitFor(() -> {
			// Each poll advances the looper 100 ms, so the delayed panel eventually appears.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return exam.findViewById(R.id.layoutScore).getVisibility() == View.VISIBLE;
		});
	}

	private static View question(Activity a) {
		ViewFlipper vf = (ViewFlipper) a.findViewById(R.id.vfQuestions);
		// The flipper's shown child is the current question.
		return vf.getChildAt(vf.getDisplayedChild());
	}

	/** The question's shown text input */
	private static EditText edit(View v) {
		// A hidden EditText is skipped.
		if (v instanceof EditText && v.getVisibility() == View.VISIBLE) {
			return (EditText) v;
		}
		EditText e = null;
		// Searches depth-first and stops at the first match, returning null if the tree has none.
		for (int i = 0; e == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			e = edit(((ViewGroup) v).getChildAt(i));
		}
		return e;
	}

	/** Taps the photo question's button; the file the camera is asked to write */
	private static File camera(Activity a) {
		// Installed before the tap, because the camera request is made on that tap.
		installMediaScanner();
		question(a).findViewById(R.id.btnTakePicture).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		// The capture request must use request code 550.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " 550", camera.intent.getAction() + " " + camera.requestCode);
		// The camera's target file is the path of the EXTRA_OUTPUT Uri.
		return new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	private static void writePhoto(File file, int width) throws Exception {
		file.getParentFile().mkdirs();
		// The height is three quarters of the width, so width 100 gives 100 × 75 and width 4000
		// gives 4000 × 3000.
		ImageIO.write(new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_BYTE_GRAY), "jpg", file);
	}

	/** Bitmap as a device has it: a recycled bitmap can't be compressed */
	@Implements(Bitmap.class)
	public static class DeviceBitmap extends ShadowLegacyBitmap {
		@Implementation
		protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
			// Compressing a recycled bitmap throws here, so a test using this shadow fails on it.
			if (isRecycled()) {
				throw new IllegalStateException("Can't compress a recycled bitmap");
			}
			return super.compress(format, quality, stream);
		}
	}

	/** The list of a pager's tab */
	private static ListView list(Activity a, int pagerId, int index) {
		// The tab's fragment has no view until the pager has created it, hence the wait.
		android.support.v4.app.Fragment f = ((FragmentPagerAdapter) ((ViewPager) a.findViewById(pagerId)).getAdapter()).getItem(index);
		waitFor(() -> f.getView() != null);
		return list(f.getView().findViewById(R.id.lvContent));
	}

	@SuppressWarnings("unchecked")
	private static ListView list(View ptr) {
		// Unwraps the ListView inside the pull-to-refresh container.
		return ((PullToRefreshBase<ListView>) ptr).getRefreshableView();
	}

	private static View row(ListView lv) {
		// The adapter counts header rows, so this builds the first data row by skipping them.
		return lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
	}

	private static String title(ListView lv) {
		return text(row(lv), R.id.tvTitle);
	}

	private static String columns(ListView lv) {
		View row = row(lv);
		return text(row, R.id.tvName) + " " + text(row, R.id.tvAverage) + " " + text(row, R.id.tvScore);
	}

	/** The text of the view, or of its child with the id */
	private static String text(View v, int id) {
		// An id of 0 reads the view itself.
		return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id), 0);
	}

	/** The points pop-up's text, "" while it is hidden */
	private static String pop(FragmentActivity a) {
		android.support.v4.app.Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragmentMessage);
		// Returns "" while the pop-up fragment is hidden, so checks can use `contains` without a
		// null test.
		return f.isHidden() ? "" : text(f.getView(), R.id.tvMessage);
	}

	private static int score() throws Exception {
		// Account "1" is the signed-in account whose points the tests compare.
		return server.store().account("1").getInt("customer_score");
	}
}
