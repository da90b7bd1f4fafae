/*
 * Robolectric tests that drive the app's content screens against the test server in `server`,
 * whose store the tests seed before a screen opens and read back after it acts. They cover
 * messages, the news list, solution and product lists and the content web page. Each test builds a
 * screen with Robolectric, waits with `waitFor` until the server's replies have filled it, then
 * taps views and checks both the UI and the stored records. Pull-to-refresh lists put header rows
 * before their data, so the helpers at the end convert data indexes to adapter positions.
 */
package com.welrorio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.jalrito.www.R;
import com.talvevio.http.Ajax;
import com.welrorio.www.bean.CategoryBean;
import com.welrorio.www.bean.MessageBean;
import com.welrorio.www.bean.NewsBean;
import com.welrorio.www.bean.SolutionBean;
import com.welrorio.www.fragment.CategoryFragment;
import com.welrorio.www.fragment.MessagePopFramgment;
import com.welrorio.www.fragment.NewsListFragment;
import com.welrorio.www.fragment.SolutionListFragment;
import com.welrorio.www.ui.ContentWebViewActivity;
import com.welrorio.www.ui.HomeActivity;
import com.welrorio.www.ui.MessageDetailActivity;
import com.welrorio.www.ui.MessageListActivity;
import com.welrorio.www.ui.NewsListActivity;
import com.welrorio.www.ui.ProductListActivity;
import com.welrorio.www.ui.SolutionProductActivity;

import java.net.URI;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

public class ContentTest extends AppTestCase {

	/**
	 * Runs before every test, so each screen opens with a signed-in account.
	 */
	@Before
	public void signInFirst() throws Exception {
		signIn();
	}

	@Test
	public void messagesOpenedFromHomeAreMarkedRead() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		TextView badge = (TextView) home.get().findViewById(R.id.tvBadgeMessage);
		// The test expects two of the three seeded messages to be unread; reading one must bring
		// the badge down to 1.
		waitFor(() -> badge.getText().toString().equals("2"));
		home.get().findViewById(R.id.tvHomeCell3).performClick();
		MessageListActivity list = next(home.get(), MessageListActivity.class);
		ListView lv = listOf(list);
		waitFor(() -> count(lv) == 3);
		assertEquals("培训提醒", message(lv, 0).title);
		// Status -1 is the unread state and 1 the read state, as the later check on row 0 after
		// opening it shows.
		assertEquals(-1, message(lv, 0).status);
		assertEquals(1, message(lv, 2).status);

		// Position 1 is data row 0, the 培训提醒 message, one past the list's header row.
		lv.performItemClick(null, 1, 0);
		// The started intent is kept before `next` takes the screen, so it can be passed back in
		// `receiveResult` below.
		Intent open = shadowOf(list).peekNextStartedActivityForResult().intent;
		MessageDetailActivity detail = next(list, MessageDetailActivity.class);
		assertEquals("培训提醒", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
		// Row 0 holds message id "3"; opening its detail must mark that message read in the store.
		waitFor(() -> isRead("3"));
		detail.leftHeaderIconClick();
		// Passing back the detail's result code lets the list update the row's status without a
		// reload.
		shadowOf(list).receiveResult(open, shadowOf(detail).getResultCode(), null);
		assertEquals(1, message(lv, 0).status);

		// A full stop and restart of home makes it fetch the unread count again.
		home.pause().stop().restart().start().resume();
		waitFor(() -> badge.getText().toString().equals("1"));
	}

	@Test
	public void messagesPageOlderAndNewerById() throws Exception {
		// Adds ids 4 to 24, giving 24 messages with the three seeded ones.
		for (int i = 4; i <= 24; i++) {
			addMessage(i);
		}
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		ListView lv = listOf(list);
		// The first page holds 20 rows, newest id first: 24 down to 5.
		waitFor(() -> count(lv) == 20);
		assertEquals("24", message(lv, 0).id);
		assertEquals("5", message(lv, 19).id);
		// A pull from the bottom (false) loads the older page, ids 4 to 1. Row 23 then holds id 1.
		pull(list.findViewById(R.id.lvContent), false);
		// `message` returns null past the end, so the condition can be polled while the page is
		// still loading.
		waitFor(() -> message(lv, 23) != null && "1".equals(message(lv, 23).id));
		addMessage(25);
		// A pull from the top (true) loads newer messages only, so id 25 goes in ahead of 24.
		pull(list.findViewById(R.id.lvContent), true);
		waitFor(() -> "25".equals(message(lv, 0).id));
		assertEquals("24", message(lv, 1).id);
	}

