/*
 * Smoke test that starts every activity the manifest declares, signed in, with a cart already
 * loaded, and collects every failure instead of stopping at the first one. For each screen,
 * `extras` fills the intent. The activity is then run through setup, left to settle, checked, and
 * torn down. A screen fails if it throws anything, including a failed assertion, or if it finishes
 * right away. SplashActivity is allowed to finish, and CropImage must instead have set RESULT_OK.
 * The JSON constants are the records passed as string extras.
 */
package com.welrorio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.talvevio.app.BaseApplication;
import com.welrorio.www.base.BaseActions;
import com.welrorio.www.ui.SplashActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens every activity of the manifest, signed in, with the extras its callers send. */
public class ScreensTest extends AppTestCase {
	/**
	 * A single JSON record passed as a string extra, as the client screens receive it. VISIT,
	 * KEY_PERSON, ORDER, TOPIC and REPLY below are the same kind of record, and EXAM_HISTORY and
	 * ORDER nest a list.
	 */
	static final String CLIENT = "{\"client_id\":1,\"client_type\":2,\"client_name\":\"苏州仁和医院\",\"city_id\":320500,"
			+ "\"industry_category_id\":1,\"client_desc\":\"三级医院\",\"client_business\":\"影像系统\"}";
	static final String VISIT = "{\"client_visit_id\":1,\"client_id\":1,\"key_person_id\":1,\"client_visit_type\":1,"
			+ "\"client_visit_time\":\"2026-02-10 10:00:00\",\"client_name\":\"苏州仁和医院\",\"key_person_name\":\"王伟\","
			+ "\"business_status\":1,\"flg_editable\":1}";
	static final String KEY_PERSON = "{\"key_person_id\":1,\"client_id\":1,\"key_person_name\":\"王伟\","
			+ "\"key_person_position\":\"主任\",\"key_person_phone\":\"13900000011\",\"district_id\":320505}";
	static final String EXAM_HISTORY = "{\"exam_id\":\"2\",\"exam_title\":\"旧品知识测验\",\"point_avg\":\"80\","
			+ "\"score_total\":\"10\",\"answer_list\":[{\"answer_id\":\"1\",\"exam_id\":\"2\",\"answer_score\":\"10\","
			+ "\"answer_point\":\"60\",\"answer_time_begin\":\"2020-05-10 09:00:00\"}]}";
	static final String ORDER = "{\"order_id\":\"1\",\"customer_id\":\"1\",\"order_province_title\":\"上海市\","
			+ "\"order_city_title\":\"上海市\",\"order_district_title\":\"黄浦区\",\"order_address_name\":\"张明\","
			+ "\"order_address_phone\":\"13800000001\",\"order_address_zipcode\":\"200001\","
			+ "\"order_address_content\":\"南京东路1号\",\"order_score\":\"50\",\"order_quantity\":1,\"order_status\":1,"
			+ "\"order_time_create\":\"2026-03-01 10:00:00\",\"goods_list\":[{\"goods_id\":\"1\",\"order_goods_id\":\"1\","
			+ "\"order_goods_name\":\"保温杯\",\"order_goods_score\":\"50\",\"order_goods_quantity\":1,"
			+ "\"order_goods_type\":1,\"order_goods_image\":\"files/goods1.png\"}]}";
	static final String TOPIC = "{\"topic_id\":\"1\",\"topic_title\":\"新品推广经验分享\","
			+ "\"topic_desc\":\"说说你在门店推广新品的好办法。\",\"topic_date_deadline\":\"2030-12-31\",\"customer_count\":1}";
	static final String REPLY = "{\"topic_reply_id\":\"1\",\"customer_id\":\"2\",\"topic_reply_content\":\"在门店门口摆试用台。\","
			+ "\"topic_reply_count_share\":1,\"topic_reply_count_like\":1,\"review_count\":1,"
			+ "\"topic_reply_time_create\":\"2026-02-10 09:15:00\",\"customer_nickname\":\"华哥\","
			+ "\"customer_avatar\":\"files/avatar2.png\",\"liked\":0,\"customer_ranktitle\":\"达人\","
			+ "\"topic_reply_image\":[\"files/topic_a.png\"]}";

