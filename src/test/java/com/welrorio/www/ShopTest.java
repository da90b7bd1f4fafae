/*
 * Drives the points mall, cart, ordering, address, lottery, score history and ranking screens
 * under Robolectric against the store behind the shared server, checking both what the screens
 * show and what ended up in the store's JSON. Small helpers find the inner ListView of a
 * pull-to-refresh wrapper, unwrap header adapters, render single rows, read text and hand one
 * screen's result back to the screen that started it. Most tests sign in, seed or change store
 * data, click through screens and poll with waitFor until asynchronous replies reach the views.
 * The paged lists share checkPagingAfterReload and checkPullEndsOnFailure, and asked counts logged
 * requests to prove whether a call went out.
 */
package com.welrorio.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrito.www.R;
import com.talvevio.app.BaseApplication;
import com.talvevio.http.Ajax;
import com.talvevio.listener.ShakeListener;
import com.welrorio.www.base.BaseActions;
import com.welrorio.www.fragment.RankListFragment;
import com.welrorio.www.ui.*;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.Store;

public class ShopTest extends AppTestCase {

	/**
	 * Tests write seed data into this store before opening screens and read it back afterwards to
	 * see what the app sent.
	 */
	private static Store store() {
		return server.store();
	}

	/**
	 * The account with id "1", whose customer_score the order and lottery tests check and which
	 * cart() and cartLines() take to find its cart.
	 */
	private static JSONObject account() throws Exception {
		return store().account("1");
	}

	/** The mall from Home's shop cell, its first page and the cart loaded */
	private static GoodsListActivity mall() {
		signIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Cell 6 on Home is the mall entry, the same index StartTest maps to GoodsListActivity.
		home.findViewById(R.id.tvHomeCell6).performClick();
		GoodsListActivity mall = next(home, GoodsListActivity.class);
		// Home's cart reply may set cartBean before the mall's own fills the badge
		waitFor(() -> !text(mall, R.id.tvBadgeCount).isEmpty() && items(list(mall)).getCount() > 0);
		return mall;
	}

	/**
	 * Opens the account manager, clicks one of its entries and returns the screen that click
	 * started; the orders, addresses, lottery history, score history and ranking tests all enter
	 * this way.
	 */
	private static <T extends Activity> T hub(int entry, Class<T> type) {
		AccountManagerActivity hub = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		hub.findViewById(entry).performClick();
		return next(hub, type);
	}

