package standin;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's backend server's reply envelope, the one JsonData reads: items, detail,
 * totalCount, success, addon and code are written on every reply, because JsonData stops at the
 * first missing key.
 */
public class Reply {

	public JSONArray items = new JSONArray();
	public String detail = "";
	public int totalCount = 0;
	public boolean success = true;
	/** A JSONObject, or a JSONArray (JsonData then reads it as addon.data) */
	public Object addon = new JSONObject();
	public int code = 200;

	public static Reply ok() {
		return new Reply();
	}

	public static Reply ok(Object addon) {
		return new Reply().addon(addon);
	}

	public static Reply list(JSONArray items, int total) {
		Reply reply = new Reply();
		reply.items = items;
		reply.totalCount = total;
		return reply;
	}

	/** The rows from start, at most limit of them (all when limit is 0 or missing), with the total */
	public static Reply page(Request request, List<JSONObject> rows) {
		int start = Math.max(0, request.intParam("start", 0));
		int limit = request.intParam("limit", 0);
		int end = limit > 0 ? Math.min(rows.size(), start + limit) : rows.size();
		JSONArray items = new JSONArray();
		for (int i = start; i < end; i++) {
			items.put(rows.get(i));
		}
		return list(items, rows.size());
	}

	/** A business error: success false, code 200, detail shown to the user */
	public static Reply fail(String detail) {
		return fail(200, detail);
	}

	public static Reply fail(int code, String detail) {
		Reply reply = new Reply();
		reply.success = false;
		reply.code = code;
		reply.detail = detail;
		return reply;
	}

	public Reply addon(Object addon) {
		this.addon = addon;
		return this;
	}

	public Reply detail(String detail) {
		this.detail = detail;
		return this;
	}

	public String toJson() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("items", items);
			jObj.put("detail", detail);
			jObj.put("totalCount", totalCount);
			jObj.put("success", success);
			jObj.put("addon", addon == null ? new JSONObject() : addon);
			jObj.put("code", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return jObj.toString();
	}
}
