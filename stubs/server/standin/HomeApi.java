package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's backend server's home screen data: the banner notices, the cart, the
 * unread message count and the share text, as HomeActivity reads them.
 */
public class HomeApi {

	public static void register(StandInServer server) {
		server.on("data/getNoticeList", HomeApi::getNoticeList);
		server.on("data/getCartContent", HomeApi::getCartContent);
		server.on("data/getMessageStatus", HomeApi::getMessageStatus);
		server.on("data/getHomeShareContent", HomeApi::getHomeShareContent);
	}

	/** items: NoticeBean keys (notice_target_type 0 none, 1-3 content, 4 topic), image as URL */
	static Reply getNoticeList(Request request) throws Exception {
		Store store = request.store();
		JSONArray notices = store.array("notices");
		JSONArray items = new JSONArray();
		for (int i = 0; i < notices.length(); i++) {
			JSONObject n = new JSONObject(notices.getJSONObject(i).toString());
			n.put("notice_image_content", store.url(n.optString("notice_image_content")));
			items.put(n);
		}
		return Reply.list(items, items.length());
	}

	/** addon: the signed-in account's cart in CartBean's shape */
	static Reply getCartContent(Request request) throws Exception {
		return Reply.ok(request.store().cart(request.account()));
	}

	/** addon.unread_message_count */
	static Reply getMessageStatus(Request request) throws Exception {
		Store store = request.store();
		JSONObject account = request.account();
		int unread = 0;
		for (JSONObject m : store.messagesFor(account)) {
			if (!store.isMessageRead(account, m.optString("message_id"))) {
				unread++;
			}
		}
		JSONObject addon = new JSONObject();
		addon.put("unread_message_count", unread);
		return Reply.ok(addon);
	}

	/** addon.home_sharecontent */
	static Reply getHomeShareContent(Request request) throws Exception {
		JSONObject addon = new JSONObject();
		addon.put("home_sharecontent", request.store().data.optString("home_sharecontent", ""));
		return Reply.ok(addon);
	}
}
