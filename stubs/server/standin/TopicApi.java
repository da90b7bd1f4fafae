/*
 * Serves forum requests from the Store: register binds the request paths to handlers, list
 * handlers pass rows through Reply.page and then rebuild the page's items with topicJson,
 * replyJson or putAuthor, and create handlers append rows to the store arrays and grant points
 * when topic_points is positive. Like counts, the liked flag, review_count and customer_count are
 * recomputed from stored arrays on every read rather than kept as counters.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's backend server's topic forum, as TopicListActivity, TopicDetailActivity,
 * TopicReplyEditActivity and ReplyReviewActivity read it. Topics, promotions and rank titles come
 * from the data file (topics, topic_promotions, topic_ranks, topic_points); replies with their
 * photos, likes (liked_by, customer ids) and shares live in topic_replies, reviews in
 * topic_reply_reviews.
 */
public class TopicApi {

	public static void register(StandInServer server) {
		server.on("data/getTopicPromotionList", TopicApi::getTopicPromotionList);
		server.on("data/getTopicList", TopicApi::getTopicList);
		server.on("data/getTopicContent", TopicApi::getTopicContent);
		server.on("data/getTopicReplyList", TopicApi::getTopicReplyList);
		server.on("data/createTopicReply", TopicApi::createTopicReply);
		server.on("data/likeTopicReply", request -> like(request, true));
		server.on("data/unlikeTopicReply", request -> like(request, false));
		server.on("data/shareTopicReply", TopicApi::shareTopicReply);
		server.on("data/getTopicReplyReviewList", TopicApi::getTopicReplyReviewList);
		server.on("data/createTopicReplyReview", TopicApi::createTopicReplyReview);
	}

	/** items: {topic_id, topic_promotion_image, customer_count, topic} */
	static Reply getTopicPromotionList(Request request) throws Exception {
		Store store = request.store();
		JSONArray promotions = store.array("topic_promotions");
		JSONArray items = new JSONArray();
		for (int i = 0; i < promotions.length(); i++) {
			JSONObject p = promotions.getJSONObject(i);
			JSONObject topic = store.find("topics", "topic_id", p.optString("topic_id"));
			if (topic == null) {
				continue;
			}
			JSONObject t = topicJson(store, topic);
			JSONObject row = new JSONObject();
			row.put("topic_id", t.getString("topic_id"));
			row.put("topic_promotion_image", store.url(p.optString("topic_promotion_image")));
			row.put("customer_count", t.getInt("customer_count"));
			row.put("topic", t);
			items.put(row);
		}
		return Reply.list(items, items.length());
	}

