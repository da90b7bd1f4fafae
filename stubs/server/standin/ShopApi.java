/*
 * register binds each data/ path to a handler, and the handlers read and change the shared Store's
 * JSON rows in place. Handlers that work on the caller's rows use request.account() as non-null,
 * so they expect a signed-in caller. setGoodsQuantity and drawLottery fill the cart's normal and
 * gift lines. placeOrder copies Store.cart into an order, lowers stock, charges points and drops
 * the cart; cancelOrder gives stock and points back only while order_status is 1. Lists come
 * newest first from mine and are paged by Reply.page. Rankings sort by customer_score, and regions
 * use the integer mean, so scores 100 and 51 give 75.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's backend server's points shop: goods, cart quantities, addresses and the
 * district tree, orders, the lottery, the points history and the rankings, as the shop and account
 * screens read them. Points are the account's customer_score; every change goes through
 * Store.grantScore, so it is written to score_history with its type.
 */
public class ShopApi {

	static final int SCORE_LOTTERY = 4;
	static final int SCORE_ORDER = 5;
	static final int SCORE_ORDER_CANCEL = 6;
	private static final Random RANDOM = new Random();

	public static void register(StandInServer server) {
		server.on("data/getGoodsList", ShopApi::getGoodsList);
		server.on("data/getGoods", ShopApi::getGoods);
		server.on("data/setGoodsQuantity", ShopApi::setGoodsQuantity);
		server.on("data/getDistrictTree", r -> Reply.ok(r.store().array("districts")));
		server.on("data/getAddressList", ShopApi::getAddressList);
		server.on("data/getDefaultAddress", ShopApi::getDefaultAddress);
		server.on("data/createAddress", ShopApi::saveAddress);
		server.on("data/editAddress", ShopApi::saveAddress);
		server.on("data/deleteAddress", ShopApi::deleteAddress);
		server.on("data/setAddressDefault", ShopApi::setAddressDefault);
		server.on("data/placeOrder", ShopApi::placeOrder);
		server.on("data/getOrderList", ShopApi::getOrderList);
		server.on("data/cancelOrder", ShopApi::cancelOrder);
		server.on("data/getLotteryStatus", ShopApi::getLotteryStatus);
		server.on("data/drawLottery", ShopApi::drawLottery);
		server.on("data/getLotteryList", r -> Reply.page(r, mine(r, "lottery_history")));
		server.on("data/getScoreList", ShopApi::getScoreList);
		server.on("data/getRankSalesList", ShopApi::getRankSalesList);
		server.on("data/getRankSupervisorList", r -> Reply.page(r, rank(accountsOfType(r, "2"), "rank_customer_supervisor")));
		server.on("data/getRankRegionList", ShopApi::getRankRegionList);
	}

	/** The account's rows of array key (by customer_id), newest first */
	static List<JSONObject> mine(Request request, String key) throws JSONException {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		JSONArray arr = request.store().array(key);
		for (int i = arr.length() - 1; i >= 0; i--) {
			if (arr.getJSONObject(i).optString("customer_id").equals(request.account().optString("customer_id"))) {
				ret.add(arr.getJSONObject(i));
			}
		}
		return ret;
	}

	/** items: GoodsBean keys of the goods on sale; addon: mall_status and mall_message */
	static Reply getGoodsList(Request request) throws Exception {
		Store store = request.store();
		JSONObject mall = store.object("mall");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray goods = store.array("goods");
		for (int i = 0; mall.optInt("mall_status", 1) == 1 && i < goods.length(); i++) {
			JSONObject g = goods.getJSONObject(i);
			if (g.optInt("goods_status", 1) == 1) {
				JSONObject row = new JSONObject();
				row.put("goods_id", g.optString("goods_id"));
				row.put("goods_name", g.optString("goods_name"));
				row.put("goods_image", store.url(g.optString("goods_image")));
				row.put("goods_score", String.valueOf(g.optInt("goods_score")));
				row.put("flg_buy", g.optInt("goods_stock", 0) > 0 ? 1 : 0);
				rows.add(row);
			}
		}
		JSONObject addon = new JSONObject();
		addon.put("mall_status", mall.optInt("mall_status", 1));
		addon.put("mall_message", mall.optString("mall_message", ""));
		return Reply.page(request, rows).addon(addon);
	}