	@Test
	public void everyScreenOpens() throws Exception {
		// Read before any activity is built: Robolectric adds the undeclared ones it builds
		ActivityInfo[] declared = app().getPackageManager()
				.getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		signIn();
		// The home screen loads the cart right after signing in; the goods screens read it
		BaseActions.initShoppingCart(app(), null);
		// Waits until the cart has loaded, so that no screen starts with it missing.
		waitFor(() -> BaseApplication.cartBean != null);
		List<String> failures = new ArrayList<String>();
		for (ActivityInfo info : declared) {
			// A manifest entry that is not an Activity throws here, outside the try, and stops the
			// whole test.
			Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
			Intent intent = new Intent(app(), type);
			extras(type.getSimpleName(), intent);
			try {
				// `setup()` runs the activity's startup through create, start and resume.
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
				// Lets pending work run, so errors thrown after resume still count against this
				// screen.
				settle();
				Activity activity = controller.get();
				if (type == CropImage.class) {
					// CropImage, given a valid image, must set RESULT_OK, and a failed assertion
					// is caught below like any other failure.
					assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
				} else if (activity.isFinishing() && type != SplashActivity.class) {
					// SplashActivity is the one screen allowed to finish right away.
					failures.add(type.getSimpleName() + ": finished right away");
				}
				// Destroys the screen before building the next one.
				controller.pause().stop().destroy();
			} catch (Throwable e) {
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace));
				// Keeps the trace only up to the first Robolectric frame, so each entry shows the
				// app's part of the stack.
				failures.add(type.getSimpleName() + ": " + trace.toString().split("\n\\s*at org\\.robolectric")[0]);
			}
		}
		if (!failures.isEmpty()) {
			// The message gives the count, such as "2 of 40 screens broken:", followed by each
			// entry separated by a blank line.
			fail(failures.size() + " of " + declared.length + " screens broken:\n" + String.join("\n\n", failures));
		}
	}

	/** The extras each screen's callers put in its intent; screens not listed get none. */
	private static void extras(String screen, Intent i) throws Exception {
		// Matched by simple class name, so screens in different packages with the same name get
		// the same extras.
		switch (screen) {
		case "ClientDetailActivity":
			i.putExtra("client", CLIENT);
			break;
		case "KeyPersonListActivity":
		case "VisitNewActivity":
			i.putExtra("data", CLIENT);
			break;
		case "VisitListActivity":
			i.putExtra("id", 1).putExtra("data", CLIENT);
			break;
		case "VisitEditActivity":
		case "VisitDetailNoBusinessActivity":
			i.putExtra("client", CLIENT).putExtra("visit", VISIT);
			break;
		case "KeyPersonDetailActivity":
			i.putExtra("keyperson", KEY_PERSON);
			break;
		case "KeyPersonEditActivity":
			i.putExtra("id", 1);
			break;
		case "VisitProjectListActivity":
			i.putExtra("visit_id", 1).putExtra("keyperson_id", 1).putExtra("client_id", 1);
			break;
		case "VisitProjectHistoryActivity":
			i.putExtra("visit_id", 1).putExtra("project_id", 1).putExtra("flg_editable", true);
			break;
		case "ContentWebViewActivity":
			i.putExtra("id", "1").putExtra("type", 3);
			break;
		case "ExamDetailActivity":
		case "GoodsDetailActivity":
		case "TrainDetailActivity":
			i.putExtra("id", "1");
			break;
		case "SurveyDetailActivity":
			i.putExtra("id", "1").putExtra("feedback_id", 0);
			break;
		case "ProductListActivity":
			i.putExtra("id", "11").putExtra("title", "商用笔记本");
			break;
		case "ExamHistoryDetailActivity":
			i.putExtra("exam_history", EXAM_HISTORY);
			break;
		case "OrderDetailActivity":
			i.putExtra("order", ORDER);
			break;
		case "TopicDetailActivity":
		case "TopicReplyEditActivity":
			i.putExtra("topic", TOPIC);
			break;
		case "ReplyReviewActivity":
			i.putExtra("reply", REPLY);
			break;
		case "ViewTopicImageActivity":
		case "TrainImageGallaryActivity":
			// Two image URLs, opened at index 1.
			i.putStringArrayListExtra("images", new ArrayList<String>(Arrays.asList(
					server.baseUrl() + "files/topic_a.png", server.baseUrl() + "files/topic_b.png"))).putExtra("index", 1);
			break;
		case "MessageDetailActivity":
			i.putExtra("message_id", "2").putExtra("message_status", -1).putExtra("message_title", "积分商城上新")
					.putExtra("message_content", "<p>积分商城新增移动电源。</p>")
					.putExtra("message_time", "2026-02-01 10:00:00");
			break;
		case "LotteryActivity":
			i.putExtra("score", "20").putExtra("date", "2030-12-31");
			break;
		case "QuantityDetailActivity":
			i.putExtra("register", true);
			break;
		case "ScoreHistoryFilterActivity":
			i.putStringArrayListExtra("filter", new ArrayList<String>(Arrays.asList("1")));
			break;
		case "CropImage":
			// A real 80 × 60 JPEG, deleted when the JVM exits, gives the crop screen an image to
			// load.
			File jpeg = File.createTempFile("crop", ".jpg");
			jpeg.deleteOnExit();
			ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
			// A 1:1 aspect ratio with scaling on.
			i.putExtra(CropImage.IMAGE_PATH, jpeg.getPath()).putExtra(CropImage.SCALE, true)
					.putExtra(CropImage.ASPECT_X, 1).putExtra(CropImage.ASPECT_Y, 1);
			break;
		}
	}
}
