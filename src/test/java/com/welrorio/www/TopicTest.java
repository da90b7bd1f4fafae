/*
 * Checks the topic screens (list with its promotion pager, topic detail, photo viewer, reply
 * editor and reply reviews) against the shared server. Each test builds activities with
 * Robolectric, clicks their views and follows the activities they start. It then checks both the
 * rendered text and the records in server.store(). A child screen's result goes back with
 * returnTo, which needs the original request intent; that intent is read earlier with
 * peekNextStartedActivity. The helpers at the end reach list rows through the
 * PullToRefreshListView's inner ListView. adapter unwraps the HeaderViewListAdapter, row builds a
 * fresh view for an adapter index, and header takes the last header view.
 */
package com.welrorio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrito.www.R;
import com.welrorio.www.ui.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TopicTest extends AppTestCase {

	@Test
	public void topicsFromHomeWithPromotions() throws Exception {
		signIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.tvHomeCell5).performClick();
		TopicListActivity list = next(home, TopicListActivity.class);
		ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
		// The list loads three topics and the pager two promotion pages; both arrive
		// asynchronously, so the test waits for both counts.
		waitFor(() -> adapter(list).getCount() == 3 && pager.getAdapter().getCount() == 2);
		// There is one indicator child per pager page, so 2 pages give 2 children.
		assertEquals(2, ((ViewGroup) list.findViewById(R.id.layoutIndicator)).getChildCount());
		assertEquals("新品推广经验分享 1人参与", text(row(list, 0), R.id.tvTitle) + " " + text(row(list, 0), R.id.tvJoinCustomers));
		// 3 is a ListView position, which counts the header rows, while the view passed is taken
		// at adapter index 1.
		listView(list).performItemClick(row(list, 1), 3, 0);
		assertEquals("2", new JSONObject(next(list, TopicDetailActivity.class).getIntent().getStringExtra("topic"))
				.getString("topic_id"));
		((View) pager.getAdapter().instantiateItem(pager, 0)).performClick();
		assertEquals("新品推广经验分享", text(header(next(list, TopicDetailActivity.class)), R.id.tvTitle));
	}

	@Test
	public void topicListPagesAgainAfterReloadAndEndsAFailedPull() throws Exception {
		signIn();
		fill("topics", "topic_id", 25);
		View ptr = Robolectric.buildActivity(TopicListActivity.class).setup().get().findViewById(R.id.lvContent);
		// Both checks work on the same pull-to-refresh view; the second is given the path of the
		// list's endpoint.
		checkPagingAfterReload(ptr);
		checkPullEndsOnFailure(ptr, "data/getTopicList");
	}

	@Test
	public void topicRepliesWithPhotosInOrderAndTheViewer() {
		TopicDetailActivity detail = openTopic();
		View row = row(detail, 0);
		// The counts give reviews, shares and likes, in that order.
		assertEquals("华哥 达人 2026-02-10 09:15 1 1 1", text(row, R.id.tvName) + " " + text(row, R.id.tvTitle) + " "
				+ text(row, R.id.tvTime) + " " + counts(row));
		ViewGroup photos = (ViewGroup) row.findViewById(R.id.layoutImageWrap);
		assertEquals(3, photos.getChildCount());
		for (int i = 0; i < 3; i++) {
			// "abc".charAt(i) gives 'a', 'b', 'c', so the tags must end in topic_a.png,
			// topic_b.png and topic_c.png, in that order.
			assertTrue(((String) photos.getChildAt(i).getTag()).endsWith("files/topic_" + "abc".charAt(i) + ".png"));
		}
		photos.getChildAt(1).performClick();
		ViewTopicImageActivity viewer = next(detail, ViewTopicImageActivity.class);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// Clicking the photo at index 1 opens the viewer on that same item, and the label shows it
		// one-based as "2/3".
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/3", text(viewer, R.id.tvIndex));
		// The delete button stays hidden when photos are opened from a posted reply; in the editor
		// it is visible (see the reply test).
		assertEquals(View.GONE, viewer.findViewById(R.id.btnDelete).getVisibility());
		pager.setCurrentItem(2);
		assertEquals("3/3", text(viewer, R.id.tvIndex));
	}

	@Test
	public void likeAndUnlike() throws Exception {
		TopicDetailActivity detail = openTopic();
		row(detail, 0).findViewById(R.id.tvLike).performClick();
		// row builds a new view on each check, so the condition sees the adapter's current data
		// rather than a stale view.
		waitFor(() -> text(row(detail, 0), R.id.tvLike).equals("2"));
		// The signed-in account's id "1" is appended after the existing liker "2"; unliking
		// removes only that id.
		assertEquals("[\"2\",\"1\"]", reply("1").getJSONArray("liked_by").toString());
		row(detail, 0).findViewById(R.id.tvLike).performClick();
		waitFor(() -> text(row(detail, 0), R.id.tvLike).equals("1"));
		assertEquals("[\"2\"]", reply("1").getJSONArray("liked_by").toString());
	}

	@Test
	public void shareIsCountedAfterItSucceeds() throws Exception {
		ResolveInfo shareApp = new ResolveInfo();
		shareApp.activityInfo = new ActivityInfo();
		// A resolvable ACTION_SEND text/plain activity makes OnekeyShare.show find a target and
		// report success; without it the callback reports failure.
		shareApp.activityInfo.packageName = shareApp.activityInfo.name = "share";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), shareApp);
		TopicDetailActivity detail = openTopic();
		row(detail, 0).findViewById(R.id.tvShare).performClick();
		// The share count goes from 1 to 2 only once the success callback has run.
		waitFor(() -> text(row(detail, 0), R.id.tvShare).equals("2"));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, reply("1").getInt("topic_reply_count_share"));
	}

	@Test
	public void replyWithPhotosFromGalleryAndCameraOneRemoved() throws Exception {
		TopicDetailActivity detail = openTopic();
		detail.findViewById(R.id.ibRightHeader).performClick();
		// peek leaves the intent queued and keeps it for the final returnTo.
		Intent request = shadowOf(detail).peekNextStartedActivity();
		TopicReplyEditActivity edit = next(detail, TopicReplyEditActivity.class);
		flushTasks();
		EditText content = (EditText) edit.findViewById(R.id.etContent);
		// "太短了" has 3 characters, below the 10-character minimum, so posting stops at the toast.
		content.setText("太短了");
		edit.findViewById(R.id.btnActionHeader).performClick();
		assertEquals("内容不能少于10个字", ShadowToast.getTextOfLatestToast());
		// The stored topic_a.png bytes serve as the image content for both the gallery and the
		// camera.
		byte[] png = server.store().files.get("topic_a.png");
		pickPhoto(edit, 1);
		Uri picked = Uri.parse("content://media/external/images/1");
		// The content resolver must return a stream for this URI, or the editor could not read the
		// picked image.
		shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		ViewGroup photos = (ViewGroup) edit.findViewById(R.id.layoutImageWrap);
		// The child count is one above the photo count: 2 after the first pick, 3 after the camera
		// shot, and 2 again after one is deleted. The posted reply then shows 1 image.
		waitFor(() -> photos.getChildCount() == 2);
		installMediaScanner();
		pickPhoto(edit, 0);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		// The PNG is written to the file named by EXTRA_OUTPUT, as a camera app would, so the
		// result needs no data intent.
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), png);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> photos.getChildCount() == 3);
		photos.getChildAt(0).performClick();
		Intent view = shadowOf(edit).getNextStartedActivity();
		ViewTopicImageActivity viewer = Robolectric.buildActivity(ViewTopicImageActivity.class, view).setup().get();
		viewer.findViewById(R.id.btnDelete).performClick();
		// Deleting needs the confirmation dialog's positive button; afterwards one photo remains,
		// shown as "1/1".
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals("1/1", text(viewer, R.id.tvIndex));
		viewer.findViewById(R.id.ivBack).performClick();
		returnTo(edit, view, viewer);
		assertEquals(2, photos.getChildCount());
		// This text has 15 characters, so it passes the 10-character check.
		content.setText("试用台放在门口，客流明显多了。");
		edit.findViewById(R.id.btnActionHeader).performClick();
		waitFor(edit::isFinishing);
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", reply("3").getString("customer_id"));
		// substring(6) drops the first six characters of the stored image path, leaving the key
		// under which store().files holds the upload.
		assertTrue(server.store().files.containsKey(reply("3").getJSONArray("topic_reply_image").getString(0).substring(6)));
		returnTo(detail, request, edit);
		// The new reply makes two rows and is listed first, at row 0.
		waitFor(() -> adapter(detail).getCount() == 2);
		assertEquals("试用台放在门口，客流明显多了。", text(row(detail, 0), R.id.tvContent));
		assertEquals(1, ((ViewGroup) row(detail, 0).findViewById(R.id.layoutImageWrap)).getChildCount());
		assertEquals("2人参与", text(header(detail), R.id.tvJoinCustomers));
		assertPopUp(detail, "话题发言");
	}

	@Test
	public void photosPickedQuicklyOrAcrossARecreationAreAllKept() throws Exception {
		signIn();
		// The editor reads the topic from a JSON extra; topic_id 1 is the same topic openTopic
		// uses.
		Intent i = new Intent(app(), TopicReplyEditActivity.class).putExtra("topic", "{\"topic_id\":\"1\"}");
		// The controller is kept so the same activity can be recreated later in the test.
		ActivityController<TopicReplyEditActivity> controller = Robolectric.buildActivity(TopicReplyEditActivity.class, i).setup();
		TopicReplyEditActivity edit = controller.get();
		flushTasks();
		byte[] png = server.store().files.get("topic_a.png");
		// the second pick comes before the first one is shown
		for (int n = 1; n <= 2; n++) {
			pickPhoto(edit, 1);
			Uri picked = Uri.parse("content://media/external/images/" + n);
			shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
			// Both results are delivered before any wait, so the second pick arrives while the
			// first is still being shown.
			shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		}
		ViewGroup photos = (ViewGroup) edit.findViewById(R.id.layoutImageWrap);
		waitFor(() -> photos.getChildCount() == 3);
		// Different tags mean the two picks became two separate photos, not one photo replaced.
		assertFalse(photos.getChildAt(0).getTag().equals(photos.getChildAt(1).getTag()));

		// the screen is recreated while the camera is open
		installMediaScanner();
		pickPhoto(edit, 0);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		String shot = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		Files.write(new File(shot).toPath(), png);
		// The camera result is delivered to the recreated instance, not to the one that started
		// the camera.
		TopicReplyEditActivity again = controller.recreate().get();
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
		View wrap = again.findViewById(R.id.layoutImageWrap);
		// Photo views are tagged with their file path, so the shot path finds its view.
		waitFor(() -> wrap.findViewWithTag(shot) != null);
		assertTrue(new File(shot).exists());
	}

	@Test
	public void aClosedTopicRefusesTheReply() {
		signIn();
		Intent i = new Intent(app(), TopicReplyEditActivity.class).putExtra("topic", "{\"topic_id\":\"3\"}");
		TopicReplyEditActivity edit = Robolectric.buildActivity(TopicReplyEditActivity.class, i).setup().get();
		((EditText) edit.findViewById(R.id.etContent)).setText("推荐华东区的销售小明。");
		edit.findViewById(R.id.btnActionHeader).performClick();
		waitFor(() -> "话题已截止".equals(ShadowToast.getTextOfLatestToast()));
		// The editor stays open on the refusal, so the text is not lost.
		assertFalse(edit.isFinishing());
	}

	@Test
	public void reviewsAndLikeThenTheTopicFollows() throws Exception {
		TopicDetailActivity detail = openTopic();
		row(detail, 0).findViewById(R.id.tvReply).performClick();
		Intent request = shadowOf(detail).peekNextStartedActivity();
		ReplyReviewActivity review = next(detail, ReplyReviewActivity.class);
		waitFor(() -> adapter(review).getCount() == 1);
		View header = header(review);
		ViewGroup photos = (ViewGroup) header.findViewById(R.id.layoutImageWrap);
		assertTrue(((String) photos.getChildAt(0).getTag()).endsWith("topic_a.png"));
		assertTrue(((String) photos.getChildAt(2).getTag()).endsWith("topic_c.png"));
		review.findViewById(R.id.btnMakeReply).performClick();
		// An empty review is rejected on the screen before any request.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) review.findViewById(R.id.etReply)).setText("价格牌这个主意好。");
		review.findViewById(R.id.btnMakeReply).performClick();
		// The new review makes two rows and is listed first.
		waitFor(() -> adapter(review).getCount() == 2);
		assertEquals("价格牌这个主意好。", text(row(review, 0), R.id.tvContent));
		assertPopUp(review, "回复点评");
		header.findViewById(R.id.tvLike).performClick();
		// After the like, the counts read 2 reviews, 1 share and 2 likes.
		waitFor(() -> counts(header).equals("2 1 2"));
		review.findViewById(R.id.ibLeftHeader).performClick();
		returnTo(detail, request, review);
		// The detail row shows the same counts once the review screen's result reaches it.
		assertEquals("2 1 2", counts(row(detail, 0)));
	}

	@Test
	public void reviewsPageAgainAfterReloadAndEndAFailedPull() throws Exception {
		fill("topic_reply_reviews", "topic_reply_review_id", 25);
		TopicDetailActivity detail = openTopic();
		row(detail, 0).findViewById(R.id.tvReply).performClick();
		View ptr = next(detail, ReplyReviewActivity.class).findViewById(R.id.lvContent);
		checkPagingAfterReload(ptr);
		checkPullEndsOnFailure(ptr, "data/getTopicReplyReviewList");
	}

	@Test
	public void topicByIdComposesOnlyOnceLoadedAndPagesAgainAfterReload() throws Exception {
		signIn();
		fill("topic_replies", "topic_reply_id", 25);
		failing("data/getTopicContent");
		TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
				new Intent(app(), TopicDetailActivity.class).putExtra("topic_id", "1")).setup().get();
		detail.findViewById(R.id.ibRightHeader).performClick();
		// The reply button started nothing, because the topic content had not loaded.
		assertNull(shadowOf(detail).getNextStartedActivity());
		View ptr = detail.findViewById(R.id.lvContent);
		checkPagingAfterReload(ptr);
		checkPullEndsOnFailure(ptr, "data/getTopicReplyList");
	}

	/** Signs in and opens topic 1 with the extra Home's topic banner sends */
	private TopicDetailActivity openTopic() {
		signIn();
		TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
				new Intent(app(), TopicDetailActivity.class).putExtra("topic_id", "1")).setup().get();
		// Both loads must be done: the first reply row and the header's participant count.
		waitFor(() -> adapter(detail).getCount() == 1 && text(header(detail), R.id.tvJoinCustomers).length() > 0);
		return detail;
	}

	private static void pickPhoto(Activity edit, int item) {
		edit.findViewById(R.id.ibtnAddImage).performClick();
		// In the add-photo dialog, item 0 opens the camera and item 1 the gallery, as the tests
		// use them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Waits until the AsyncTasks queued so far have run */
	private static void flushTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in queue order, so countDown runs only after
		// every earlier task; await gives up after 10 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}

	private static void returnTo(Activity caller, Intent request, Activity done) {
		// This passes the finished screen's setResult code and intent to the caller's result
		// handling, matched by the original request intent.
		shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private static void assertPopUp(FragmentActivity activity, String reason) {
		// The message fragment must be showing, and its text must contain the reason.
		assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMessage).isHidden());
		assertTrue(text(activity, R.id.tvMessage).contains(reason));
	}

	private static JSONObject reply(String id) throws Exception {
		return server.store().find("topic_replies", "topic_reply_id", id);
	}

	private static ListView listView(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.lvContent)).getRefreshableView();
	}

	/** The screen's own list header, after the pull-to-refresh one */
	private static View header(Activity a) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView(a).getAdapter();
		// The screen's own header is the last one, index getHeadersCount() - 1.
		return adapter.getView(adapter.getHeadersCount() - 1, null, listView(a));
	}

	private static android.widget.ListAdapter adapter(Activity a) {
		return ((HeaderViewListAdapter) listView(a).getAdapter()).getWrappedAdapter();
	}

	private static View row(Activity a, int i) {
		// A null convertView makes the adapter build and bind a new view on each call.
		return adapter(a).getView(i, null, listView(a));
	}

	/** Review, share and like counts */
	private static String counts(View row) {
		// For example, "2 1 2" means 2 reviews, 1 share and 2 likes.
		return text(row, R.id.tvReply) + " " + text(row, R.id.tvShare) + " " + text(row, R.id.tvLike);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		// The view with this id must be a TextView, or the cast throws ClassCastException.
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