	/** goods_id → addon.goods with its content, status and status_date (1 on sale, -1 not yet, 0 ended) */
	static Reply getGoods(Request request) throws Exception {
		Store store = request.store();
		JSONObject g = store.find("goods", "goods_id", request.param("goods_id", ""));
		if (g == null) {
			return Reply.fail("商品不存在");
		}
		JSONObject goods = new JSONObject();
		goods.put("goods_id", g.optString("goods_id"));
		goods.put("goods_name", g.optString("goods_name"));
		goods.put("goods_image", store.url(g.optString("goods_image")));
		goods.put("goods_content", g.optString("goods_content"));
		goods.put("goods_score", String.valueOf(g.optInt("goods_score")));
		goods.put("goods_status", g.optInt("goods_status", 1));
		String now = Store.now();
		goods.put("status_date", now.compareTo(g.optString("goods_time_start", "")) < 0 ? -1
				: g.has("goods_time_end") && now.compareTo(g.optString("goods_time_end")) > 0 ? 0 : 1);
		goods.put("flg_buy", g.optInt("goods_stock", 0) > 0 ? 1 : 0);
		JSONObject addon = new JSONObject();
		addon.put("goods", goods);
		return Reply.ok(addon);
	}

	/** goods_id, quantity (absolute, 0 removes the line) → addon: the whole cart */
	static Reply setGoodsQuantity(Request request) throws Exception {
		Store store = request.store();
		JSONObject g = store.find("goods", "goods_id", request.param("goods_id", ""));
		int quantity = request.intParam("quantity", -1);
		if (g == null || g.optInt("goods_status", 1) != 1) {
			return Reply.fail("商品不存在或已下架");
		}
		if (quantity < 0) {
			return Reply.fail("数量不正确");
		}
		JSONArray normal = store.cartLines(request.account()).getJSONArray("normal");
		JSONObject line = null;
		for (int i = 0; i < normal.length(); i++) {
			if (normal.getJSONObject(i).optString("goods_id").equals(g.optString("goods_id"))) {
				line = normal.getJSONObject(i);
				if (quantity == 0) {
					normal.remove(i);
				}
			}
		}
		if (quantity > 0 && line == null) {
			line = new JSONObject().put("goods_id", g.optString("goods_id"));
			normal.put(line);
		}
		if (line != null) {
			line.put("quantity", quantity);
		}
		return Reply.ok(store.cart(request.account()));
	}

	/** A stored address as AddressBean reads it, titles taken from the district tree */
	static JSONObject addressJson(Store store, JSONObject a) throws JSONException {
		JSONObject ret = new JSONObject();
		for (String key : new String[] { "address_id", "province_id", "city_id", "district_id", "address_content",
				"address_zipcode", "address_name", "address_phone", "address_default_status" }) {
			ret.put(key, a.optString(key));
		}
		JSONArray path = districtPath(store, a.optString("district_id"));
		ret.put("province_title", path == null ? "" : path.getJSONArray(0).optString(1));
		ret.put("city_title", path == null ? "" : path.getJSONArray(1).optString(1));
		ret.put("district_title", path == null ? "" : path.getJSONArray(2).optString(1));
		return ret;
	}

	/** The [province, city, district] nodes of the tree that lead to districtId, or null */
	static JSONArray districtPath(Store store, String districtId) throws JSONException {
		JSONArray provinces = store.array("districts");
		for (int p = 0; p < provinces.length(); p++) {
			JSONArray cities = provinces.getJSONArray(p).optJSONArray(2);
			for (int c = 0; cities != null && c < cities.length(); c++) {
				JSONArray districts = cities.getJSONArray(c).optJSONArray(2);
				for (int d = 0; districts != null && d < districts.length(); d++) {
					if (districts.getJSONArray(d).optString(0).equals(districtId)) {
						return new JSONArray().put(provinces.getJSONArray(p)).put(cities.getJSONArray(c))
								.put(districts.getJSONArray(d));
					}
				}
			}
		}
		return null;
	}

	static JSONObject myAddress(Request request) throws JSONException {
		JSONObject a = request.store().find("addresses", "address_id", request.param("address_id", ""));
		return a != null && a.optString("customer_id").equals(request.account().optString("customer_id")) ? a : null;
	}

	static Reply getAddressList(Request request) throws Exception {
		JSONArray items = new JSONArray();
		List<JSONObject> rows = mine(request, "addresses");
		Collections.reverse(rows);
		for (JSONObject a : rows) {
			items.put(addressJson(request.store(), a));
		}
		return Reply.list(items, items.length());
	}

	/** addon: the default address, or [] when the account has none */
	static Reply getDefaultAddress(Request request) throws Exception {
		for (JSONObject a : mine(request, "addresses")) {
			if (a.optString("address_default_status").equals("1")) {
				return Reply.ok(addressJson(request.store(), a));
			}
		}
		return Reply.ok(new JSONArray());
	}