	/**
	 * lvContent is either a PullToRefreshListView, whose inner ListView is returned, or a plain
	 * ListView; in may be an activity or a view such as a pager page or fragment root.
	 */
	private static ListView list(Object in) {
		View v = find(in, R.id.lvContent);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/**
	 * Once a list has headers or footers, ListView wraps its adapter in HeaderViewListAdapter, so
	 * the wrapped adapter is returned and counts cover data rows only, not the extra views.
	 */
	private static Adapter items(ListView lv) {
		return lv.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() : lv.getAdapter();
	}

	/**
	 * Builds the row anew from the adapter with no convertView, so it shows current data even
	 * though it is never attached to the list; clicks on its children still reach the adapter's
	 * listeners.
	 */
	private static View row(ListView lv, int row) {
		return items(lv).getView(row, null, lv);
	}

	private static View find(Object in, int id) {
		return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
	}

	/**
	 * Also works for EditText fields such as etAddressArea, since EditText is a TextView.
	 */
	private static String text(Object in, int id) {
		return ((TextView) find(in, id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Clicks the positive button of the most recently shown dialog, so it must follow the action
	 * that opened that dialog.
	 */
	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
	}

	/** Hands the result the second screen set back to the first */
	private static void back(Activity from, Activity to) {
		// receiveResult matches on the second screen's starting intent and delivers the code and
		// intent it passed to setResult, so from's onActivityResult runs as if to had finished
		// normally.
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	/**
	 * getDeclaredField does not search superclasses, so owner must be the class that declares the
	 * field.
	 */
	private static Object field(Object o, Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void goodsListPagesAndAddsToCart() throws Exception {
		// Adds 22 goods with ids "10" to "31"; with the seeded goods the list then holds 25, one
		// full page of 20 plus 5 more.
		for (int i = 10; i < 32; i++) {
			store().array("goods").put(new JSONObject().put("goods_id", "" + i).put("goods_score", 10).put("goods_stock", 5));
		}
		GoodsListActivity mall = mall();
		PullToRefreshListView ptr = (PullToRefreshListView) mall.findViewById(R.id.lvContent);
		assertEquals(20, items(list(mall)).getCount());
		// BOTH stays while more pages may follow; once the last 5 rows arrive the list offers only
		// pulling from the start.
		assertEquals(Mode.BOTH, ptr.getMode());
		pull(ptr, false);
		waitFor(() -> items(list(mall)).getCount() == 25 && ptr.getMode() == Mode.PULL_FROM_START);

		// The badge starts at the seeded cart total of 3; adding row 2 makes it 4 and appends a
		// normal cart line for goods "3" at index 2.
		assertEquals("3", text(mall, R.id.tvBadgeCount));
		row(list(mall), 2).findViewById(R.id.tvExchange).performClick();
		waitFor(() -> text(mall, R.id.tvBadgeCount).equals("4"));
		assertEquals("3", store().cart(account()).getJSONArray("normal").getJSONObject(2).getString("goods_id"));

		BaseApplication.cartBean = null; // as the order success screen leaves it
		// With no cached cart bean the add still has to bring the badge from 4 to 5.
		row(list(mall), 2).findViewById(R.id.tvExchange).performClick();
		waitFor(() -> text(mall, R.id.tvBadgeCount).equals("5"));
	}

	@Test
	public void goodsListPagesAgainAfterReloadAndEndsAFailedPull() throws Exception {
		fill("goods", "goods_id", 25);
		// The same shared paging and failed-pull checks run for orders, lottery history and score
		// history, each with its own list request path.
		View ptr = mall().findViewById(R.id.lvContent);
		checkPagingAfterReload(ptr);
		checkPullEndsOnFailure(ptr, "data/getGoodsList");
	}

	@Test
	public void closedMallShowsItsMessage() throws Exception {
		// mall_status 0 closes the mall, so the screen shows the message in tvMsg and hides the
		// list.
		store().object("mall").put("mall_status", 0);
		signIn();
		// Built directly rather than from Home, so only the mall's own replies affect the screen.
		GoodsListActivity mall = Robolectric.buildActivity(GoodsListActivity.class).setup().get();
		waitFor(() -> text(mall, R.id.tvMsg).equals("积分商城维护中，请稍后再来。"));
		assertEquals(View.GONE, mall.findViewById(R.id.lvContent).getVisibility());
	}

	@Test
	public void goodsDetailAddsToCart() throws Exception {
		GoodsListActivity mall = mall();
		list(mall).performItemClick(null, 2, 0);
		GoodsDetailActivity detail = next(mall, GoodsDetailActivity.class);
		waitFor(() -> text(detail, R.id.tvName).equals("保温杯"));
		detail.findViewById(R.id.btnAddShoppingcart).performClick();
		waitFor(() -> text(detail, R.id.tvBadgeCount).equals("4"));
		// The quantity of the first normal line becomes 2, so the detail screen adds to an
		// existing line instead of creating a new one.
		assertEquals(2, store().cart(account()).getJSONArray("normal").getJSONObject(0).getInt("quantity"));

	}

	@Test
	public void cartChangesQuantityAndWarnsOfLowPoints() throws Exception {
		// Adds a gift line for goods "3" straight into the stored cart lines so the cart screen
		// fills its gift section too.
		store().cartLines(account()).getJSONArray("gift").put(new JSONObject().put("goods_id", "3").put("quantity", 1));
		GoodsListActivity mall = mall();
		mall.findViewById(R.id.ibShoppingcart).performClick();
		ShoppingcartActivity cart = next(mall, ShoppingcartActivity.class);
		ViewGroup normal = (ViewGroup) cart.findViewById(R.id.layoutNormal);
		waitFor(() -> normal.getChildCount() == 3);
		assertEquals(2, ((ViewGroup) cart.findViewById(R.id.layoutGift)).getChildCount());
		// The account holds 125 points, so 110 is affordable; the order test sees 125 - 110 = 15
		// left after ordering.
		assertEquals("合计：110积分", text(cart, R.id.tvTotal));
		// Tapping the count opens an input dialog; typing 3 and confirming lifts the total to 210,
		// more than the 125 points, so the warning shows and ordering is disabled.
		normal.getChildAt(1).findViewById(R.id.tvCount).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etContent)).setText("3");
		confirm();
		waitFor(() -> text(cart, R.id.tvWarning).equals("积分不足."));
		assertEquals("合计：210积分", text(cart, R.id.tvTotal));
		assertFalse(cart.findViewById(R.id.btnConfirmOrder).isEnabled());
	}

	@Test
	public void orderPlacedWithAnotherAddress() throws Exception {
		signIn();
		ShoppingcartActivity cart = Robolectric.buildActivity(ShoppingcartActivity.class).setup().get();
		// The confirm button is only enabled once the cart has loaded and its total fits the
		// account's points, so the test waits for that first.
		waitFor(() -> cart.findViewById(R.id.btnConfirmOrder).isEnabled());
		cart.findViewById(R.id.btnConfirmOrder).performClick();
		OrderConfirmActivity order = next(cart, OrderConfirmActivity.class);
		waitFor(() -> text(order, R.id.tvReciverAddress).equals("上海市上海市黄浦区南京东路1号"));
		order.findViewById(R.id.btnUseOtherAddress).performClick();
		AddressListActivity pick = next(order, AddressListActivity.class);
		ListView lv = (ListView) pick.findViewById(R.id.lvAddress);
		waitFor(() -> lv.getCount() == 2);
		// Picks the second of the two addresses; back then carries the picker's result into the
		// order screen, which shows that address instead of the default one.
		lv.performItemClick(null, 1, 1);
		back(order, pick);
		assertEquals("江苏省南京市玄武区中山路8号", text(order, R.id.tvReciverAddress));
		order.findViewById(R.id.btnSubmitOrder).performClick();
		// Submitting asks for confirmation through a dialog before the order request goes out.
		confirm();
		waitFor(() -> order.isFinishing());
		assertEquals("中山路8号", store().array("orders").getJSONObject(0).getString("order_address_content"));
		// 125 points minus the 110-point cart leaves 15, and the cart is emptied to a total
		// quantity of 0.
		assertEquals(15, account().getInt("customer_score"));
		assertEquals(0, store().cart(account()).getJSONObject("cart").getInt("quantity_total"));

		OrderSuccessActivity success = next(order, OrderSuccessActivity.class);
		success.findViewById(R.id.btnToMyOrder).performClick();
		OrderListActiivty orders = next(success, OrderListActiivty.class);
		waitFor(() -> items(list(orders)).getCount() == 1);
	}

	@Test
	public void orderCancelledFromDetailGivesPointsBack() throws Exception {
		signIn();
		// Places the order directly through Ajax from a bare activity instead of through the cart
		// screens, then waits until the store has an orders array.
		new Ajax(Robolectric.buildActivity(Activity.class).setup().get(), "data/placeOrder").addParam("address_id", "1").post();
		waitFor(() -> store().data.optJSONArray("orders") != null);
		OrderListActiivty orders = hub(R.id.tvOrder, OrderListActiivty.class);
		ListView lv = list(orders);
		waitFor(() -> items(lv).getCount() == 1);
		// a reused row shows only its own order's goods
		View row = row(lv, 0);
		// Passing the row back as its own convertView repeats the binding; 2 goods views rather
		// than 4 shows the old ones were cleared first.
		items(lv).getView(0, row, lv);
		assertEquals(2, ((ViewGroup) row.findViewById(R.id.layoutGoods)).getChildCount());

		lv.performItemClick(null, 1, 0);
		OrderDetailActivity detail = next(orders, OrderDetailActivity.class);
		// The header action on an order detail cancels it after the confirm dialog.
		detail.findViewById(R.id.btnActionHeader).performClick();
		confirm();
		waitFor(() -> text(detail, R.id.tvStatus).endsWith("已取消"));
		// Cancelling returns the 110 points: 15 + 110 = 125.
		assertEquals(125, account().getInt("customer_score"));
		assertEquals("获得110积分（取消订单），当前总积分125", text(detail, R.id.tvMessage));
	}

	@Test
	public void orderListPagesAgainAfterReloadAndEndsAFailedPull() throws Exception {
		signIn();
		// A real order is placed first so the order list has one before the store is filled to
		// page size.
		new Ajax(Robolectric.buildActivity(Activity.class).setup().get(), "data/placeOrder").addParam("address_id", "1").post();
		waitFor(() -> store().data.optJSONArray("orders") != null);
		fill("orders", "order_id", 25);
		View ptr = hub(R.id.tvOrder, OrderListActiivty.class).findViewById(R.id.lvContent);
		checkPagingAfterReload(ptr);
		checkPullEndsOnFailure(ptr, "data/getOrderList");
	}

	@Test
	public void addressesSetDefaultAndDelete() throws Exception {
		signIn();
		AddressListActivity list = hub(R.id.tvAddress, AddressListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.lvAddress);
		waitFor(() -> lv.getCount() == 2);
		// Makes the second address the default; the first address's delete button turns visible
		// only once it is no longer the default, which shows the reply was applied.
		row(lv, 1).findViewById(R.id.btnSetDefault).performClick();
		waitFor(() -> row(lv, 0).findViewById(R.id.btnDelete).getVisibility() == View.VISIBLE);
		assertEquals("1", store().array("addresses").getJSONObject(1).getString("address_default_status"));
		row(lv, 0).findViewById(R.id.btnDelete).performClick();
		confirm();
		waitFor(() -> lv.getCount() == 1);
		// Deleting row 0 removes address "1", leaving address "2" first in the store.
		assertEquals("2", store().array("addresses").getJSONObject(0).getString("address_id"));
	}

	@Test
	public void addressCreatedThroughRegionPickerThenEdited() throws Exception {
		signIn();
		AddressListActivity list = hub(R.id.tvAddress, AddressListActivity.class);
		list.findViewById(R.id.btnActionHeader).performClick();
		AddressNewActivity form = next(list, AddressNewActivity.class);
		// The region picker needs the area data, so the form waits until BaseApplication.areaBean
		// is set.
		waitFor(() -> BaseApplication.areaBean != null);
		type(form, R.id.etAddressName, "王芳");
		type(form, R.id.etAddressPhone, "13512345678");
		type(form, R.id.etAddressDetail, "人民路5号");
		type(form, R.id.etAddressZipcode, "12345");
		form.findViewById(R.id.btnConfirmAdd).performClick();
		// A five-digit zip code is refused with an error on the field and the form stays open; the
		// six-digit one passes.
		assertEquals(form.getString(R.string.zipcode_error), ((EditText) form.findViewById(R.id.etAddressZipcode)).getError());
		type(form, R.id.etAddressZipcode, "215000");
		form.findViewById(R.id.etAddressArea).performClick();
		View picker = ShadowDialog.getLatestDialog().findViewById(R.id.flipper);
		((ViewGroup) picker.findViewById(R.id.lvProvince)).getChildAt(1).performClick();
		((ViewGroup) picker.findViewById(R.id.lvCity)).getChildAt(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		assertEquals("江苏省苏州市虎丘区", text(form, R.id.etAddressArea));
		form.findViewById(R.id.btnConfirmAdd).performClick();
		waitFor(() -> form.isFinishing());
		JSONObject a = store().array("addresses").getJSONObject(2);
		// The saved address carries the city id of the region chosen in the picker.
		assertEquals("320500", a.getString("city_id"));

		// Handing the form's result to the list makes it reload, so the new address shows up as
		// the third row.
		back(list, form);
		ListView lv = (ListView) list.findViewById(R.id.lvAddress);
		waitFor(() -> lv.getCount() == 3);
		row(lv, 2).findViewById(R.id.btnEdit).performClick();
		AddressNewActivity edit = next(list, AddressNewActivity.class);
		// Editing fills the area field from the saved address's region ids.
		assertEquals("江苏省苏州市虎丘区", text(edit, R.id.etAddressArea));
		type(edit, R.id.etAddressDetail, "人民路6号");
		edit.findViewById(R.id.btnConfirmAdd).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals("人民路6号", a.getString("address_content"));
	}

	@Test
	public void addressWithAnUnknownRegionStartsThePickerOnFirstRows() throws Exception {
		signIn();
		// Each case replaces one of province, city or district with the unknown id 999999; the
		// expected area text is what the picker shows when it starts on first rows from the
		// unknown level down and keeps the known levels above.
		String[][] cases = { { "999999", "310100", "310101", "上海市上海市黄浦区" },
				{ "320000", "999999", "320102", "江苏省南京市玄武区" }, { "310000", "310100", "999999", "上海市上海市黄浦区" } };
		for (String[] c : cases) {
			store().array("addresses").getJSONObject(0).put("province_id", c[0]).put("city_id", c[1]).put("district_id", c[2]);
			AddressListActivity list = hub(R.id.tvAddress, AddressListActivity.class);
			ListView lv = (ListView) list.findViewById(R.id.lvAddress);
			waitFor(() -> lv.getCount() == 2);
			row(lv, 0).findViewById(R.id.btnEdit).performClick();
			AddressNewActivity edit = next(list, AddressNewActivity.class);
			waitFor(() -> !text(edit, R.id.etAddressName).isEmpty());
			edit.findViewById(R.id.etAddressArea).performClick();
			// Three negative-button clicks step through the picker without choosing any row, so
			// the area text shows only where it started.
			for (int i = 0; i < 3; i++) {
				ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
			}
			assertEquals(c[3], text(edit, R.id.etAddressArea));
		}
	}

	@Test
	public void lotteryWinsAndLosesThenLists() throws Exception {
		GoodsListActivity mall = mall();
		// Position 1 of the full adapter is the lottery header; its button reads lottery_start
		// once the lottery state has loaded.
		View header = ((HeaderViewListAdapter) list(mall).getAdapter()).getView(1, null, list(mall));
		waitFor(() -> text(header, R.id.tvExchange).equals(mall.getString(R.string.lottery_start)));
		header.findViewById(R.id.tvExchange).performClick();
		LotteryActivity lottery = next(mall, LotteryActivity.class);
		// Reading the listener by reflection lets the test fire a shake without sensor events.
		ShakeListener.OnShakeListener shake = (ShakeListener.OnShakeListener) field(lottery, LotteryActivity.class,
				"shakeListener");
		// Odds of 1 make the next draw win and 0 make it lose.
		store().object("lottery").put("odds", 1);
		shake.onShake();
		// Moves the main looper clock on 3 s so delayed work posted by the shake runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> lottery.findViewById(R.id.layoutLotterySuccess).getVisibility() == View.VISIBLE);
		// Each draw costs 20 points: 125 becomes 105 after the win and 85 after the loss, with the
		// draws left going from 2 to 1.
		assertEquals("剩余积分：105，还可抽奖2次", text(lottery, R.id.tvScoreLeft));
		// The won prize lands in the cart as a gift line for goods "2".
		assertEquals("2", store().cart(account()).getJSONArray("gift").getJSONObject(0).getString("goods_id"));

		lottery.findViewById(R.id.btnContinueLottery).performClick();
		store().object("lottery").put("odds", 0);
		shake.onShake();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> text(lottery, R.id.tvFailureScoreLeft).equals("剩余积分：85，还可抽奖1次"));

		LotteryHisotryActivity history = hub(R.id.tvLotteryHistory, LotteryHisotryActivity.class);
		waitFor(() -> items(list(history)).getCount() == 2);
		// The later, losing draw is listed first.
		assertEquals("未中奖", text(row(list(history), 0), R.id.tvScore));
		assertEquals("笔记本", text(row(list(history), 1), R.id.tvScore));
	}

	@Test
	public void lotteryHistoryPagesAgainAfterReloadAndEndsAFailedPull() throws Exception {
		signIn();
		// Adds one history entry for customer "1" before filling the list to more than one page.
		store().array("lottery_history").put(new JSONObject().put("lottery_history_id", 1).put("customer_id", "1"));
		fill("lottery_history", "lottery_history_id", 25);
		View ptr = find(hub(R.id.tvLotteryHistory, LotteryHisotryActivity.class), R.id.lvContent);
		checkPagingAfterReload(ptr);
		checkPullEndsOnFailure(ptr, "data/getLotteryList");
	}

	@Test
	public void lotteryListensOnlyWhileOpenAndAgainAfterAFailedDraw() throws Exception {
		signIn();
		// Registering an accelerometer lets the screen attach its shake listener, so hasListener
		// shows whether it is listening.
		ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<LotteryActivity> left = Robolectric.buildActivity(LotteryActivity.class).setup();
		ShakeListener unused = (ShakeListener) field(left.get(), LotteryActivity.class, "mShakeListener");
		// The first screen is only opened and closed; its listener must no longer be registered
		// afterwards.
		left.pause().stop().destroy();
		assertFalse(sensors.hasListener(unused));

		ActivityController<LotteryActivity> controller = Robolectric.buildActivity(LotteryActivity.class).setup();
		ShakeListener listener = (ShakeListener) field(controller.get(), LotteryActivity.class, "mShakeListener");
		ShakeListener.OnShakeListener shake = (ShakeListener.OnShakeListener) field(controller.get(),
				LotteryActivity.class, "shakeListener");
		failing("data/drawLottery");
		// A shake detaches the listener at once; after the 3 s delay and the failed draw it has to
		// be attached again.
		shake.onShake();
		assertFalse(sensors.hasListener(listener));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> sensors.hasListener(listener));

		// shaken again and left before the draw starts
		shake.onShake();
		controller.pause().stop().destroy();
		// The draw count is taken before the clock moves, so an equal count afterwards shows no
		// draw request went out after the screen was destroyed.
		long draws = asked("data/drawLottery");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
		assertEquals(draws, asked("data/drawLottery"));
	}

	@Test
	public void scoreHistoryFilteredByType() throws Exception {
		signIn();
		ScoreHistoryActivity history = hub(R.id.tvScoreHistory, ScoreHistoryActivity.class);
		waitFor(() -> items(list(history)).getCount() == 3);
		history.findViewById(R.id.ibRightHeader).performClick();
		ScoreHistoryFilterActivity filter = next(history, ScoreHistoryFilterActivity.class);
		filter.findViewById(R.id.cbInReasonForLogin).performClick();
		filter.findViewById(R.id.btnActionHeader).performClick();
		back(history, filter);
		waitFor(() -> items(list(history)).getCount() == 1);
		assertEquals("登录", text(row(list(history), 0), R.id.tvName));
	}

	@Test
	public void scoreHistoryPagesAgainAfterReloadAndEndsAFailedPull() throws Exception {
		signIn();
		fill("score_history", "customer_score_id", 25);
		View ptr = hub(R.id.tvScoreHistory, ScoreHistoryActivity.class).findViewById(R.id.lvContent);
		checkPagingAfterReload(ptr);
		checkPullEndsOnFailure(ptr, "data/getScoreList");
	}

	@Test
	public void rankingsOfSalesSupervisorsRegionsAndMySales() throws Exception {
		// Adds an account of customer_type "1" with 500 points and a region; doLogin then signs in
		// as another user, and the test waits for the customer bean before opening the rankings.
		store().array("accounts").put(new JSONObject().put("customer_id", "9").put("customer_type", "1")
				.put("customer_name", "王强").put("customer_score", 500).put("region", "华北区"));
		BaseActions.doLogin(Robolectric.buildActivity(Activity.class).setup().get(), "13800000002", "654321", true, true,
				false, null);
		waitFor(() -> BaseApplication.customerBean != null);
		ScoreRankListActivity ranks = hub(R.id.tvScoreRank, ScoreRankListActivity.class);
		ViewGroup pager = (ViewGroup) ranks.findViewById(R.id.pager);
		// Three pages load: sales people, supervisors and regions, the last with exactly 2 rows.
		waitFor(() -> pager.getChildCount() == 3 && items(list(pager.getChildAt(0))).getCount() > 1
				&& items(list(pager.getChildAt(1))).getCount() > 0 && items(list(pager.getChildAt(2))).getCount() == 2);
		View sales = row(list(pager.getChildAt(0)), 1);
		// Joining name, average and score with spaces checks all three fields of one sales row in
		// one assertion.
		assertEquals("张明 120 2", text(sales, R.id.tvName) + " " + text(sales, R.id.tvAverage) + " " + text(sales, R.id.tvScore));
		assertEquals("李华", text(row(list(pager.getChildAt(1)), 0), R.id.tvName));
		View region = row(list(pager.getChildAt(2)), 0);
		assertEquals("华北区 402", text(region, R.id.tvName) + " " + text(region, R.id.tvAverage));

		// The header action opens the user's own sales ranking, which lists only the account added
		// above.
		ranks.findViewById(R.id.btnActionHeader).performClick();
		MySaleRankActivity mine = next(ranks, MySaleRankActivity.class);
		waitFor(() -> items(list(mine)).getCount() == 1);
		assertEquals("王强", text(row(list(mine), 0), R.id.tvName));
	}

	@Test
	public void mySalesLoadMoreWorksAgainAfterAFailedPage() throws Exception {
		signIn();
		fill("accounts", "customer_id", 25);
		ListView lv = list(Robolectric.buildActivity(MySaleRankActivity.class).setup().get());
		waitFor(() -> items(lv).getCount() == 20);
		// The last position of the full adapter is the load-more footer.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		failing("data/getRankSalesList");
		footer.performClick();
		// Once the failed page is back, a further tap on the footer asks again
		waitFor(() -> {
			footer.performClick();
			// Three requests are needed: the first page, the failed second page and at least one
			// retry from a later footer tap.
			return asked("data/getRankSalesList") >= 3;
		});
	}

	/**
	 * Counts POST lines in the server log for one API path; the trailing space keeps a path from
	 * also counting longer paths that start with it, and the log's lock is held while the stream
	 * runs.
	 */
	private static long asked(String path) {
		synchronized (server.log) {
			return server.log.stream().filter(line -> line.startsWith("POST /api/" + path + " ")).count();
		}
	}

	@Test
	public void rankListRefreshesAllRowsAndLoadsMoreAgainAfterAFailure() throws Exception {
		signIn();
		fill("accounts", "customer_id", 25);
		ScoreRankListActivity ranks = hub(R.id.tvScoreRank, ScoreRankListActivity.class);
		ViewGroup pager = (ViewGroup) ranks.findViewById(R.id.pager);
		waitFor(() -> pager.getChildCount() > 0 && items(list(pager.getChildAt(0))).getCount() == 20);
		ListView lv = list(pager.getChildAt(0));
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		// Loads a second page so the list holds more than 20 rows before the refresh.
		footer.performClick();
		waitFor(() -> items(lv).getCount() > 20);
		settle();
		int all = items(lv).getCount();
		((RankListFragment) ranks.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")).refreshData();
		settle();
		// Refreshing reloads as many rows as were already shown, not just the first page.
		assertEquals(all, items(lv).getCount());

		// Switching to the sales tab starts that list again from a single page of 20.
		ranks.findViewById(R.id.rbSale).performClick();
		waitFor(() -> items(lv).getCount() == 20);
		failing("data/getRankSalesList");
		long before = asked("data/getRankSalesList");
		footer.performClick();
		// After a failure each footer tap sends exactly one more request: before + 1, then before
		// + 2.
		waitFor(() -> asked("data/getRankSalesList") == before + 1);
		settle();
		footer.performClick();
		waitFor(() -> asked("data/getRankSalesList") == before + 2);
	}

	@Test
	public void rankingsTabsReloadTheShownPagesAfterRecreation() {
		signIn();
		// recreate() destroys and rebuilds the activity, so the fragments come back from saved
		// state before the region tab is chosen.
		ScoreRankListActivity ranks = Robolectric.buildActivity(ScoreRankListActivity.class).setup().recreate().get();
		ranks.findViewById(R.id.rbRegion).performClick();
		View region = ranks.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
		waitFor(() -> items(list(region)).getCount() == 2);
		assertEquals(app().getString(R.string.rank_region), text(region, R.id.tvName));
	}
}
