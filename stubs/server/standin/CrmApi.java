package standin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's backend server's client records: clients (each owned by the signed-in
 * customer), their key persons, visits and projects, and the projects' history rows made during
 * visits. Lists come newest first, paged by start and limit (a limit of 0 or none means all).
 */
public class CrmApi {

	public static void register(StandInServer server) {
		server.on("data/getClientList", CrmApi::getClientList);
		server.on("data/createClient", CrmApi::saveClient);
		server.on("data/editClient", CrmApi::saveClient);
		server.on("data/deleteClient", CrmApi::deleteClient);
		server.on("data/getKeyPersonList", CrmApi::getKeyPersonList);
		server.on("data/createKeyPerson", CrmApi::saveKeyPerson);
		server.on("data/editKeyPerson", CrmApi::saveKeyPerson);
		server.on("data/deleteKeyPerson", CrmApi::deleteKeyPerson);
		server.on("data/getClientVisitList", CrmApi::getClientVisitList);
		server.on("data/createClientVisit", CrmApi::createClientVisit);
		server.on("data/deleteClientVisit", CrmApi::deleteClientVisit);
		server.on("data/getProjectList", CrmApi::getProjectList);
		server.on("data/getClientVisitProjectList", CrmApi::getProjectList);
		server.on("data/createProject", CrmApi::createProject);
		server.on("data/deleteProject", CrmApi::deleteProject);
		server.on("data/getProjectHistoryList", CrmApi::getProjectHistoryList);
		server.on("data/editProjectHistory", CrmApi::editProjectHistory);
	}