	/**
	 * createAddress, or editAddress with address_id: district_id (a leaf of the tree), address_content,
	 * address_zipcode, address_name, address_phone → addon: the saved address. An account's first
	 * address becomes its default.
	 */
	static Reply saveAddress(Request request) throws Exception {
		Store store = request.store();
		JSONArray path = districtPath(store, request.param("district_id", ""));
		if (path == null) {
			return Reply.fail("请选择所在地区");
		}
		JSONObject a;
		if (request.path.equals("data/editAddress")) {
			a = myAddress(request);
			if (a == null) {
				return Reply.fail("地址不存在");
			}
		} else {
			a = new JSONObject();
			a.put("address_id", store.nextId("addresses", "address_id"));
			a.put("customer_id", request.account().optString("customer_id"));
			a.put("address_default_status", mine(request, "addresses").isEmpty() ? "1" : "0");
		}
		for (String key : new String[] { "address_content", "address_zipcode", "address_name", "address_phone" }) {
			if (request.param(key, "").trim().length() == 0) {
				return Reply.fail("请填写完整的收货信息");
			}
			a.put(key, request.param(key));
		}
		a.put("province_id", path.getJSONArray(0).optString(0));
		a.put("city_id", path.getJSONArray(1).optString(0));
		a.put("district_id", path.getJSONArray(2).optString(0));
		if (!request.path.equals("data/editAddress")) {
			store.array("addresses").put(a);
		}
		return Reply.ok(addressJson(store, a));
	}

	static Reply deleteAddress(Request request) throws Exception {
		JSONObject a = myAddress(request);
		if (a == null) {
			return Reply.fail("地址不存在");
		}
		JSONArray arr = request.store().array("addresses");
		for (int i = arr.length() - 1; i >= 0; i--) {
			if (arr.getJSONObject(i) == a) {
				arr.remove(i);
			}
		}
		return Reply.ok();
	}

	static Reply setAddressDefault(Request request) throws Exception {
		JSONObject a = myAddress(request);
		if (a == null) {
			return Reply.fail("地址不存在");
		}
		for (JSONObject other : mine(request, "addresses")) {
			other.put("address_default_status", other == a ? "1" : "0");
		}
		return Reply.ok();
	}

