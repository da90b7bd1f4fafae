package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's backend server's database: everything lives in memory, loaded from the
 * JSON data file at start (and again on reset). Each top-level key of the file is one table;
 * modules read their own keys through data / array().
 */
public class Store {

	/** Score history type titles, type 1 first (the order of ScoreHistoryBean's reasons) */
	public static final String[] SCORE_TYPE_TITLES = { "培训", "考试", "调研", "抽奖", "兑换订单", "取消订单",
			"登录", "积分调整", "积分调整", "注册", "微信", "话题发言", "回复点评", "回复点赞", "上传案例", "下载文件",
			"解决方案", "产品", "新闻", "体验访谈", "体验分享", "杂志", "行业" };
	public static final int SCORE_LOGIN = 7;
	public static final int SCORE_REGISTER = 10;

	public final JSONObject data;
	/** Served at GET /files/<name> */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final StandInServer server;

	Store(StandInServer server, File dataFile) throws IOException, JSONException {
		this.server = server;
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		JSONObject placeholders = data.optJSONObject("files");
		if (placeholders != null) {
			Iterator<?> it = placeholders.keys();
			while (it.hasNext()) {
				String name = (String) it.next();
				JSONObject f = placeholders.getJSONObject(name);
				files.put(name, png(f.optString("color", "#808080"), f.optInt("width", 64), f.optInt("height", 64)));
			}
		}
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** The top-level array key of the data file, made empty when the file has none */
	public JSONArray array(String key) throws JSONException {
		JSONArray arr = data.optJSONArray(key);
		if (arr == null) {
			arr = new JSONArray();
			data.put(key, arr);
		}
		return arr;
	}

	/** The top-level object key of the data file, made empty when the file has none */
	public JSONObject object(String key) throws JSONException {
		JSONObject obj = data.optJSONObject(key);
		if (obj == null) {
			obj = new JSONObject();
			data.put(key, obj);
		}
		return obj;
	}

	/** The row of array key whose idField equals id (compared as text), or null */
	public JSONObject find(String key, String idField, String id) throws JSONException {
		JSONArray arr = array(key);
		for (int i = 0; i < arr.length(); i++) {
			JSONObject row = arr.getJSONObject(i);
			if (row.has(idField) && row.optString(idField).equals(id)) {
				return row;
			}
		}
		return null;
	}

	/** One more than the largest idField in array key */
	public String nextId(String key, String idField) throws JSONException {
		JSONArray arr = array(key);
		int max = 0;
		for (int i = 0; i < arr.length(); i++) {
			max = Math.max(max, arr.getJSONObject(i).optInt(idField, 0));
		}
		return String.valueOf(max + 1);
	}

	public JSONObject account(String customerId) throws JSONException {
		return find("accounts", "customer_id", customerId);
	}

	/** The account whose login name (customer_code) is code, or null */
	public JSONObject accountByCode(String code) throws JSONException {
		return code == null ? null : find("accounts", "customer_code", code);
	}

	/** The account as CustomerBean reads it: every key but the password, score as text, avatar as URL */
	public JSONObject customerJson(JSONObject account) throws JSONException {
		JSONObject c = new JSONObject(account.toString());
		c.remove("customer_password");
		c.put("customer_score", String.valueOf(account.optInt("customer_score", 0)));
		c.put("customer_avatar", url(account.optString("customer_avatar", "")));
		c.put("industry_category_id", account.optInt("industry_category_id", 0));
		return c;
	}

	/**
	 * Adds amount (negative for a spending) to the account's score, writes it to score_history with
	 * its type (ScoreHistoryBean numbering) and returns the score pop-up {message, gain, total}.
	 */
	public JSONObject grantScore(JSONObject account, int type, int amount, String remark) throws JSONException {
		int total = account.optInt("customer_score", 0) + amount;
		account.put("customer_score", total);
		JSONObject h = new JSONObject();
		h.put("customer_score_id", nextId("score_history", "customer_score_id"));
		h.put("customer_id", account.optString("customer_id"));
		h.put("customer_score_type", type);
		h.put("customer_score_amount", (amount > 0 ? "+" : "") + amount);
		h.put("customer_score_remark", remark);
		h.put("customer_score_time_create", now());
		h.put("customer_score_type_title", type > 0 && type <= SCORE_TYPE_TITLES.length
				? SCORE_TYPE_TITLES[type - 1] : "");
		array("score_history").put(h);
		server.log("score " + account.optString("customer_code") + " type " + type + " "
				+ h.getString("customer_score_amount") + " total " + total);
		JSONObject score = new JSONObject();
		String gain = String.valueOf(Math.abs(amount));
		score.put("message", (amount >= 0 ? "获得" : "消费") + gain + "积分（" + remark + "），当前总积分" + total);
		score.put("gain", gain);
		score.put("total", String.valueOf(total));
		return score;
	}

	/** Whether the account already has a score_history entry of this type dated today */
	public boolean scoredToday(JSONObject account, int type) throws JSONException {
		JSONArray arr = array("score_history");
		String today = today();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject h = arr.getJSONObject(i);
			if (h.optString("customer_id").equals(account.optString("customer_id"))
					&& h.optInt("customer_score_type") == type
					&& h.optString("customer_score_time_create").startsWith(today)) {
				return true;
			}
		}
		return false;
	}

