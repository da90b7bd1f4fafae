package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's backend server's accounts: common/authenticate (called by
 * BaseActions.doLogin and by Ajax's silent re-login after a 401), registration with a validate
 * code, the forgotten and changed password, the personal info and the app statistics.
 * A validate code has no delivery: it is written to the log ("validate code <phone> <code>").
 */
public class AccountApi {

	public static void register(StandInServer server) {
		server.on("common/authenticate", AccountApi::authenticate);
		server.on("common/sendCode", AccountApi::sendCode);
		server.on("common/getCompanyName", AccountApi::getCompanyName);
		server.on("common/register", AccountApi::register);
		server.on("common/forgetPassword", AccountApi::forgetPassword);
		server.on("common/resetPassword", AccountApi::resetPassword);
		server.on("data/changePassword", AccountApi::changePassword);
		server.on("data/editAccount", AccountApi::editAccount);
		server.on("data/getAppInfo", AccountApi::getAppInfo);
		server.on("data/getRegisterSalesList", request -> salesList(request, "customer_time_create", false));
		server.on("data/getActiveSalesList", request -> salesList(request, "customer_time_lastlogin", true));
	}

	/**
	 * customer_code, customer_password → addon.customer (CustomerBean keys), and addon.score when
	 * this is the account's first sign-in of the day and the data file grants points.login.
	 * A wrong name or password is a business error (code 200), never a 401.
	 */
	static Reply authenticate(Request request) throws Exception {
		Store store = request.store();
		String code = request.param("customer_code", "");
		String password = request.param("customer_password", "");
		if (code.length() == 0 || password.length() == 0) {
			return Reply.fail("请输入用户名和密码");
		}
		JSONObject account = store.accountByCode(code);
		if (account == null) {
			return Reply.fail("用户不存在");
		}
		if (!password.equals(account.optString("customer_password"))) {
			return Reply.fail("密码错误");
		}
		JSONObject addon = new JSONObject();
		int points = store.object("points").optInt("login", 0);
		if (points > 0 && !store.scoredToday(account, Store.SCORE_LOGIN)) {
			addon.put("score", store.grantScore(account, Store.SCORE_LOGIN, points, "每日登录"));
		}
		account.put("customer_time_lastlogin", Store.now());
		request.signIn(account);
		addon.put("customer", store.customerJson(account));
		return Reply.ok(addon);
	}

	/** customer_phone of an unregistered phone: a validate code for common/register, kept in the session */
	static Reply sendCode(Request request) throws Exception {
		String phone = request.param("customer_phone", "");
		if (request.store().find("accounts", "customer_phone", phone) != null) {
			return Reply.fail("该手机号已注册");
		}
		newCode(request, phone);
		return Reply.ok();
	}

	/** channel_code → addon.company_name from companies */
	static Reply getCompanyName(Request request) throws Exception {
		JSONObject company = request.store().find("companies", "channel_code", request.param("channel_code", ""));
		if (company == null) {
			return Reply.fail("渠道编码不存在");
		}
		JSONObject addon = new JSONObject();
		addon.put("company_name", company.getString("company_name"));
		return Reply.ok(addon);
	}

	/**
	 * The register form (customer_email, customer_phone, code, customer_name, customer_nickname,
	 * customer_password, channel_code, industry_category_id, customer_position[i], file
	 * customer_avatar) → a new signed-in account: addon.customer and, when the data file
	 * grants points.register, addon.score.
	 */
	static Reply register(Request request) throws Exception {
		Store store = request.store();
		String phone = request.param("customer_phone", "");
		if (!checkCode(request, phone)) {
			return Reply.fail("验证码错误");
		}
		JSONObject company = store.find("companies", "channel_code", request.param("channel_code", ""));
		if (company == null) {
			return Reply.fail("渠道编码不存在");
		}
		JSONObject account = new JSONObject();
		account.put("customer_id", store.nextId("accounts", "customer_id"));
		account.put("customer_code", phone);
		account.put("customer_phone", phone);
		account.put("customer_password", request.param("customer_password", ""));
		account.put("customer_email", request.param("customer_email", ""));
		account.put("customer_type", "1");
		account.put("customer_score", 0);
		account.put("region", company.optString("region"));
		account.put("customer_time_create", Store.now());
		account.put("customer_time_lastlogin", Store.now());
		setProfile(request, account);
		store.array("accounts").put(account);
		request.session().remove("code");
		request.signIn(account);
		JSONObject addon = new JSONObject();
		int points = store.object("points").optInt("register", 0);
		if (points > 0) {
			addon.put("score", store.grantScore(account, Store.SCORE_REGISTER, points, "注册"));
		}
		addon.put("customer", store.customerJson(account));
		return Reply.ok(addon);
	}

	/** customer_phone of an account: a validate code for common/resetPassword, kept with the phone in the session */
	static Reply forgetPassword(Request request) throws Exception {
		String phone = request.param("customer_phone", "");
		if (request.store().find("accounts", "customer_phone", phone) == null) {
			return Reply.fail("该手机号未注册");
		}
		newCode(request, phone);
		return Reply.ok();
	}

	/** customer_password (new), code: sets the password of the phone the session's code was sent to */
	static Reply resetPassword(Request request) throws Exception {
		String phone = (String) request.session().get("code_phone");
		if (phone == null || !checkCode(request, phone)) {
			return Reply.fail("验证码错误");
		}
		request.store().find("accounts", "customer_phone", phone).put("customer_password",
				request.param("customer_password", ""));
		request.session().remove("code");
		return Reply.ok();
	}

	/** customer_password (old), customer_password_new; a wrong old password is a business error */
	static Reply changePassword(Request request) throws Exception {
		JSONObject account = request.account();
		if (!request.param("customer_password", "").equals(account.optString("customer_password"))) {
			return Reply.fail("原密码错误");
		}
		account.put("customer_password", request.param("customer_password_new", ""));
		return Reply.ok();
	}

	/** customer_name, customer_nickname, channel_code, industry_category_id, customer_position[i], file customer_avatar */
	static Reply editAccount(Request request) throws Exception {
		JSONObject company = request.store().find("companies", "channel_code", request.param("channel_code", ""));
		if (company == null) {
			return Reply.fail("渠道编码不存在");
		}
		JSONObject account = request.account();
		account.put("region", company.optString("region"));
		setProfile(request, account);
		return Reply.ok();
	}

	/** addon: image_url, download_count (app_info), register_count and activity_rate of the accounts */
	static Reply getAppInfo(Request request) throws Exception {
		Store store = request.store();
		JSONObject info = store.object("app_info");
		int registered = sales(store, false).length();
		int active = sales(store, true).length();
		JSONObject addon = new JSONObject();
		addon.put("image_url", store.url(info.optString("image_url")));
		addon.put("download_count", info.optInt("download_count", 0));
		addon.put("register_count", registered);
		addon.put("activity_rate", (registered == 0 ? 0 : active * 100 / registered) + "%");
		return Reply.ok(addon);
	}

	/** start, limit → items: customer_id, customer_name and the time key of the accounts, newest first */
	static Reply salesList(Request request, String timeKey, boolean activeOnly) throws Exception {
		JSONArray sales = sales(request.store(), activeOnly);
		JSONArray items = new JSONArray();
		int start = request.intParam("start", 0);
		int end = Math.min(sales.length(), start + request.intParam("limit", 20));
		for (int i = sales.length() - 1 - start; i >= sales.length() - end; i--) {
			JSONObject a = sales.getJSONObject(i);
			JSONObject item = new JSONObject();
			item.put("customer_id", a.optString("customer_id"));
			item.put("customer_name", a.optString("customer_name"));
			item.put(timeKey, a.optString(timeKey));
			items.put(item);
		}
		return Reply.list(items, sales.length());
	}

	/** The accounts (the sales staff) in id order; active: signed in within the last app_info.active_days */
	private static JSONArray sales(Store store, boolean activeOnly) throws Exception {
		String since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()
				- store.object("app_info").optInt("active_days", 30) * 86400000L));
		JSONArray accounts = store.array("accounts");
		JSONArray ret = new JSONArray();
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			if (!activeOnly || a.optString("customer_time_lastlogin").compareTo(since) >= 0) {
				ret.put(a);
			}
		}
		return ret;
	}

	/** The fields the register and personal info forms share */
	private static void setProfile(Request request, JSONObject account) throws Exception {
		account.put("customer_name", request.param("customer_name", ""));
		account.put("customer_nickname", request.param("customer_nickname", ""));
		account.put("channel_code", request.param("channel_code", ""));
		account.put("industry_category_id", request.intParam("industry_category_id", 0));
		account.put("customer_position", String.join(",", request.list("customer_position")));
		Request.Upload avatar = request.file("customer_avatar");
		if (avatar != null && avatar.bytes.length > 0) {
			account.put("customer_avatar", request.store().putFile("avatar", avatar));
		}
	}

	/** A new 6-digit validate code for the phone, kept in the session and written to the log */
	private static void newCode(Request request, String phone) {
		String code = String.valueOf(100000 + new Random().nextInt(900000));
		Map<String, Object> session = request.session();
		session.put("code_phone", phone);
		session.put("code", code);
		request.server.log("validate code " + phone + " " + code);
	}

	private static boolean checkCode(Request request, String phone) {
		Map<String, Object> session = request.session();
		return phone.equals(session.get("code_phone")) && request.param("code", "").equals(session.get("code"));
	}
}