	@Test
	public void messagesEndAFailedPullEitherWay() throws Exception {
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) list.findViewById(R.id.lvContent);
		waitFor(() -> count(listOf(list)) == 3);
		// Covers a failed pull for newer messages; the lines after it do the same for older
		// messages.
		checkPullEndsOnFailure(ptr, "data/getLateMessageList");
		failing("data/getOldMessageList");
		ptr.setRefreshing(false);
		pull(ptr, false);
		// The pull from the bottom must leave the refreshing state even though its request fails.
		waitFor(() -> !ptr.isRefreshing());
	}

	@Test
	public void newsListPagesAndOpensNews() throws Exception {
		// With two seeded news items, ids 3 to 22 bring the total to 22. That is one full page of
		// 20 plus two rows for the next pull.
		for (int i = 3; i <= 22; i++) {
			server.store().array("news").put(new JSONObject().put("news_id", "" + i).put("news_category_id", "2")
					.put("news_title", "新闻" + i).put("news_desc", ""));
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.tvHomeCell1).performClick();
		NewsListActivity news = next(home, NewsListActivity.class);
		Fragment f = news.getSupportFragmentManager().findFragmentById(R.id.flContent);
		ListView lv = ((PullToRefreshBase<ListView>) f.getView().findViewById(R.id.lvContent)).getRefreshableView();
		waitFor(() -> count(lv) == 20);
		View row = lv.getAdapter().getView(1, null, lv);
		// Row 1 is data row 0, whose title is shown with its category in brackets.
		assertEquals("[联想要闻]春季新品发布", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		pull(f.getView().findViewById(R.id.lvContent), false);
		waitFor(() -> count(lv) == 22);
		// Adapter position 22 is data row 21 after the header, the last one, 新闻22.
		assertEquals("新闻22", ((NewsBean) lv.getAdapter().getItem(22)).title);

		lv.performItemClick(null, 1, 0);
		Intent open = shadowOf(news).getNextStartedActivity();
		assertEquals(ContentWebViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("id"));
		// Type 3 tells the content page to show news; solutions open with type 1 and products with
		// type 2, as the later tests check.
		assertEquals(3, open.getIntExtra("type", 0));
	}

	@Test
	public void newsListPagesAgainAfterReloadRefreshesAllAndEndsAFailedPull() throws Exception {
		fill("news", "news_id", 25);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.tvHomeCell1).performClick();
		NewsListFragment f = (NewsListFragment) next(home, NewsListActivity.class).getSupportFragmentManager()
				.findFragmentById(R.id.flContent);
		// The shared check gets the list, the fragment's reload action and the endpoint to make
		// fail.
		checkListPaging(f.getView().findViewById(R.id.lvContent), f::refreshData, "data/getNewsList");
	}

	@Test
	public void solutionTabsKeepTheirListsAfterRecreation() {
		// The hub is recreated before it is inspected, so the tab must come back with its list
		// filled again.
		SolutionProductActivity hub = Robolectric.buildActivity(SolutionProductActivity.class).setup().recreate().get();
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". This
		// finds the instance the fragment manager restored for tab 1.
		View shown = hub.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerSolution + ":1").getView();
		ListView solutions = ((PullToRefreshBase<ListView>) shown.findViewById(R.id.lvContent)).getRefreshableView();
		waitFor(() -> count(solutions) == 1);
		// Adapter position 1 is data row 0.
		assertEquals("教育行业方案", ((SolutionBean) solutions.getAdapter().getItem(1)).title);
	}

	@Test
	public void solutionsAndProductsByCategory() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.tvHomeCell2).performClick();
		SolutionProductActivity hub = next(home, SolutionProductActivity.class);
		SolutionListFragment platform = (SolutionListFragment) tab(hub, R.id.pagerSolution, 0);
		// The tab's view exists only once the pager has attached the fragment.
		waitFor(() -> platform.getView() != null);
		ListView solutions = ((PullToRefreshBase<ListView>) platform.getView().findViewById(R.id.lvContent))
				.getRefreshableView();
		waitFor(() -> count(solutions) == 1);
		solutions.performItemClick(null, 1, 0);
		Intent open = shadowOf(hub).getNextStartedActivity();
		assertEquals("1", open.getStringExtra("id"));
		assertEquals(1, open.getIntExtra("type", 0));

		// Switching to the products side loads categories into a second pager, whose adapter stays
		// null until they arrive.
		hub.findViewById(R.id.rbExpired).performClick();
		ViewPager pager = (ViewPager) hub.findViewById(R.id.pagerCategory);
		waitFor(() -> pager.getAdapter() != null);
		assertEquals("服务器", pager.getAdapter().getPageTitle(1));
		CategoryFragment laptops = (CategoryFragment) tab(hub, R.id.pagerCategory, 0);
		waitFor(() -> laptops.getView() != null);
		ListView categories = ((PullToRefreshBase<ListView>) laptops.getView().findViewById(R.id.lvContent))
				.getRefreshableView();
		// Adapter position 2 is data row 1. Clicking position 1 below opens data row 0, whose
		// title becomes the product list's header.
		assertEquals("游戏笔记本", ((CategoryBean) categories.getAdapter().getItem(2)).title);
		categories.performItemClick(null, 1, 0);
		ProductListActivity products = next(hub, ProductListActivity.class);
		assertEquals("商用笔记本", ((TextView) products.findViewById(R.id.tvCenterHeader)).getText().toString());
		ListView lv = listOf(products);
		waitFor(() -> count(lv) == 2);
		// Position 2 is the second product, id "2", and it opens with type 2.
		lv.performItemClick(null, 2, 0);
		open = shadowOf(products).getNextStartedActivity();
		assertEquals("2", open.getStringExtra("id"));
		assertEquals(2, open.getIntExtra("type", 0));
	}

	@Test
	public void productListPagesAgainAfterReloadAndEndsAFailedPull() throws Exception {
		fill("products", "product_id", 25);
		// The category id and title come in as extras; the title is shown as the list header.
		Intent i = new Intent(app(), ProductListActivity.class).putExtra("id", "11").putExtra("title", "商用笔记本");
		View ptr = Robolectric.buildActivity(ProductListActivity.class, i).setup().get().findViewById(R.id.lvContent);
		checkPagingAfterReload(ptr);
		checkPullEndsOnFailure(ptr, "data/getProductList");
	}

	@Test
	public void solutionListPagesAgainAfterReloadRefreshesAllAndEndsAFailedPull() throws Exception {
		fill("solutions", "solution_id", 25);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.tvHomeCell2).performClick();
		SolutionListFragment f = (SolutionListFragment) tab(next(home, SolutionProductActivity.class), R.id.pagerSolution, 0);
		waitFor(() -> f.getView() != null);
		checkListPaging(f.getView().findViewById(R.id.lvContent), f::refreshData, "data/getSolutionList");
	}

	@Test
	public void bannerOpensNewsGrantingPointsOnceAndCaching() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		waitFor(() -> pager.getChildCount() > 0);
		// Records the score before the first visit, so the grant can be checked as an exact +2.
		int before = account().getInt("customer_score");
		pager.getChildAt(0).findViewById(R.id.ivImage).performClick();
		ContentWebViewActivity page = next(home, ContentWebViewActivity.class);
		waitFor(() -> title(page).equals("春季新品发布"));
		// The content is loaded into the WebView as HTML data with a base URL; the page carries
		// the article text and a train.js script.
		String html = shadowOf(webView(page)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("春季新品今日发布，详见产品手册。") && html.contains("train.js"));
		MessagePopFramgment pop = (MessagePopFramgment) page.getSupportFragmentManager()
				.findFragmentById(R.id.fragmentMessage);
		assertFalse(pop.isHidden());
		// The pop-up fragment shows the points gained on the first visit.
		assertTrue(((TextView) pop.getView().findViewById(R.id.tvMessage)).getText().toString().contains("获得2积分"));
		assertEquals(before + 2, account().getInt("customer_score"));

		// Remembers where the request log ends, so only requests made by the second opening are
		// searched.
		int logged = server.log.size();
		ContentWebViewActivity again = openContent("1", 3);
		assertEquals("春季新品发布", title(again));
		waitFor(() -> server.log.subList(logged, server.log.size()).stream()
				.anyMatch(l -> l.contains("getNewsContent") && l.contains("cache=1")));
		assertEquals(before + 2, account().getInt("customer_score"));
	}

	@Test
	public void shareSendsServersShareTextAndLink() throws Exception {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "share.target";
		info.activityInfo.name = "share.target.Send";
		// Registers an app that accepts plain-text ACTION_SEND, so sharing has a target to
		// resolve.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		ContentWebViewActivity page = openContent("1", 3);
		waitFor(() -> title(page).length() > 0);
		page.findViewById(R.id.ibRightHeader).performClick();
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
		Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the server's share link for news 1, a space, then the server's share
		// text.
		assertEquals(server.baseUrl() + "share/news/1 春季新品今日发布，快来看看", send.getStringExtra(Intent.EXTRA_TEXT));
		waitFor(() -> app().getString(R.string.share_completed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pageGetsEveryCookieAndBackStepsBackInIt() throws Exception {
		// A cookie added to the HTTP client's store must reach the WebView's cookie manager along
		// with the session cookie SID.
		BasicClientCookie lang = new BasicClientCookie("lang", "zh");
		lang.setDomain(URI.create(server.baseUrl()).getHost());
		Ajax.myCookieStore.addCookie(lang);
		ContentWebViewActivity page = openContent("1", 3);
		String cookies = CookieManager.getInstance().getCookie("http://www.training-portal.example/");
		assertTrue(cookies, cookies.contains("SID=") && cookies.contains("lang=zh"));

		waitFor(() -> title(page).length() > 0);
		// the shown content, then a page a link in it led to
		shadowOf(webView(page)).pushEntryToHistory("file:///android_asset/");
		shadowOf(webView(page)).pushEntryToHistory(server.baseUrl() + "share/news/1");
		// With history behind the current page, Back must step the WebView back once and leave the
		// activity open.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
		assertFalse(page.isFinishing());
	}

	@Test
	public void missingContentShowsServerMessage() throws Exception {
		// Id 99 with type 2 has no content on the server; the page shows the server's message as a
		// toast and leaves the title empty.
		ContentWebViewActivity page = openContent("99", 2);
		waitFor(() -> "内容不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", title(page));
	}

	private static ContentWebViewActivity openContent(String id, int type) {
		// The page reads what to show from the "id" and "type" extras.
		Intent i = new Intent(app(), ContentWebViewActivity.class).putExtra("id", id).putExtra("type", type);
		return Robolectric.buildActivity(ContentWebViewActivity.class, i).setup().get();
	}

	private static String title(Activity page) {
		return ((TextView) page.findViewById(R.id.tvTitle)).getText().toString();
	}

	private static WebView webView(Activity page) {
		return ((PullToRefreshWebView) page.findViewById(R.id.wvContent)).getRefreshableView();
	}

	private static JSONObject account() throws Exception {
		return server.store().account("1");
	}

	/**
	 * Rethrows the store's checked exception unchecked, so this can be called inside a `waitFor`
	 * condition.
	 */
	private static boolean isRead(String id) {
		try {
			return server.store().isMessageRead(account(), id);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A message with this id, a numbered title, empty content and the current time as its creation
	 * time.
	 */
	private static void addMessage(int id) throws Exception {
		server.store().array("messages").put(new JSONObject().put("message_id", "" + id)
				.put("message_title", "消息" + id).put("message_content", "").put("message_time_create", Store.now()));
	}

	/**
	 * Reads the fragment for a pager position from its FragmentPagerAdapter.
	 */
	private static Fragment tab(Activity a, int pagerId, int index) {
		return ((FragmentPagerAdapter) ((ViewPager) a.findViewById(pagerId)).getAdapter()).getItem(index);
	}

	private static ListView listOf(Activity a) {
		return ((PullToRefreshBase<ListView>) a.findViewById(R.id.lvContent)).getRefreshableView();
	}

	/** Data rows: the adapter less the pull-to-refresh header and footer rows */
	private static int count(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/**
	 * Shifts the data index past the header rows. It returns null instead of throwing when the row
	 * is not loaded yet.
	 */
	private static MessageBean message(ListView lv, int index) {
		int pos = index + lv.getHeaderViewsCount();
		return pos < lv.getAdapter().getCount() ? (MessageBean) lv.getAdapter().getItem(pos) : null;
	}
}