	/**
	 * address_id → an order made of the cart's lines (normal type 1, gift type 2); its points are
	 * taken, the goods' stock lowered and the cart emptied. Refused while the cart cannot be ordered.
	 */
	static Reply placeOrder(Request request) throws Exception {
		Store store = request.store();
		JSONObject account = request.account();
		JSONObject address = myAddress(request);
		if (address == null) {
			return Reply.fail("请选择收货地址");
		}
		JSONObject cart = store.cart(account);
		JSONObject head = cart.getJSONObject("cart");
		if (head.getInt("quantity_total") == 0) {
			return Reply.fail("购物车中没有商品");
		}
		if (head.getInt("flg_placeorder") != 1) {
			return Reply.fail(head.getJSONArray("message").join("，").replace("\"", ""));
		}
		JSONObject a = addressJson(store, address);
		JSONObject order = new JSONObject();
		order.put("order_id", store.nextId("orders", "order_id"));
		order.put("customer_id", account.optString("customer_id"));
		for (String key : new String[] { "province_title", "city_title", "district_title" }) {
			order.put("order_" + key, a.getString(key));
		}
		for (String key : new String[] { "address_name", "address_phone", "address_zipcode", "address_content" }) {
			order.put("order_" + key, a.getString(key));
		}
		order.put("order_score", head.getString("score_total"));
		order.put("order_quantity", head.getInt("quantity_total"));
		order.put("order_status", 1);
		order.put("order_time_create", Store.now());
		JSONArray goodsList = new JSONArray();
		for (String kind : new String[] { "normal", "gift" }) {
			JSONArray rows = cart.getJSONArray(kind);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				JSONObject line = new JSONObject();
				line.put("goods_id", row.getString("goods_id"));
				line.put("order_goods_id", String.valueOf(goodsList.length() + 1));
				line.put("order_goods_name", row.getString("goods_name"));
				line.put("order_goods_score", row.getString("goods_score"));
				line.put("order_goods_quantity", row.getInt("quantity"));
				line.put("order_goods_type", kind.equals("normal") ? 1 : 2);
				line.put("order_goods_image", row.getString("goods_image_thumb"));
				goodsList.put(line);
				changeStock(store, line, -1);
			}
		}
		order.put("goods_list", goodsList);
		store.array("orders").put(order);
		int score = head.getInt("score_total");
		if (score > 0) {
			store.grantScore(account, SCORE_ORDER, -score, "兑换订单");
		}
		store.object("carts").remove(account.optString("customer_id"));
		return Reply.ok();
	}

	static void changeStock(Store store, JSONObject orderLine, int sign) throws JSONException {
		JSONObject g = store.find("goods", "goods_id", orderLine.getString("goods_id"));
		if (g != null && g.has("goods_stock")) {
			g.put("goods_stock", g.optInt("goods_stock") + sign * orderLine.getInt("order_goods_quantity"));
		}
	}

	static Reply getOrderList(Request request) throws Exception {
		return Reply.page(request, mine(request, "orders"));
	}

	/** order_id of an order in process → status 0, stock and points given back, addon.score the pop-up */
	static Reply cancelOrder(Request request) throws Exception {
		Store store = request.store();
		JSONObject order = store.find("orders", "order_id", request.param("order_id", ""));
		if (order == null || !order.optString("customer_id").equals(request.account().optString("customer_id"))) {
			return Reply.fail("订单不存在");
		}
		if (order.optInt("order_status") != 1) {
			return Reply.fail("订单已无法取消");
		}
		order.put("order_status", 0);
		JSONArray goodsList = order.getJSONArray("goods_list");
		for (int i = 0; i < goodsList.length(); i++) {
			changeStock(store, goodsList.getJSONObject(i), 1);
		}
		JSONObject addon = new JSONObject();
		int score = order.optInt("order_score");
		if (score > 0) {
			addon.put("score", store.grantScore(request.account(), SCORE_ORDER_CANCEL, score, "取消订单"));
		}
		return Reply.ok(addon);
	}

	/** addon: lottery_status, and while it runs the cost per draw, its end date and its prizes' images */
	static Reply getLotteryStatus(Request request) throws Exception {
		Store store = request.store();
		JSONObject lottery = store.object("lottery");
		JSONObject addon = new JSONObject();
		boolean running = lottery.optInt("lottery_status") == 1
				&& Store.today().compareTo(lottery.optString("date_end")) <= 0;
		addon.put("lottery_status", running ? 1 : 0);
		if (running) {
			addon.put("score", String.valueOf(lottery.optInt("score")));
			addon.put("date_end", lottery.optString("date_end"));
			JSONArray images = new JSONArray();
			JSONArray prizes = lottery.optJSONArray("prizes");
			for (int i = 0; prizes != null && i < prizes.length(); i++) {
				JSONObject g = store.find("goods", "goods_id", prizes.optString(i));
				if (g != null) {
					images.put(store.url(g.optString("goods_image")));
				}
			}
			addon.put("gift_image", images);
		}
		return Reply.ok(addon);
	}

	/**
	 * One draw: costs lottery.score points, at most lottery.times draws a day; wins with lottery.odds
	 * (0 to 1) one of the prizes, which goes into the cart's gift lines. addon: goods when won, the
	 * points left and the draws left today.
	 */
	static Reply drawLottery(Request request) throws Exception {
		Store store = request.store();
		JSONObject account = request.account();
		JSONObject lottery = store.object("lottery");
		if (lottery.optInt("lottery_status") != 1 || Store.today().compareTo(lottery.optString("date_end")) > 0) {
			return Reply.fail("抽奖活动未开始或已结束");
		}
		int drawn = 0;
		for (JSONObject h : mine(request, "lottery_history")) {
			if (h.optString("lottery_history_time_create").startsWith(Store.today())) {
				drawn++;
			}
		}
		int cost = lottery.optInt("score");
		if (drawn >= lottery.optInt("times")) {
			return Reply.fail("今天的抽奖次数已用完");
		}
		if (account.optInt("customer_score") < cost) {
			return Reply.fail("积分不足");
		}
		JSONArray prizes = lottery.optJSONArray("prizes");
		JSONObject prize = prizes == null || prizes.length() == 0 || RANDOM.nextDouble() >= lottery.optDouble("odds", 0) ? null
				: store.find("goods", "goods_id", prizes.optString(RANDOM.nextInt(prizes.length())));
		store.grantScore(account, SCORE_LOTTERY, -cost, "抽奖");
		JSONObject h = new JSONObject();
		h.put("lottery_history_id", store.nextId("lottery_history", "lottery_history_id"));
		h.put("customer_id", account.optString("customer_id"));
		h.put("goods_id", prize == null ? "0" : prize.optString("goods_id"));
		h.put("goods_name", prize == null ? "" : prize.optString("goods_name"));
		h.put("lottery_history_score", String.valueOf(cost));
		h.put("lottery_history_status", prize == null ? 0 : 1);
		h.put("lottery_history_time_create", Store.now());
		store.array("lottery_history").put(h);
		JSONObject addon = new JSONObject();
		if (prize != null) {
			JSONArray gifts = store.cartLines(account).getJSONArray("gift");
			JSONObject line = null;
			for (int i = 0; i < gifts.length(); i++) {
				if (gifts.getJSONObject(i).optString("goods_id").equals(prize.optString("goods_id"))) {
					line = gifts.getJSONObject(i);
				}
			}
			if (line == null) {
				line = new JSONObject().put("goods_id", prize.optString("goods_id"));
				gifts.put(line);
			}
			line.put("quantity", line.optInt("quantity") + 1);
			JSONObject goods = new JSONObject();
			goods.put("goods_name", prize.optString("goods_name"));
			goods.put("goods_image", store.url(prize.optString("goods_image")));
			addon.put("goods", goods);
		}
		addon.put("score", String.valueOf(account.optInt("customer_score")));
		addon.put("times", lottery.optInt("times") - drawn - 1);
		return Reply.ok(addon);
	}

	/** The account's points history, newest first, only the types sent as customer_score_type[i] if any */
	static Reply getScoreList(Request request) throws Exception {
		List<String> types = request.list("customer_score_type");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject h : mine(request, "score_history")) {
			if (types.isEmpty() || types.contains(String.valueOf(h.optInt("customer_score_type")))) {
				rows.add(h);
			}
		}
		return Reply.page(request, rows);
	}

	static List<JSONObject> accountsOfType(Request request, String type) throws JSONException {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		JSONArray arr = request.store().array("accounts");
		for (int i = 0; i < arr.length(); i++) {
			if (arr.getJSONObject(i).optString("customer_type").equals(type)) {
				ret.add(arr.getJSONObject(i));
			}
		}
		return ret;
	}

	/** Accounts by points, highest first, as rows <prefix>_id, _score, _value (the place), customer_name */
	static List<JSONObject> rank(List<JSONObject> accounts, String prefix) throws JSONException {
		Collections.sort(accounts, (a, b) -> b.optInt("customer_score") - a.optInt("customer_score"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject a : accounts) {
			JSONObject row = new JSONObject();
			row.put(prefix + "_id", a.optString("customer_id"));
			row.put(prefix + "_score", String.valueOf(a.optInt("customer_score")));
			row.put(prefix + "_value", String.valueOf(rows.size() + 1));
			row.put("customer_name", a.optString("customer_name"));
			row.put("customer_id", a.optString("customer_id"));
			rows.add(row);
		}
		return rows;
	}

	/** type all: every sales account (customer_type 1); type mine: those of the caller's region */
	static Reply getRankSalesList(Request request) throws Exception {
		List<JSONObject> sales = accountsOfType(request, "1");
		if (request.param("type", "all").equals("mine")) {
			for (int i = sales.size() - 1; i >= 0; i--) {
				if (!sales.get(i).optString("region").equals(request.account().optString("region"))) {
					sales.remove(i);
				}
			}
		}
		return Reply.page(request, rank(sales, "rank_customer_sales"));
	}

	/** Regions by the average points of their accounts, highest first */
	static Reply getRankRegionList(Request request) throws Exception {
		List<String> regions = new ArrayList<String>();
		List<int[]> sums = new ArrayList<int[]>();
		JSONArray arr = request.store().array("accounts");
		for (int i = 0; i < arr.length(); i++) {
			String region = arr.getJSONObject(i).optString("region");
			if (!regions.contains(region)) {
				regions.add(region);
				sums.add(new int[2]);
			}
			int[] sum = sums.get(regions.indexOf(region));
			sum[0] += arr.getJSONObject(i).optInt("customer_score");
			sum[1]++;
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < regions.size(); i++) {
			JSONObject row = new JSONObject();
			row.put("rank_region_id", String.valueOf(i + 1));
			row.put("rank_region_score", String.valueOf(sums.get(i)[0] / sums.get(i)[1]));
			row.put("rank_region_name", regions.get(i));
			rows.add(row);
		}
		Collections.sort(rows, (a, b) -> b.optInt("rank_region_score") - a.optInt("rank_region_score"));
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).put("rank_region_value", String.valueOf(i + 1));
		}
		return Reply.page(request, rows);
	}
}