	/** start, limit → items: TopicBean keys */
	static Reply getTopicList(Request request) throws Exception {
		Store store = request.store();
		JSONArray topics = store.array("topics");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < topics.length(); i++) {
			rows.add(topics.getJSONObject(i));
		}
		Reply reply = Reply.page(request, rows);
		for (int i = 0; i < reply.items.length(); i++) {
			reply.items.put(i, topicJson(store, reply.items.getJSONObject(i)));
		}
		return reply;
	}

	/** topic_id → addon.topic */
	static Reply getTopicContent(Request request) throws Exception {
		Store store = request.store();
		JSONObject topic = store.find("topics", "topic_id", request.param("topic_id", ""));
		if (topic == null) {
			return Reply.fail("话题不存在");
		}
		JSONObject addon = new JSONObject();
		addon.put("topic", topicJson(store, topic));
		return Reply.ok(addon);
	}

	/** topic_id, start, limit → items: TopicReplyBean keys, newest first */
	static Reply getTopicReplyList(Request request) throws Exception {
		Store store = request.store();
		String topicId = request.param("topic_id", "");
		JSONArray replies = store.array("topic_replies");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = replies.length() - 1; i >= 0; i--) {
			JSONObject r = replies.getJSONObject(i);
			if (r.optString("topic_id").equals(topicId)) {
				rows.add(r);
			}
		}
		Reply reply = Reply.page(request, rows);
		for (int i = 0; i < reply.items.length(); i++) {
			reply.items.put(i, replyJson(store, reply.items.getJSONObject(i), request.account()));
		}
		return reply;
	}

	/**
	 * topic_id, topic_reply_content (10-140 characters), topic_reply_image[i] files → addon.score
	 * when topic_points.reply grants points. A topic past its deadline takes no replies.
	 */
	static Reply createTopicReply(Request request) throws Exception {
		Store store = request.store();
		JSONObject account = request.account();
		JSONObject topic = store.find("topics", "topic_id", request.param("topic_id", ""));
		String content = request.param("topic_reply_content", "");
		if (topic == null) {
			return Reply.fail("话题不存在");
		}
		if (topic.optString("topic_date_deadline").compareTo(Store.today()) < 0) {
			return Reply.fail("话题已截止");
		}
		if (content.length() < 10 || content.length() > 140) {
			return Reply.fail("内容须为10到140个字");
		}
		JSONArray images = new JSONArray();
		for (Request.Upload upload : request.files("topic_reply_image")) {
			images.put(store.putFile("topic", upload));
		}
		JSONObject r = new JSONObject();
		r.put("topic_reply_id", store.nextId("topic_replies", "topic_reply_id"));
		r.put("topic_id", topic.getString("topic_id"));
		r.put("customer_id", account.getString("customer_id"));
		r.put("topic_reply_content", content);
		r.put("topic_reply_image", images);
		r.put("topic_reply_count_share", 0);
		r.put("liked_by", new JSONArray());
		r.put("topic_reply_time_create", Store.now());
		store.array("topic_replies").put(r);
		JSONObject addon = new JSONObject();
		int points = store.object("topic_points").optInt("reply", 0);
		if (points > 0) {
			addon.put("score", store.grantScore(account, 12, points, "话题发言"));
		}
		return Reply.ok(addon);
	}

	/** topic_reply_id → adds (like) or removes (unlike) the signed-in customer in liked_by */
	static Reply like(Request request, boolean like) throws Exception {
		JSONObject r = request.store().find("topic_replies", "topic_reply_id", request.param("topic_reply_id", ""));
		if (r == null) {
			return Reply.fail("回复不存在");
		}
		String customerId = request.account().getString("customer_id");
		JSONArray likedBy = r.getJSONArray("liked_by");
		int at = indexOf(likedBy, customerId);
		if (like == (at >= 0)) {
			return Reply.fail(like ? "已经赞过了" : "还没有赞过");
		}
		if (like) {
			likedBy.put(customerId);
		} else {
			likedBy.remove(at);
		}
		return Reply.ok();
	}

	/** topic_reply_id → one more share */
	static Reply shareTopicReply(Request request) throws Exception {
		JSONObject r = request.store().find("topic_replies", "topic_reply_id", request.param("topic_reply_id", ""));
		if (r == null) {
			return Reply.fail("回复不存在");
		}
		r.put("topic_reply_count_share", r.optInt("topic_reply_count_share", 0) + 1);
		return Reply.ok();
	}

	/** topic_reply_id, start, limit → items: TopicReplyReviewBean keys, newest first */
	static Reply getTopicReplyReviewList(Request request) throws Exception {
		Store store = request.store();
		Reply reply = Reply.page(request, reviewsOf(store, request.param("topic_reply_id", "")));
		for (int i = 0; i < reply.items.length(); i++) {
			JSONObject v = reply.items.getJSONObject(i);
			JSONObject row = new JSONObject();
			row.put("topic_reply_review_id", v.getString("topic_reply_review_id"));
			row.put("customer_id", v.getString("customer_id"));
			row.put("topic_reply_review_content", v.getString("topic_reply_review_content"));
			row.put("topic_reply_review_time_create", v.getString("topic_reply_review_time_create"));
			putAuthor(store, row, v.getString("customer_id"));
			reply.items.put(i, row);
		}
		return reply;
	}

	/** topic_reply_id, topic_reply_review_content → addon.score when topic_points.review grants points */
	static Reply createTopicReplyReview(Request request) throws Exception {
		Store store = request.store();
		JSONObject account = request.account();
		JSONObject r = store.find("topic_replies", "topic_reply_id", request.param("topic_reply_id", ""));
		String content = request.param("topic_reply_review_content", "");
		if (r == null) {
			return Reply.fail("回复不存在");
		}
		if (content.trim().length() == 0) {
			return Reply.fail("评论内容不能为空");
		}
		JSONObject v = new JSONObject();
		v.put("topic_reply_review_id", store.nextId("topic_reply_reviews", "topic_reply_review_id"));
		v.put("topic_reply_id", r.getString("topic_reply_id"));
		v.put("customer_id", account.getString("customer_id"));
		v.put("topic_reply_review_content", content);
		v.put("topic_reply_review_time_create", Store.now());
		store.array("topic_reply_reviews").put(v);
		JSONObject addon = new JSONObject();
		int points = store.object("topic_points").optInt("review", 0);
		if (points > 0) {
			addon.put("score", store.grantScore(account, 13, points, "回复点评"));
		}
		return Reply.ok(addon);
	}

	/** A topic in TopicBean's keys; customer_count = the customers who replied to it */
	private static JSONObject topicJson(Store store, JSONObject topic) throws Exception {
		JSONArray customers = new JSONArray();
		JSONArray replies = store.array("topic_replies");
		for (int i = 0; i < replies.length(); i++) {
			JSONObject r = replies.getJSONObject(i);
			if (r.optString("topic_id").equals(topic.optString("topic_id"))
					&& indexOf(customers, r.optString("customer_id")) < 0) {
				customers.put(r.optString("customer_id"));
			}
		}
		JSONObject t = new JSONObject();
		t.put("topic_id", topic.getString("topic_id"));
		t.put("topic_title", topic.getString("topic_title"));
		t.put("topic_desc", topic.getString("topic_desc"));
		t.put("topic_date_deadline", topic.getString("topic_date_deadline"));
		t.put("customer_count", customers.length());
		return t;
	}

	/** A reply in TopicReplyBean's keys, liked as seen by the given account */
	private static JSONObject replyJson(Store store, JSONObject r, JSONObject account) throws Exception {
		JSONArray likedBy = r.getJSONArray("liked_by");
		JSONArray images = new JSONArray();
		JSONArray stored = r.getJSONArray("topic_reply_image");
		for (int i = 0; i < stored.length(); i++) {
			images.put(store.url(stored.getString(i)));
		}
		JSONObject row = new JSONObject();
		row.put("topic_reply_id", r.getString("topic_reply_id"));
		row.put("customer_id", r.getString("customer_id"));
		row.put("topic_reply_content", r.getString("topic_reply_content"));
		row.put("topic_reply_count_share", r.optInt("topic_reply_count_share", 0));
		row.put("topic_reply_count_like", likedBy.length());
		row.put("review_count", reviewsOf(store, r.getString("topic_reply_id")).size());
		row.put("topic_reply_time_create", r.getString("topic_reply_time_create"));
		putAuthor(store, row, r.getString("customer_id"));
		row.put("liked", indexOf(likedBy, account.getString("customer_id")) >= 0 ? 1 : 0);
		row.put("topic_reply_image", images);
		return row;
	}

	/**
	 * customer_nickname, customer_avatar and customer_ranktitle of the author; the rank title is
	 * the last of topic_ranks whose score the author's score reaches
	 */
	private static void putAuthor(Store store, JSONObject row, String customerId) throws Exception {
		JSONObject author = store.account(customerId);
		int score = author == null ? 0 : author.optInt("customer_score", 0);
		String rank = "";
		JSONArray ranks = store.array("topic_ranks");
		for (int i = 0; i < ranks.length(); i++) {
			if (score >= ranks.getJSONObject(i).optInt("score")) {
				rank = ranks.getJSONObject(i).optString("title");
			}
		}
		row.put("customer_nickname", author == null ? "" : author.optString("customer_nickname"));
		row.put("customer_avatar", author == null ? "" : store.url(author.optString("customer_avatar")));
		row.put("customer_ranktitle", rank);
	}

	/** The reviews of one reply, newest first */
	private static List<JSONObject> reviewsOf(Store store, String replyId) throws Exception {
		JSONArray reviews = store.array("topic_reply_reviews");
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (int i = reviews.length() - 1; i >= 0; i--) {
			if (reviews.getJSONObject(i).optString("topic_reply_id").equals(replyId)) {
				ret.add(reviews.getJSONObject(i));
			}
		}
		return ret;
	}

	private static int indexOf(JSONArray arr, String value) {
		for (int i = 0; i < arr.length(); i++) {
			if (arr.optString(i).equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
