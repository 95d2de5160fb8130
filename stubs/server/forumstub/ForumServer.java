/*
 * Stand-in for the forum API and the two picture hosts the app talks to (see
 * ../shared/SERVER-API.md): one HTTP server on 127.0.0.1:80 that answers for all four host names,
 * which stubs/hosts points at this machine. It loads users, photos, replies, the current version
 * and the splash address from stubs/forum.json and computes every answer from them: filters,
 * order and 30-a-page paging, logins, new replies (kept in memory), version checks, and pictures
 * drawn as solid-colour JPEGs of the stored size.
 */
package forumstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumServer {
	static final int PAGE = 30;
	private static final Pattern LIST = Pattern.compile(
			"p\\.photoforum\\.example/api/(style|uid)/(\\d+)/pc/(\\d+)/mc/(\\d+)/order/(\\d+)/p/(\\d+)");
	private static final Pattern POSTS = Pattern.compile("p\\.photoforum\\.example/photoapi/photoid/(\\d+)/p/(\\d+)");
	private static final Pattern THUMB = Pattern.compile("image\\.photoshare\\.example/photoiso/t(\\d+)/(\\d+)_thumb\\.jpg");
	private static final Pattern PICTURE = Pattern.compile("image\\.photohub\\.example/photo/(.+)");

	private static ForumServer running;
	private final JSONObject data;
	private final List<JSONObject> photos = new ArrayList<JSONObject>();
	private final Map<Integer, JSONObject> users = new HashMap<Integer, JSONObject>();

	ForumServer(String dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		JSONArray list = data.getJSONArray("photos");
		for (int i = 0; i < list.length(); i++) {
			photos.add(list.getJSONObject(i));
		}
		JSONArray userList = data.getJSONArray("users");
		for (int i = 0; i < userList.length(); i++) {
			users.put(userList.getJSONObject(i).getInt("uid"), userList.getJSONObject(i));
		}
	}

	/** Starts the server once for this JVM; a later call finds it running. */
	public static synchronized void start() throws Exception {
		if (running != null) {
			return;
		}
		running = new ForumServer("stubs/forum.json");
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
		} catch (BindException e) {
			throw new IllegalStateException("port 80 of 127.0.0.1 is taken: free it for the stand-in server", e);
		}
		server.createContext("/", exchange -> running.serve(exchange));
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "forum-stub");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private void serve(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String where = host + ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] reply;
		String type = "text/plain; charset=utf-8";
		try {
			Matcher m;
			if ((m = LIST.matcher(where)).matches()) {
				reply = text(photoList(m.group(1).equals("uid"), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
						Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6))));
			} else if ((m = POSTS.matcher(where)).matches()) {
				reply = text(replies(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
			} else if (where.equals("p.photoforum.example/replyapi/")) {
				reply = text(postReply(form(ex, body)));
			} else if (where.equals("forum.photoforum.example/MobileApi/getuserinfo.php")) {
				reply = text(login(form(ex, body)));
			} else if (where.equals("forum.photoforum.example/MobileApi/photochinaver.php")) {
				reply = text(version(form(ex, body)));
			} else if ((m = THUMB.matcher(where)).matches()) {
				JSONObject photo = photo(Integer.parseInt(m.group(2)));
				boolean rightFolder = photo != null
						&& Integer.parseInt(m.group(1)) == (int) Math.ceil(photo.getInt("photoid") / 1000.0);
				reply = rightFolder ? jpeg(photo) : null;
				type = "image/jpeg";
			} else if ((m = PICTURE.matcher(where)).matches()) {
				reply = jpeg(pictureOwner(m.group(1)));
				type = "image/jpeg";
			} else {
				reply = null;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		if (reply == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		}
		ex.close();
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	JSONObject photo(int photoid) throws JSONException {
		for (JSONObject p : photos) {
			if (p.getInt("photoid") == photoid) {
				return p;
			}
		}
		return null;
	}

	private JSONObject pictureOwner(String path) throws JSONException {
		for (JSONObject p : photos) {
			for (String name : p.getString("uploadfile").split("\r\n")) {
				if (path.equals(p.getString("uploaddir") + name)) {
					return p;
				}
			}
		}
		return null;
	}

	/** style 0 awarded, 1 all, 2 the month contest; order 0 newest, 1 most viewed, 2 highest sumscore. */
	synchronized String photoList(boolean byUser, int styleOrUid, int pc, int mc, int order, int page)
			throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject p : photos) {
			boolean keep = byUser ? p.getInt("userid") == styleOrUid
					: styleOrUid == 0 ? p.getInt("award") > 0 : styleOrUid != 2 || p.getInt("photogroupid") == 1;
			if (keep && (pc == 0 || p.getInt("pc") == pc) && (mc == 0 || p.getInt("mc") == mc)) {
				found.add(p);
			}
		}
		String key = order == 1 ? "views" : order == 2 ? "sumscore" : "dateline";
		found.sort(Comparator.comparingInt((JSONObject p) -> number(p, key)).reversed());
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(found.size(), page * PAGE); i++) {
			JSONObject p = found.get(i);
			JSONObject item = new JSONObject();
			for (String field : new String[] { "photoid", "photogroupid", "userid", "thumb_width", "thumb_height",
					"views", "award", "dateline", "title", "uploaddir", "uploadfile", "photoclass", "bodyfactory",
					"lenfactory", "filmfactory" }) {
				item.put(field, p.get(field));
			}
			item.put("uploads", p.getString("uploadfile").split("\r\n").length);
			item.put("sumscore", number(p, "sumscore"));
			item.put("replycount", p.getJSONArray("replies").length());
			item.put("username", users.get(p.getInt("userid")).getString("username"));
			out.put(item);
		}
		return out.length() == 0 ? "null" : out.toString();
	}

	/** views and dateline are stored; sumscore adds up the scores of the scored replies. */
	private int number(JSONObject p, String key) {
		try {
			if (!key.equals("sumscore")) {
				return p.getInt(key);
			}
			int sum = 0;
			JSONArray replies = p.getJSONArray("replies");
			for (int i = 0; i < replies.length(); i++) {
				sum += replies.getJSONObject(i).getInt("scored") > 0 ? replies.getJSONObject(i).getInt("score") : 0;
			}
			return sum;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The author's own post comes first, then the replies, 30 a page. */
	synchronized String replies(int photoid, int page) throws JSONException {
		JSONObject p = photo(photoid);
		if (p == null) {
			return "null";
		}
		List<JSONObject> all = new ArrayList<JSONObject>();
		all.add(new JSONObject().put("uid", p.getInt("userid")).put("dateline", p.getInt("dateline"))
				.put("scored", 0).put("score", 0).put("message", p.getString("message")));
		JSONArray replies = p.getJSONArray("replies");
		for (int i = 0; i < replies.length(); i++) {
			all.add(replies.getJSONObject(i));
		}
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(all.size(), page * PAGE); i++) {
			JSONObject r = all.get(i);
			out.put(new JSONObject().put("dateline", String.valueOf(r.getInt("dateline")))
					.put("scored", r.getInt("scored")).put("score", r.getInt("score"))
					.put("username", users.get(r.getInt("uid")).getString("username"))
					.put("message", r.getString("message")));
		}
		return out.toString();
	}

	private JSONObject user(String username, String password) throws JSONException {
		for (JSONObject u : users.values()) {
			if (u.getString("username").equals(username) && u.getString("password").equals(password)) {
				return u;
			}
		}
		return null;
	}

	String login(Map<String, String> form) throws JSONException {
		String username = decode(form.get("username"));
		JSONObject u = username.isEmpty() ? null : user(username, form.get("password"));
		if (u == null) {
			return new JSONObject().put("uid", 0).put("message",
					username.isEmpty() ? "Enter your user name" : "Wrong user name or password").toString();
		}
		return new JSONObject().put("uid", u.getInt("uid")).put("message", "Welcome, " + username).toString();
	}

	synchronized String postReply(Map<String, String> form) throws JSONException {
		JSONObject u = user(decode(form.get("username")), form.get("pw"));
		String message = decode(form.get("message")).trim();
		JSONObject p = photo(Integer.parseInt(form.get("photoid")));
		int score = Integer.parseInt(form.get("score"));
		if (u == null || u.getInt("uid") != Integer.parseInt(form.get("uid"))) {
			return "Please log in again";
		} else if (p == null) {
			return "No such photo";
		} else if (message.isEmpty()) {
			return "The message is empty";
		} else if (score < -5 || score > 5) {
			return "A score runs from -5 to 5";
		}
		p.getJSONArray("replies").put(new JSONObject().put("uid", u.getInt("uid"))
				.put("dateline", System.currentTimeMillis() / 1000).put("scored", Integer.parseInt(form.get("scored")))
				.put("score", score).put("message", message));
		return "ok";
	}

	String version(Map<String, String> form) throws JSONException {
		JSONObject v = data.getJSONObject("version");
		boolean newer = compareVersions(v.getString("ver"), form.get("ver")) > 0;
		if ("isnew".equals(form.get("op"))) {
			return newer ? "1" : "0";
		} else if ("pic".equals(form.get("op"))) {
			String splash = data.optString("splash", "");
			return splash.isEmpty() ? "no" : splash;
		}
		return new JSONObject().put("hasnew", newer ? 1 : 0).put("ver", v.getString("ver"))
				.put("url", v.getString("url")).put("info", v.getString("info")).toString();
	}

	/** Compares dotted version numbers part by part; a missing part counts as 0. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		return i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
	}

	private static String decode(String s) {
		return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** The fields of a multipart/form-data body. */
	static Map<String, String> form(HttpExchange ex, byte[] body) {
		Map<String, String> fields = new HashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) {
			return fields;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		for (String part : new String(body, StandardCharsets.UTF_8).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head > 0 && name.find() && name.start() < head) {
				String value = part.substring(head + 4);
				fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
			}
		}
		return fields;
	}

	private static byte[] jpeg(JSONObject photo) throws JSONException, IOException {
		if (photo == null) {
			return null;
		}
		BufferedImage image = new BufferedImage(photo.getInt("thumb_width"), photo.getInt("thumb_height"),
				BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(Integer.parseInt(photo.getString("color"), 16)));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
