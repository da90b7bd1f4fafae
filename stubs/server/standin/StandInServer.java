package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stands in for the app's backend server, which cannot be had: a plain HTTP server on 127.0.0.1
 * that answers POST /api/<path> in the envelope JsonData reads, knows the user only by the SID
 * session cookie, keeps its data in memory (Store, loaded from a JSON data file) and serves
 * GET /files/<name>, /apk/version and /apk/jalrito.apk.
 * Each module registers its endpoints in one call below.
 */
public class StandInServer {

	/** Every request line and notable event, in order */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private final Map<String, Map<String, Object>> sessions = new HashMap<String, Map<String, Object>>();
	private final File dataFile;
	private HttpServer http;
	private ExecutorService executor;
	private Store store;

	private StandInServer(File dataFile) {
		this.dataFile = dataFile;
		AccountApi.register(this);
		HomeApi.register(this);
		CrmApi.register(this);
		LearningApi.register(this);
		ShopApi.register(this);
		ContentApi.register(this);
		TopicApi.register(this);
	}

	/** Binds 127.0.0.1:port (0 picks a free port) and loads the data file */
	public static StandInServer start(int port, File dataFile) throws IOException {
		StandInServer server = new StandInServer(dataFile);
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.reset();
		server.executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "stand-in server");
			t.setDaemon(true);
			return t;
		});
		server.http.setExecutor(server.executor);
		server.http.createContext("/", exchange -> server.handle(exchange));
		// The dispatcher thread takes its daemon flag from the thread that starts it
		Thread starter = new Thread(() -> server.http.start());
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server.log("started on " + server.baseUrl() + " with " + dataFile);
		return server;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		log("stopped");
	}

	/** Reloads the data file: a fresh store and log, every session forgotten */
	public synchronized void reset() throws IOException {
		try {
			store = new Store(this, dataFile);
		} catch (org.json.JSONException e) {
			throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
		}
		sessions.clear();
		log.clear();
		log("reset from " + dataFile);
	}

	/** Drops every session, so the next data/* call answers 401 */
	public synchronized void forgetSessions() {
		sessions.clear();
		log("sessions forgotten");
	}

	public synchronized Store store() {
		return store;
	}

	/** Registers the handler of POST /api/<path>, e.g. "common/authenticate" */
	public void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:<port>/" */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void log(String line) {
		System.out.println("[stand-in] " + line);
		log.add(line);
	}

	synchronized Map<String, Object> session(String sid) {
		return sid == null ? null : sessions.get(sid);
	}

	synchronized String newSession() {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, new HashMap<String, Object>());
		return sid;
	}

	private void handle(HttpExchange exchange) {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if (method.equals("POST") && path.startsWith("/api/")) {
				api(exchange, path.substring("/api/".length()));
			} else if (method.equals("GET") && path.startsWith("/files/")) {
				byte[] bytes = store().files.get(path.substring("/files/".length()));
				log("GET " + path + (bytes == null ? " 404" : " 200"));
				if (bytes == null) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, contentType(path), bytes);
				}
			} else if (method.equals("GET") && path.equals("/apk/version")) {
				JSONObject apk = store().data.optJSONObject("apk");
				String version = String.valueOf(apk == null ? 0 : apk.optInt("versionCode", 0));
				log("GET " + path + " 200 " + version);
				send(exchange, 200, "text/plain; charset=UTF-8", version.getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("GET") && path.equals("/apk/jalrito.apk")) {
				JSONObject apk = store().data.optJSONObject("apk");
				String body = apk == null ? "" : apk.optString("body", "");
				log("GET " + path + " 200");
				send(exchange, 200, "application/vnd.android.package-archive",
						(body.length() > 0 ? body : "stand-in apk").getBytes(StandardCharsets.UTF_8));
			} else {
				log(method + " " + path + " 404");
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			log("error " + e);
		} finally {
			exchange.close();
		}
	}

	private void api(HttpExchange exchange, String path) throws IOException {
		Request request = new Request(this, exchange, path);
		Reply reply;
		synchronized (this) {
			Endpoint endpoint = endpoints.get(path);
			if (endpoint == null) {
				reply = Reply.fail(404, "未知接口：" + path);
			} else if (path.startsWith("data/") && request.account() == null) {
				reply = Reply.fail(401, "登录已过期，请重新登录");
			} else {
				try {
					reply = endpoint.handle(request);
				} catch (Exception e) {
					e.printStackTrace();
					reply = Reply.fail(500, "服务器错误：" + e);
				}
			}
		}
		String params = request.describe();
		log("POST /api/" + path + (params.length() > 0 ? " " + params : "") + " -> " + reply.success + " " + reply.code
				+ (reply.success ? "" : " " + reply.detail));
		if (request.newSid != null) {
			exchange.getResponseHeaders().add("Set-Cookie", Request.COOKIE + "=" + request.newSid + "; Path=/");
		}
		send(exchange, 200, "application/json; charset=UTF-8", reply.toJson().getBytes(StandardCharsets.UTF_8));
	}

	private static String contentType(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".png")) {
			return "image/png";
		} else if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
