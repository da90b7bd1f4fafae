package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's backend server's messages, news, solutions, product categories and
 * products, as MessageListActivity, MessageDetailActivity, NewsListFragment, SolutionListFragment,
 * SolutionProductActivity, ProductListActivity and ContentWebViewActivity read them. Read state is
 * kept per customer: message_reads for messages, content_reads for the pages that grant points.
 */
public class ContentApi {

	/** Score history types of reading a solution, a product and a news item (Store.SCORE_TYPE_TITLES) */
	private static final int SCORE_SOLUTION = 17;
	private static final int SCORE_PRODUCT = 18;
	private static final int SCORE_NEWS = 19;

	public static void register(StandInServer server) {
		server.on("data/getOldMessageList", r -> messages(r, false));
		server.on("data/getLateMessageList", r -> messages(r, true));
		server.on("data/markMessageRead", ContentApi::markMessageRead);
		server.on("data/getNewsList", r -> page(r, "news", "news", null, null));
		server.on("data/getSolutionList", r -> page(r, "solutions", "solution", "solution_category_id",
				"solution_category_id"));
		server.on("data/getProductList", r -> page(r, "products", "product", "category_id", "category_id"));
		server.on("data/getCategoryTree", r -> Reply.ok(r.store().array("categories")));
		server.on("data/getNewsContent", r -> content(r, "news", "news", SCORE_NEWS));
		server.on("data/getSolutionContent", r -> content(r, "solutions", "solution", SCORE_SOLUTION));
		server.on("data/getProductContent", r -> content(r, "products", "product", SCORE_PRODUCT));
	}

	/**
	 * The account's messages newest first (by message_id) with message_status 1 read or -1 unread:
	 * late = those newer than message_id, otherwise a page of those older than message_id (all
	 * when it is missing). totalCount is the number of messages the account has.
	 */
	static Reply messages(Request request, boolean late) throws Exception {
		Store store = request.store();
		JSONObject account = request.account();
		List<JSONObject> all = store.messagesFor(account);
		Collections.sort(all, (a, b) -> Integer.compare(b.optInt("message_id"), a.optInt("message_id")));
		int from = request.intParam("message_id", late ? 0 : Integer.MAX_VALUE);
		int limit = request.intParam("limit", 20);
		JSONArray items = new JSONArray();
		for (JSONObject m : all) {
			int id = m.optInt("message_id");
			if ((late ? id > from : id < from) && (late || items.length() < limit)) {
				JSONObject row = new JSONObject(m.toString());
				row.remove("customer_id");
				row.put("message_status", store.isMessageRead(account, m.optString("message_id")) ? 1 : -1);
				items.put(row);
			}
		}
		return Reply.list(items, all.size());
	}

	/** message_id → adds it to the account's read messages */
	static Reply markMessageRead(Request request) throws Exception {
		Store store = request.store();
		JSONObject account = request.account();
		String id = request.param("message_id", "");
		boolean found = false;
		for (JSONObject m : store.messagesFor(account)) {
			found |= m.optString("message_id").equals(id);
		}
		if (!found) {
			return Reply.fail("消息不存在");
		}
		if (!store.isMessageRead(account, id)) {
			JSONObject reads = store.object("message_reads");
			String customerId = account.optString("customer_id");
			if (reads.optJSONArray(customerId) == null) {
				reads.put(customerId, new JSONArray());
			}
			reads.getJSONArray(customerId).put(id);
		}
		return Reply.ok();
	}

	/**
	 * start, limit and an optional filter param → the rows of key whose filterField equals it, in
	 * the list shape: <prefix>_id, _title, _desc, _image as URL (news: news_category_id).
	 */
	static Reply page(Request request, String key, String prefix, String filterParam, String filterField)
			throws Exception {
		Store store = request.store();
		String filter = filterParam == null ? null : request.param(filterParam, "");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray arr = store.array(key);
		for (int i = 0; i < arr.length(); i++) {
			JSONObject row = arr.getJSONObject(i);
			if (filter == null || row.optString(filterField).equals(filter)) {
				rows.add(row);
			}
		}
		Reply reply = Reply.page(request, rows);
		for (int i = 0; i < reply.items.length(); i++) {
			JSONObject row = reply.items.getJSONObject(i);
			JSONObject item = new JSONObject();
			for (String field : new String[] { "_id", "_title", "_desc" }) {
				item.put(prefix + field, row.optString(prefix + field));
			}
			if (prefix.equals("news")) {
				item.put("news_category_id", row.optString("news_category_id"));
			} else {
				item.put(prefix + "_image", store.url(row.optString(prefix + "_image")));
			}
			reply.items.put(i, item);
		}
		return reply;
	}

	/**
	 * <prefix>_id, cache → addon.<prefix> (ContentBean's keys and share_url), and addon.score the
	 * first time this customer reads a row that has read_score.
	 */
	static Reply content(Request request, String key, String prefix, int scoreType) throws Exception {
		Store store = request.store();
		JSONObject account = request.account();
		String id = request.param(prefix + "_id", "");
		JSONObject row = store.find(key, prefix + "_id", id);
		if (row == null) {
			return Reply.fail("内容不存在");
		}
		JSONObject bean = new JSONObject();
		for (String field : new String[] { "_id", "_title", "_desc", "_content", "_sharecontent" }) {
			bean.put(prefix + field, row.optString(prefix + field));
		}
		bean.put(prefix + "_image", store.url(row.optString(prefix + "_image")));
		bean.put("share_url", store.url("share/" + prefix + "/" + id));
		JSONObject addon = new JSONObject();
		addon.put(prefix, bean);
		JSONObject reads = store.object("content_reads");
		String customerId = account.optString("customer_id");
		if (reads.optJSONArray(customerId) == null) {
			reads.put(customerId, new JSONArray());
		}
		JSONArray read = reads.getJSONArray(customerId);
		String readKey = prefix + "_" + id;
		boolean first = true;
		for (int i = 0; i < read.length(); i++) {
			first &= !read.optString(i).equals(readKey);
		}
		if (first) {
			read.put(readKey);
			int points = row.optInt("read_score", 0);
			if (points > 0) {
				addon.put("score", store.grantScore(account, scoreType, points, "阅读" + row.optString(prefix + "_title")));
			}
		}
		return Reply.ok(addon);
	}
}