	/** The account's cart lines {"normal":[{goods_id, quantity}], "gift":[...]}, kept in carts */
	public JSONObject cartLines(JSONObject account) throws JSONException {
		JSONObject carts = object("carts");
		String id = account.optString("customer_id");
		JSONObject lines = carts.optJSONObject(id);
		if (lines == null) {
			lines = new JSONObject();
			carts.put(id, lines);
		}
		if (lines.optJSONArray("normal") == null) {
			lines.put("normal", new JSONArray());
		}
		if (lines.optJSONArray("gift") == null) {
			lines.put("gift", new JSONArray());
		}
		return lines;
	}

	/** The account's cart in CartBean's shape, computed from its cart lines and the goods catalogue */
	public JSONObject cart(JSONObject account) throws JSONException {
		JSONObject lines = cartLines(account);
		JSONArray messages = new JSONArray();
		int quantityTotal = 0;
		int scoreTotal = 0;
		boolean understock = false;
		JSONObject ret = new JSONObject();
		for (String kind : new String[] { "normal", "gift" }) {
			JSONArray rows = new JSONArray();
			JSONArray arr = lines.getJSONArray(kind);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject line = arr.getJSONObject(i);
				JSONObject goods = find("goods", "goods_id", line.optString("goods_id"));
				int quantity = line.optInt("quantity", 0);
				if (goods == null || quantity <= 0) {
					continue;
				}
				int lineScore = kind.equals("normal") ? goods.optInt("goods_score", 0) * quantity : 0;
				JSONArray goodsMessages = new JSONArray();
				if (goods.has("goods_stock") && quantity > goods.optInt("goods_stock", 0)) {
					goodsMessages.put("库存不足");
					understock = true;
				}
				JSONObject row = new JSONObject();
				row.put("goods_id", goods.optString("goods_id"));
				row.put("goods_name", goods.optString("goods_name"));
				row.put("goods_score", String.valueOf(goods.optInt("goods_score", 0)));
				row.put("quantity", quantity);
				row.put("goods_image_thumb", url(goods.optString("goods_image_thumb", goods.optString("goods_image"))));
				row.put("score_total", String.valueOf(lineScore));
				row.put("message", goodsMessages);
				rows.put(row);
				quantityTotal += quantity;
				scoreTotal += lineScore;
			}
			ret.put(kind, rows);
		}
		if (understock) {
			messages.put("购物车中有商品库存不足");
		}
		if (scoreTotal > account.optInt("customer_score", 0)) {
			messages.put("积分不足");
		}
		JSONObject cart = new JSONObject();
		cart.put("flg_placeorder", messages.length() == 0 ? 1 : 0);
		cart.put("score_total", String.valueOf(scoreTotal));
		cart.put("quantity_total", quantityTotal);
		cart.put("message", messages);
		ret.put("cart", cart);
		return ret;
	}

	/** The messages the account receives: those without customer_id and those with its id */
	public List<JSONObject> messagesFor(JSONObject account) throws JSONException {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		JSONArray arr = array("messages");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject m = arr.getJSONObject(i);
			if (!m.has("customer_id") || m.optString("customer_id").equals(account.optString("customer_id"))) {
				ret.add(m);
			}
		}
		return ret;
	}

	/** Read state lives in message_reads: {customer_id: [message_id, ...]} */
	public boolean isMessageRead(JSONObject account, String messageId) throws JSONException {
		JSONArray read = object("message_reads").optJSONArray(account.optString("customer_id"));
		for (int i = 0; read != null && i < read.length(); i++) {
			if (read.optString(i).equals(messageId)) {
				return true;
			}
		}
		return false;
	}

	/** A path of this server (e.g. "files/a.png") as a full URL; full URLs and "" pass as they are */
	public String url(String path) {
		if (path == null || path.length() == 0 || path.startsWith("http://") || path.startsWith("https://")) {
			return path == null ? "" : path;
		}
		return server.baseUrl() + (path.startsWith("/") ? path.substring(1) : path);
	}

	/** Keeps an uploaded file under a new name made from prefix and its extension; returns its path "files/<name>" */
	public String putFile(String prefix, Request.Upload upload) {
		String ext = "";
		int dot = upload.fileName.lastIndexOf('.');
		if (dot >= 0) {
			ext = upload.fileName.substring(dot);
		}
		String name = prefix + "_" + System.currentTimeMillis() + "_" + files.size() + ext;
		files.put(name, upload.bytes);
		server.log("file stored " + name + " (" + upload.bytes.length + " bytes)");
		return "files/" + name;
	}

	/** A plain solid placeholder PNG */
	private static byte[] png(String color, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.decode(color).getRGB();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
