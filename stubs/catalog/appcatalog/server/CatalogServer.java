// Stand-in for the catalog's API server (www./es.appcatalog.example/api, m.appcatalog.example and
// m.storefront.example pages): an in-process HTTPS server with in-memory state, for the tests and the start.
package appcatalog.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogServer implements HttpHandler {
	private static final String WWW = "https://www.appcatalog.example";
	private static final String PAGES = "https://m.appcatalog.example";
	/** latestreviews per page: the home-screen widget pages through the first 16 Android apps of one. */
	private static final int PAGE_SIZE = 20;
	private static final List<String> DEVICE_FLAGS = Arrays.asList("ip", "it", "ap", "at", "oth");
	/** save endpoint -> answer message, then the query parameters it requires. */
	private static final Map<String, String[]> SAVES = new HashMap<String, String[]>();
	static {
		SAVES.put("saveComment", new String[] {"Comment saved", "object_id", "object_type", "comment"});
		SAVES.put("saveForumTopic", new String[] {"Topic created", "title", "text_message", "category_id"});
		SAVES.put("saveForumReply", new String[] {"Reply posted", "topic_id", "text_message"});
		SAVES.put("saveContentTimeline", new String[] {"Message published", "content"});
		SAVES.put("saveUserList", new String[] {"List saved", "name"});
		SAVES.put("saveUserSettings", new String[] {"Settings saved"});
	}
	private static CatalogServer instance;

	private final SecureRandom random = new SecureRandom();
	private JSONArray nav;
	private Map<String, JSONObject> apps;
	private Map<String, JSONObject> users;
	private int nextUserId;
	private Map<String, String> privateKeys;
	private Map<String, String> boundUsers;
	private Map<String, JSONObject> newUserTokens;
	private Map<String, String[]> installTokens;
	private Map<String, List<JSONObject>> stored;
	private List<String> trackingEvents;
	private Map<String, byte[]> uploads;

	private CatalogServer() {
		reset();
	}

	/**
	 * Starts the server once per JVM and returns it. Each Robolectric sandbox (another SDK or graphics mode) loads
	 * its own copy of this class: the JVM's one server is then handed to that copy's catalog.
	 */
	public static synchronized CatalogServer start() {
		HttpsServer shared = (HttpsServer) System.getProperties().get("appcatalog.server");
		if (shared != null) {
			if (instance == null)
				instance = new CatalogServer();
			shared.removeContext("/");
			shared.createContext("/", instance);
		}
		if (instance == null) {
			try {
				char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
					keyStore.load(in, password);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, password);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.appcatalog.example"), 443), 0);
				server.setHttpsConfigurator(new HttpsConfigurator(ssl));
				CatalogServer catalog = new CatalogServer();
				server.createContext("/", catalog);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "catalog-server");
					t.setDaemon(true);
					return t;
				}));
				server.start();
				System.getProperties().put("appcatalog.server", server);
				instance = catalog;
			} catch (Exception e) {
				throw new IllegalStateException("catalog server stand-in did not start", e);
			}
		}
		return instance;
	}

	/** Back to the data file: drops keys, users made since, uploads and everything stored. */
	public synchronized void reset() {
		try (InputStream in = CatalogServer.class.getResourceAsStream("catalog.json")) {
			JSONObject data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
			nav = data.getJSONArray("nav");
			apps = new LinkedHashMap<String, JSONObject>();
			JSONArray appArray = data.getJSONArray("apps");
			for (int i = 0; i < appArray.length(); i++)
				apps.put(appArray.getJSONObject(i).getString("code"), appArray.getJSONObject(i));
			users = new LinkedHashMap<String, JSONObject>();
			nextUserId = 1;
			JSONArray userArray = data.getJSONArray("users");
			for (int i = 0; i < userArray.length(); i++) {
				JSONObject user = userArray.getJSONObject(i);
				users.put(user.getString("email").toLowerCase(), user);
				nextUserId = Math.max(nextUserId, user.getInt("id") + 1);
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("catalog.json", e);
		}
		privateKeys = new HashMap<String, String>();
		boundUsers = new HashMap<String, String>();
		newUserTokens = new HashMap<String, JSONObject>();
		installTokens = new HashMap<String, String[]>();
		stored = new HashMap<String, List<JSONObject>>();
		trackingEvents = new ArrayList<String>();
		uploads = new HashMap<String, byte[]>();
	}

	/** Plays the catalog's desktop site: a one-use token that installs appCode for the user with that email. */
	public synchronized String createInstallToken(String email, String appCode) {
		if (!users.containsKey(email.toLowerCase()) || !apps.containsKey(appCode))
			throw new IllegalArgumentException("unknown user or app: " + email + ", " + appCode);
		String token = randomHex();
		installTokens.put(token, new String[] {email.toLowerCase(), appCode});
		return token;
	}

	/** What an endpoint accepted (its query parameters, plus "user" = the signed-in email), oldest first. */
	public synchronized List<JSONObject> stored(String endpoint) {
		return new ArrayList<JSONObject>(stored.containsKey(endpoint) ? stored.get(endpoint) : Collections.<JSONObject>emptyList());
	}

	/** Recorded appTracking events as "event:code:pkg". */
	public synchronized List<String> trackingEvents() {
		return new ArrayList<String>(trackingEvents);
	}

	/** The stored user (id, email, name, picture, quotation, devices...), or null. */
	public synchronized JSONObject user(String email) {
		return users.get(email.toLowerCase());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String path = uri.getRawPath();
			byte[] body = readAll(exchange.getRequestBody());
			if (path.startsWith("/api/")) {
				JSONObject answer;
				int status = 200;
				synchronized (this) {
					String token = exchange.getRequestHeaders().getFirst("aztoken");
					String signed = path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
					if (token != null && !privateKeys.containsKey(token)) {
						status = 403;
						answer = error("unknown token");
					} else if (token != null && !md5(signed + privateKeys.get(token)).equals(exchange.getRequestHeaders().getFirst("azsignature"))) {
						status = 403;
						answer = error("bad signature");
					} else {
						answer = api(path.substring(5), query(uri.getRawQuery()), token, body, exchange.getRequestHeaders().getFirst("Content-Type"));
						if (answer == null) {
							status = 404;
							answer = error("unknown endpoint");
						}
					}
				}
				send(exchange, status, "application/json", ascii(answer.toString()).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/images/")) {
				image(exchange, path);
			} else {
				send(exchange, 200, "text/html; charset=utf-8",
						"<!DOCTYPE html><html><head><title>App catalog</title></head><body><h1>App catalog</h1></body></html>".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(exchange, 500, "application/json", ("{\"status\":\"error\",\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	/** One API call; null for an unknown endpoint. */
	private JSONObject api(String name, Map<String, String> q, String token, byte[] body, String contentType) throws JSONException {
		JSONObject user = token == null ? null : users.get(boundUsers.get(token));
		if (SAVES.containsKey(name)) {
			String[] save = SAVES.get(name);
			if (user == null)
				return error("You must be logged in");
			for (int i = 1; i < save.length; i++)
				if (isEmpty(q.get(save[i])))
					return error(save[i] + " is required");
			keep(name, q, user);
			return success().put("message", save[0]);
		}
		switch (name) {
			case "newToken": {
				if (isEmpty(q.get("service")))
					return error("service is required");
				JSONObject keys = newKeyPair(null);
				return success().put("data", keys);
			}
			case "getNewSessionId":
				return success().put("azsession", randomHex());
			case "newLogin": {
				if (isEmpty(q.get("email")))
					return error("An email address is required");
				if (token == null)
					return error("No token: ask /newToken first");
				JSONObject known = users.get(q.get("email").toLowerCase());
				if (known != null) {
					boundUsers.put(token, known.getString("email").toLowerCase());
					return success().put("message", "Welcome back, " + known.getString("name"));
				}
				String newUserToken = randomHex();
				newUserTokens.put(newUserToken, new JSONObject(q));
				return new JSONObject().put("new_user", true).put("token", newUserToken);
			}
			case "newDevices": {
				JSONObject profile = newUserTokens.get(q.get("token"));
				JSONArray devices = new JSONArray();
				for (String flag : DEVICE_FLAGS)
					if ("1".equals(q.get(flag)))
						devices.put(flag);
				if (profile == null)
					return error("Unknown or used sign-up token");
				if (devices.length() == 0)
					return error("Choose at least one device");
				if (token == null)
					return error("No token: ask /newToken first");
				newUserTokens.remove(q.get("token"));
				int id = nextUserId++;
				String email = profile.getString("email").toLowerCase();
				JSONObject created = new JSONObject().put("id", id).put("email", email)
						.put("name", profile.optString("name", profile.optString("first_name", email)))
						.put("picture", isEmpty(profile.optString("picture")) ? WWW + "/images/users/" + id + ".png" : profile.getString("picture"))
						.put("devices", devices);
				users.put(email, created);
				boundUsers.put(token, email);
				keep(name, q, created);
				return success().put("message", "Welcome, " + created.getString("name"));
			}
			case "getUserInfo":
				if (user == null)
					return error("Not logged in");
				JSONObject info = new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name")).put("picture", user.getString("picture"));
				if (user.has("quotation"))
					info.put("quotation", user.getString("quotation"));
				return success().put("data", info);
			case "getNavConfig":
				return success().put("data", nav);
			case "getapp": {
				JSONObject app = q.containsKey("code") ? apps.get(q.get("code")) : null;
				for (JSONObject candidate : apps.values())
					if (q.containsKey("package") && candidate.getString("pkg").equals(q.get("package")))
						app = candidate;
				if (app == null)
					return error("App not found");
				return new JSONObject().put("status", "success").put("data", app);
			}
			case "latestreviews": {
				List<JSONObject> reviewed = new ArrayList<JSONObject>();
				for (JSONObject app : apps.values())
					if (app.has("review"))
						reviewed.add(app);
				Collections.sort(reviewed, (a, b) -> Long.compare(b.optJSONObject("review").optLong("releasedate"), a.optJSONObject("review").optLong("releasedate")));
				int page = q.containsKey("page") ? Math.max(1, Integer.parseInt(q.get("page"))) : 1;
				JSONArray data = new JSONArray();
				for (int i = (page - 1) * PAGE_SIZE; i < Math.min(reviewed.size(), page * PAGE_SIZE); i++)
					data.put(reviewed.get(i));
				JSONObject pagination = new JSONObject().put("page", page);
				if (page * PAGE_SIZE < reviewed.size())
					pagination.put("next_url", "/api/latestreviews?page=" + (page + 1));
				return success().put("data", data).put("pagination", pagination);
			}
			case "getDesktopInstall": {
				String[] install = installTokens.remove(q.get("installToken"));
				if (install == null)
					return new JSONObject().put("result", "error").put("message", "Unknown or used install token");
				JSONObject owner = users.get(install[0]);
				JSONObject data = new JSONObject(apps.get(install[1]).toString())
						.put("dwnurl", PAGES + "/download/" + install[1])
						.put("username", owner.getString("name"));
				JSONObject keys = newKeyPair(install[0]);
				data.put("publicToken", keys.getString("publicToken")).put("privateKey", keys.getString("privateKey"));
				keep(name, q, owner);
				return new JSONObject().put("result", "ok").put("data", data);
			}
			case "appTracking":
				if (isEmpty(q.get("e")))
					return error("e is required");
				trackingEvents.add(q.get("e") + ":" + q.get("code") + ":" + q.get("pkg"));
				keep(name, q, user);
				return success();
			case "uploadImage": {
				String type = q.get("type");
				if (user == null)
					return error("You must be logged in");
				if (!"avatarfile".equals(type) && !"timelinefile".equals(type))
					return error("Unknown image type");
				byte[] image = part(body, contentType, type);
				if (image == null || image.length == 0)
					return error("No " + type + " in the request");
				String imagePath = "/images/uploads/" + (uploads.size() + 1) + ".jpg";
				uploads.put(imagePath, image);
				if (type.equals("avatarfile"))
					user.put("picture", WWW + imagePath);
				Map<String, String> record = new LinkedHashMap<String, String>(q);
				record.put("picture", WWW + imagePath);
				record.put("bytes", "" + image.length);
				keep(name, record, user);
				return success().put("message", "Image uploaded").put("picture", WWW + imagePath);
			}
			default:
				return null;
		}
	}

	/** A fresh key pair, bound to the user with that email when not null. */
	private JSONObject newKeyPair(String email) throws JSONException {
		String publicToken = randomHex();
		String privateKey = randomHex();
		privateKeys.put(publicToken, privateKey);
		if (email != null)
			boundUsers.put(publicToken, email);
		return new JSONObject().put("publicToken", publicToken).put("privateKey", privateKey);
	}

	private void keep(String endpoint, Map<String, String> q, JSONObject user) throws JSONException {
		JSONObject record = new JSONObject(q);
		if (user != null)
			record.put("user", user.getString("email"));
		if (!stored.containsKey(endpoint))
			stored.put(endpoint, new ArrayList<JSONObject>());
		stored.get(endpoint).add(record);
	}

	/** Uploaded bytes as sent, anything else a solid-colour PNG (its colour from the path; ":wNhN" sets the size). */
	private void image(HttpExchange exchange, String path) throws IOException {
		int width = 64;
		int height = 64;
		Matcher size = Pattern.compile(":w(\\d+)h(\\d+)$").matcher(path);
		if (size.find()) {
			width = Math.min(512, Math.max(1, Integer.parseInt(size.group(1))));
			height = Math.min(512, Math.max(1, Integer.parseInt(size.group(2))));
			path = path.substring(0, size.start());
		}
		byte[] upload;
		synchronized (this) {
			upload = uploads.get(path);
		}
		if (upload != null)
			send(exchange, 200, upload.length > 1 && upload[0] == (byte) 0x89 && upload[1] == 'P' ? "image/png" : "image/jpeg", upload);
		else
			send(exchange, 200, "image/png", png(width, height, 0x404040 | (path.hashCode() & 0xbfbfbf)));
	}

	private static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < height; y++) {
				deflater.write(0);
				for (int x = 0; x < width; x++) {
					deflater.write(rgb >> 16);
					deflater.write(rgb >> 8);
					deflater.write(rgb);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		png.write(ByteBuffer.allocate(4).putInt(data.length).array());
		png.write(typeBytes);
		png.write(data);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** The content of the multipart/form-data part with that name, or null. */
	private static byte[] part(byte[] body, String contentType, String name) {
		if (contentType == null || !contentType.contains("boundary="))
			return null;
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		Pattern disposition = Pattern.compile("[;\\s]name=\"" + Pattern.quote(name) + "\"");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd >= 0 && disposition.matcher(part.substring(0, headersEnd)).find()) {
				String content = part.substring(headersEnd + 4);
				if (content.endsWith("\r\n"))
					content = content.substring(0, content.length() - 2);
				return content.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty())
					q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** JSON with every non-ASCII character escaped: the app reads answers as ISO-8859-1. */
	private static String ascii(String json) {
		StringBuilder sb = new StringBuilder();
		for (char c : json.toCharArray())
			sb.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	private String randomHex() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return String.format("%032x", new BigInteger(1, bytes));
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("status", "success");
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("status", "error").put("message", message);
	}
}