	/** items: the customer's clients with province and city ids and titles from the district tree */
	static Reply getClientList(Request request) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : rows(request.store(), "clients", "customer_id", request.account().optString("customer_id"))) {
			JSONObject o = copy(c, "customer_id");
			region(request.store(), o, c.optString("city_id"));
			rows.add(o);
		}
		return Reply.page(request, rows);
	}

	/** createClient, or editClient with client_id; city_id is the only place sent */
	static Reply saveClient(Request request) throws Exception {
		Store store = request.store();
		JSONObject c = client(request, request.param("client_id"));
		if (request.path.endsWith("editClient") && c == null) {
			return Reply.fail("客户不存在");
		}
		if (request.param("client_name", "").trim().length() == 0) {
			return Reply.fail("请输入客户名称");
		}
		if (c == null) {
			c = new JSONObject().put("client_id", Integer.parseInt(store.nextId("clients", "client_id")))
					.put("customer_id", request.account().optString("customer_id"));
			store.array("clients").put(c);
		}
		c.put("client_name", request.param("client_name")).put("client_type", request.intParam("client_type", 2))
				.put("industry_category_id", request.intParam("industry_category_id", 0))
				.put("city_id", request.intParam("city_id", 0)).put("client_desc", request.param("client_desc", ""))
				.put("client_business", request.param("client_business", ""));
		return Reply.ok();
	}

	/** Drops the client with its key persons, visits, projects and their history */
	static Reply deleteClient(Request request) throws Exception {
		JSONObject c = client(request, request.param("client_id"));
		if (c == null) {
			return Reply.fail("客户不存在");
		}
		String id = c.optString("client_id");
		Store store = request.store();
		remove(store, "clients", "client_id", id);
		remove(store, "key_persons", "client_id", id);
		for (JSONObject v : remove(store, "client_visits", "client_id", id)) {
			remove(store, "project_histories", "client_visit_id", v.optString("client_visit_id"));
		}
		for (JSONObject p : remove(store, "projects", "client_id", id)) {
			remove(store, "project_histories", "project_id", p.optString("project_id"));
		}
		return Reply.ok();
	}

	/** items: the client's key persons with the province, city and district of district_id */
	static Reply getKeyPersonList(Request request) throws Exception {
		JSONObject c = client(request, request.param("client_id"));
		if (c == null) {
			return Reply.fail("客户不存在");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject k : rows(request.store(), "key_persons", "client_id", c.optString("client_id"))) {
			JSONObject o = copy(k);
			region(request.store(), o, k.optString("district_id"));
			rows.add(o);
		}
		return Reply.page(request, rows);
	}

	/** createKeyPerson under client_id, or editKeyPerson with key_person_id; district_id -1 is none */
	static Reply saveKeyPerson(Request request) throws Exception {
		Store store = request.store();
		String clientId = request.param("client_id");
		JSONObject k = null;
		if (request.path.endsWith("editKeyPerson")) {
			k = store.find("key_persons", "key_person_id", request.param("key_person_id", ""));
			if (k == null) {
				return Reply.fail("关键人不存在");
			}
			clientId = k.optString("client_id");
		}
		JSONObject c = client(request, clientId);
		if (c == null) {
			return Reply.fail("客户不存在");
		}
		if (request.param("key_person_name", "").trim().length() == 0) {
			return Reply.fail("请输入关键人姓名");
		}
		if (k == null) {
			k = new JSONObject().put("key_person_id", Integer.parseInt(store.nextId("key_persons", "key_person_id")))
					.put("client_id", c.optInt("client_id"));
			store.array("key_persons").put(k);
		}
		for (String name : new String[] { "key_person_name", "key_person_position", "key_person_landline",
				"key_person_email", "key_person_phone", "key_person_birthday", "key_person_address_content",
				"key_person_desc" }) {
			k.put(name, request.param(name, ""));
		}
		k.put("district_id", request.intParam("district_id", -1));
		return Reply.ok();
	}

	static Reply deleteKeyPerson(Request request) throws Exception {
		JSONObject k = request.store().find("key_persons", "key_person_id", request.param("key_person_id", ""));
		if (k == null || client(request, k.optString("client_id")) == null) {
			return Reply.fail("关键人不存在");
		}
		remove(request.store(), "key_persons", "key_person_id", k.optString("key_person_id"));
		return Reply.ok();
	}

	/** items: the client's visits with client and key person names; a visit with business stays editable */
	static Reply getClientVisitList(Request request) throws Exception {
		Store store = request.store();
		JSONObject c = client(request, request.param("client_id"));
		if (c == null) {
			return Reply.fail("客户不存在");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject v : rows(store, "client_visits", "client_id", c.optString("client_id"))) {
			JSONObject k = store.find("key_persons", "key_person_id", v.optString("key_person_id"));
			rows.add(copy(v).put("client_name", c.optString("client_name"))
					.put("key_person_name", k == null ? "" : k.optString("key_person_name"))
					.put("flg_editable", v.optInt("business_status") == 1 ? 1 : 0));
		}
		return Reply.page(request, rows);
	}

	/** addon.client_visit_id of the new visit */
	static Reply createClientVisit(Request request) throws Exception {
		Store store = request.store();
		JSONObject c = client(request, request.param("client_id"));
		if (c == null) {
			return Reply.fail("客户不存在");
		}
		JSONObject k = store.find("key_persons", "key_person_id", request.param("key_person_id", ""));
		if (k == null || !k.optString("client_id").equals(c.optString("client_id"))) {
			return Reply.fail("请选择关键人");
		}
		if (!request.param("client_visit_time", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) {
			return Reply.fail("请选择拜访时间");
		}
		int id = Integer.parseInt(store.nextId("client_visits", "client_visit_id"));
		store.array("client_visits").put(new JSONObject().put("client_visit_id", id)
				.put("client_id", c.optInt("client_id")).put("key_person_id", k.optInt("key_person_id"))
				.put("client_visit_type", request.intParam("client_visit_type", 1))
				.put("client_visit_time", request.param("client_visit_time"))
				.put("business_status", request.intParam("business_status", 0)));
		return Reply.ok(new JSONObject().put("client_visit_id", id));
	}

	/** The visit's id comes as client_id (the app's contract); its history rows go with it */
	static Reply deleteClientVisit(Request request) throws Exception {
		JSONObject v = request.store().find("client_visits", "client_visit_id", request.param("client_id", ""));
		if (v == null || client(request, v.optString("client_id")) == null) {
			return Reply.fail("拜访记录不存在");
		}
		String id = v.optString("client_visit_id");
		remove(request.store(), "client_visits", "client_visit_id", id);
		remove(request.store(), "project_histories", "client_visit_id", id);
		return Reply.ok();
	}

	/**
	 * items: the client's projects, progress from each one's latest history row; flg_selectable 1
	 * while the project has no history row of client_visit_id
	 */
	static Reply getProjectList(Request request) throws Exception {
		Store store = request.store();
		JSONObject c = client(request, request.param("client_id"));
		if (c == null) {
			return Reply.fail("客户不存在");
		}
		String visitId = request.param("client_visit_id", "0");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : rows(store, "projects", "client_id", c.optString("client_id"))) {
			List<JSONObject> history = rows(store, "project_histories", "project_id", p.optString("project_id"));
			boolean selectable = true;
			for (JSONObject h : history) {
				selectable &= !h.optString("client_visit_id").equals(visitId);
			}
			rows.add(copy(p, "project_desc").put("key_person_id", 0).put("key_person_name", "")
					.put("project_progress", history.isEmpty() ? 0 : history.get(0).optInt("project_progress"))
					.put("flg_selectable", selectable ? 1 : 0));
		}
		return Reply.page(request, rows);
	}

	static Reply createProject(Request request) throws Exception {
		Store store = request.store();
		JSONObject c = client(request, request.param("client_id"));
		if (c == null) {
			return Reply.fail("客户不存在");
		}
		if (request.param("project_name", "").trim().length() == 0) {
			return Reply.fail("请输入项目名称");
		}
		store.array("projects").put(new JSONObject()
				.put("project_id", Integer.parseInt(store.nextId("projects", "project_id")))
				.put("client_id", c.optInt("client_id")).put("project_name", request.param("project_name"))
				.put("project_desc", request.param("project_desc", "")).put("project_time_create", Store.now()));
		return Reply.ok();
	}

	static Reply deleteProject(Request request) throws Exception {
		JSONObject p = project(request, request.param("project_id", ""));
		if (p == null) {
			return Reply.fail("项目不存在");
		}
		remove(request.store(), "projects", "project_id", p.optString("project_id"));
		remove(request.store(), "project_histories", "project_id", p.optString("project_id"));
		return Reply.ok();
	}

	/** items: every history row of project_id, unpaged; rows of visits with business stay editable */
	static Reply getProjectHistoryList(Request request) throws Exception {
		Store store = request.store();
		JSONObject p = project(request, request.param("project_id", ""));
		if (p == null) {
			return Reply.fail("项目不存在");
		}
		JSONArray items = new JSONArray();
		for (JSONObject h : rows(store, "project_histories", "project_id", p.optString("project_id"))) {
			JSONObject v = store.find("client_visits", "client_visit_id", h.optString("client_visit_id"));
			items.put(copy(h).put("project_name", p.optString("project_name"))
					.put("flg_editable", v != null && v.optInt("business_status") == 1 ? 1 : 0));
		}
		return Reply.list(items, items.length());
	}

	/** project_history_id 0 adds a row for project_id and client_visit_id; another id changes that row */
	static Reply editProjectHistory(Request request) throws Exception {
		Store store = request.store();
		JSONObject h = null;
		if (!request.param("project_history_id", "0").equals("0")) {
			h = store.find("project_histories", "project_history_id", request.param("project_history_id"));
			if (h == null || project(request, h.optString("project_id")) == null) {
				return Reply.fail("进展记录不存在");
			}
		}
		int progress = request.intParam("project_progress", -1);
		if (progress < 0 || progress > 100) {
			return Reply.fail("进度应在0到100之间");
		}
		if (h == null) {
			JSONObject p = project(request, request.param("project_id", ""));
			JSONObject v = store.find("client_visits", "client_visit_id", request.param("client_visit_id", ""));
			if (p == null || v == null || !v.optString("client_id").equals(p.optString("client_id"))) {
				return Reply.fail("项目或拜访记录不存在");
			}
			h = new JSONObject()
					.put("project_history_id", Integer.parseInt(store.nextId("project_histories", "project_history_id")))
					.put("project_id", p.optInt("project_id")).put("client_visit_id", v.optInt("client_visit_id"))
					.put("project_history_time_create", Store.now());
			store.array("project_histories").put(h);
		}
		h.put("project_demand", request.param("project_demand", "")).put("business_price", request.param("business_price", "0.00"))
				.put("project_progress", progress).put("project_progress_desc", request.param("project_progress_desc", ""));
		return Reply.ok();
	}

	/** The signed-in customer's client of that id, or null */
	static JSONObject client(Request request, String id) throws Exception {
		JSONObject c = request.store().find("clients", "client_id", id == null ? "" : id);
		return c != null && c.optString("customer_id").equals(request.account().optString("customer_id")) ? c : null;
	}

	/** The project of that id when its client is the signed-in customer's, or null */
	static JSONObject project(Request request, String id) throws Exception {
		JSONObject p = request.store().find("projects", "project_id", id);
		return p != null && client(request, p.optString("client_id")) != null ? p : null;
	}

	/** The rows of key whose field equals value, the last added first */
	static List<JSONObject> rows(Store store, String key, String field, String value) throws Exception {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		JSONArray arr = store.array(key);
		for (int i = arr.length() - 1; i >= 0; i--) {
			if (arr.getJSONObject(i).optString(field).equals(value)) {
				ret.add(arr.getJSONObject(i));
			}
		}
		return ret;
	}

	/** Removes and returns the rows of key whose field equals value */
	static List<JSONObject> remove(Store store, String key, String field, String value) throws Exception {
		List<JSONObject> gone = new ArrayList<JSONObject>();
		JSONArray arr = store.array(key);
		for (int i = arr.length() - 1; i >= 0; i--) {
			if (arr.getJSONObject(i).optString(field).equals(value)) {
				gone.add(arr.getJSONObject(i));
				arr.remove(i);
			}
		}
		return gone;
	}

	static JSONObject copy(JSONObject row, String... drop) throws Exception {
		JSONObject o = new JSONObject(row.toString());
		for (String name : drop) {
			o.remove(name);
		}
		return o;
	}

	/** Puts province_, city_ and district_ id and title of the district tree node id; 0 and "" where none */
	static void region(Store store, JSONObject o, String id) throws Exception {
		List<JSONArray> path = new ArrayList<JSONArray>();
		find(store.array("districts"), id, path);
		String[] levels = { "province", "city", "district" };
		for (int i = 0; i < levels.length; i++) {
			JSONArray node = i < path.size() ? path.get(i) : null;
			o.put(levels[i] + "_id", node == null ? 0 : node.optInt(0)).put(levels[i] + "_title",
					node == null ? "" : node.optString(1));
		}
	}

	/** Fills path with the nodes from the root down to the one of that id; false when there is none */
	private static boolean find(JSONArray nodes, String id, List<JSONArray> path) {
		for (int i = 0; nodes != null && i < nodes.length(); i++) {
			JSONArray node = nodes.optJSONArray(i);
			path.add(node);
			if (node.optString(0).equals(id) || find(node.optJSONArray(2), id, path)) {
				return true;
			}
			path.remove(path.size() - 1);
		}
		return false;
	}
}
