/*
 * The constructor reads the SID cookie first. It then parses the body either as
 * multipart/form-data or as a URL-encoded form. For multipart, parts are found by a byte search
 * for the boundary; parts with a filename go to files and the others go to params. The raw query
 * string is parsed last, so a query parameter replaces a body parameter of the same name. list and
 * files keep only keys whose brackets hold an integer, sorted by number, so name[10] follows
 * name[2]. session() creates a session through the server and sets newSid when the SID finds none;
 * account() only looks one up and gives null.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's backend server's request handling: the POST parameters of one call
 * (application/x-www-form-urlencoded or multipart/form-data, UTF-8; bracketed names such as
 * answer[12] are kept as sent), its uploaded files and its session, found by the SID cookie.
 */
public class Request {

	public static final String COOKIE = "SID";

	/** One uploaded file */
	public static class Upload {
		public String name = "";
		public String fileName = "";
		public String contentType = "";
		public byte[] bytes = new byte[0];
	}

	public final String path;
	public final StandInServer server;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
	private String sid;
	/** Set when this request made a new session; the reply then carries Set-Cookie */
	String newSid;

	Request(StandInServer server, HttpExchange exchange, String path) throws IOException {
		this.server = server;
		this.path = path;
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE)) {
					sid = kv[1];
				}
			}
		}
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(body, boundary(type));
		} else {
			parseForm(new String(body, StandardCharsets.ISO_8859_1));
		}
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			parseForm(query);
		}
	}

	public Store store() {
		return server.store();
	}

	public String param(String name) {
		return params.get(name);
	}

	/** The parameter, or def when it is missing or empty */
	public String param(String name, String def) {
		String value = params.get(name);
		return value == null || value.length() == 0 ? def : value;
	}

	public int intParam(String name, int def) {
		try {
			return Integer.parseInt(params.get(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public Map<String, String> params() {
		return params;
	}

	/** The values sent as name[0], name[1], ... in index order */
	public List<String> list(String name) {
		return new ArrayList<String>(indexed(params, name).values());
	}

	/** The values sent as name[key], keyed by what stands in the brackets, e.g. answer[12] gives "12" */
	public Map<String, String> map(String name) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		String prefix = name + "[";
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getKey().startsWith(prefix) && e.getKey().endsWith("]")) {
				ret.put(e.getKey().substring(prefix.length(), e.getKey().length() - 1), e.getValue());
			}
		}
		return ret;
	}

	public Upload file(String name) {
		return files.get(name);
	}

	/** The files sent as name[0], name[1], ... in index order */
	public List<Upload> files(String name) {
		return new ArrayList<Upload>(indexed(files, name).values());
	}

	/** This call's session; one is made (and its cookie sent back) when the call has none */
	public Map<String, Object> session() {
		Map<String, Object> session = server.session(sid);
		if (session == null) {
			sid = server.newSession();
			newSid = sid;
			session = server.session(sid);
		}
		return session;
	}

	/** The signed-in account, or null when the call has no valid session */
	public JSONObject account() {
		Map<String, Object> session = server.session(sid);
		if (session == null || session.get("customer_id") == null) {
			return null;
		}
		try {
			return store().account(String.valueOf(session.get("customer_id")));
		} catch (JSONException e) {
			return null;
		}
	}

	public void signIn(JSONObject account) {
		session().put("customer_id", account.optString("customer_id"));
	}

	/** The parameters for the log, passwords masked */
	String describe() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=')
					.append(e.getKey().contains("password") ? "***" : e.getValue());
		}
		for (Upload u : files.values()) {
			sb.append(sb.length() > 0 ? "&" : "").append(u.name).append("=<").append(u.fileName)
					.append(' ').append(u.bytes.length).append(" bytes>");
		}
		return sb.toString();
	}

	private static <T> Map<Integer, T> indexed(Map<String, T> map, String name) {
		Map<Integer, T> ret = new TreeMap<Integer, T>();
		String prefix = name + "[";
		for (Map.Entry<String, T> e : map.entrySet()) {
			String key = e.getKey();
			if (key.startsWith(prefix) && key.endsWith("]")) {
				try {
					ret.put(Integer.valueOf(key.substring(prefix.length(), key.length() - 1)), e.getValue());
				} catch (NumberFormatException ex) {
					// not an index
				}
			}
		}
		return ret;
	}

	private void parseForm(String text) throws IOException {
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"),
					kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private static String boundary(String contentType) {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.startsWith("boundary=")) {
				return unquote(part.substring("boundary=".length()));
			}
		}
		return "";
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			if (start < body.length && body[start] == '\r') {
				start++;
			}
			if (start < body.length && body[start] == '\n') {
				start++;
			}
			int next = indexOf(body, delim, start);
			// loopj 1.4.3 writes no closing boundary after its last file part: that part ends with the body
			int end = next < 0 ? body.length : next;
			if (next >= 0 && end > start && body[end - 1] == '\n') {
				end--;
			}
			if (next >= 0 && end > start && body[end - 1] == '\r') {
				end--;
			}
			if (end > start) {
				parsePart(body, start, end);
			}
			pos = next;
		}
	}

	private void parsePart(byte[] body, int start, int end) {
		int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int dataStart = headerEnd + 4;
		if (headerEnd < 0 || headerEnd > end) {
			headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
			dataStart = headerEnd + 2;
			if (headerEnd < 0 || headerEnd > end) {
				return;
			}
		}
		String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
		String name = null;
		String fileName = null;
		String contentType = "";
		for (String line : headers.split("\r?\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				for (String attr : line.substring(line.indexOf(':') + 1).split(";")) {
					attr = attr.trim();
					if (attr.startsWith("name=")) {
						name = unquote(attr.substring(5));
					} else if (attr.startsWith("filename=")) {
						fileName = unquote(attr.substring(9));
					}
				}
			} else if (lower.startsWith("content-type:")) {
				contentType = line.substring(line.indexOf(':') + 1).trim();
			}
		}
		if (name == null) {
			return;
		}
		byte[] data = new byte[Math.max(0, end - dataStart)];
		System.arraycopy(body, dataStart, data, 0, data.length);
		if (fileName != null) {
			Upload upload = new Upload();
			upload.name = name;
			upload.fileName = fileName;
			upload.contentType = contentType;
			upload.bytes = data;
			files.put(name, upload);
		} else {
			params.put(name, new String(data, StandardCharsets.UTF_8));
		}
	}

	private static String unquote(String s) {
		return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
