/*
 * Stand-in for the app's web service (http://clinic-data.example/portal/public/), which cannot be
 * had here. It answers the calls of API.md on the JDK's HTTP server at 127.0.0.1, keeps its data in
 * memory, seeded at start from seed.json beside this file, and does the work for real: distances
 * from the given position, paging, search, tokens, ownership, uploaded pictures kept and served
 * back. It also stands in for the Google static map with a plain placeholder picture.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves the app's calls from in-memory state over the JDK HTTP server. handle and hospital are
 * both synchronized on the instance, so requests and outside changes to a stored hospital run one
 * at a time against the shared maps and lists. The static map path gets a placeholder PNG, and a
 * path under images/ gets a kept picture, or 404 when none is kept under that name. hospital/kota
 * gets the city array bare, and every other call goes through call and comes back in a success
 * envelope. A Refusal becomes a failed status with its message, still answered with HTTP 200. One
 * counter, lastId, numbers new hospitals, menus, reviews, users and kept file names alike. A token
 * from withToken maps to a user id, and loggedUser accepts it only when the request also sends
 * that same user_id.
 */
public class StubServer {

	private static final String ROOT = "/portal/public/";
	private static final String STATIC_MAP = "/maps/api/staticmap";
	private static final int PAGE = 10;

	private final HttpServer server;
	private final Gson gson = new Gson();
	private final JsonArray cities;
	private final Map<String, JsonObject> hospitals = new LinkedHashMap<String, JsonObject>();
	private final List<JsonObject> menus = new ArrayList<JsonObject>();
	private final List<JsonObject> users = new ArrayList<JsonObject>();
	private final List<JsonObject> reviews = new ArrayList<JsonObject>();
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private int lastId;
	/** While true, every call fails as an unreachable server's would. */
	public volatile boolean offline;

	/** Starts the server on port of 127.0.0.1, 0 for a free one. */
	public StubServer(int port) throws IOException {
		JsonObject seed = gson.fromJson(new InputStreamReader(
				StubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8), JsonObject.class);
		cities = seed.getAsJsonArray("cities");
		for (JsonElement e : seed.getAsJsonArray("hospitals")) {
			JsonObject h = e.getAsJsonObject();
			hospitals.put(str(h, "id"), h);
			lastId = Math.max(lastId, Integer.parseInt(str(h, "id")));
			if (!str(h, "image").equals(""))
				images.put("images/hospital/" + str(h, "id") + "/" + str(h, "image"), placeholder(hospitals.size()));
		}
		for (JsonElement e : seed.getAsJsonArray("menus")) {
			JsonObject m = e.getAsJsonObject();
			m.addProperty("id", String.valueOf(++lastId));
			menus.add(m);
			images.put("images/menu/" + str(m, "hospital_id") + "/" + str(m, "image"), placeholder(menus.size() + 2));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String root() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
	}

	public String staticMapRoot() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + STATIC_MAP;
	}

	/** The stored hospital, for changes made on the server's side. */
	public synchronized JsonObject hospital(String id) {
		return hospitals.get(id);
	}

	public static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	// ================================================ HTTP

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (offline) {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		byte[] body;
		String type = "application/json";
		try {
			if (path.equals(STATIC_MAP)) {
				body = placeholder(2);
				type = "image/png";
			} else if (path.startsWith(ROOT + "images/")) {
				body = images.get(URLDecoder.decode(path.substring(ROOT.length()), "UTF-8"));
				type = "image/png";
			} else {
				Map<String, Object> params = params(exchange);
				Object answer = path.equals(ROOT + "hospital/kota") ? cities
						: envelope(call(path.substring(ROOT.length()), params));
				body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Refusal refusal) {
			JsonObject failed = new JsonObject();
			failed.addProperty("status", "failed");
			failed.addProperty("message", refusal.getMessage());
			body = gson.toJson(failed).getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static JsonObject envelope(JsonElement result) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "success");
		answer.addProperty("message", "");
		answer.add("result", result);
		return answer;
	}

	private static class Refusal extends RuntimeException {
		Refusal(String message) {
			super(message);
		}
	}

	private JsonElement call(String call, Map<String, Object> p) throws IOException {
		switch (call) {
		case "hospital/update":
			return hospitalUpdate(p);
		case "hospital/list":
			return page(nearest(active(), p), p, 1);
		case "hospital/search":
			return hospitalSearch(p);
		case "hospital/featured":
			return featured(p);
		case "hospital/menu":
			return array(where(menus, "hospital_id", text(p, "hospital_id")));
		case "hospital/add":
			return hospitalSave(p, null);
		case "hospital/edit":
			return hospitalSave(p, found(hospitals.get(text(p, "id")), "Unknown hospital"));
		case "review/list":
			return reviewList(p);
		case "review/add":
			return reviewAdd(p);
		case "review/delete":
			return reviewDelete(p);
		case "review/stream":
			return reviewStream(p);
		case "review/user":
			return page(newestFirst(reviewsOf("user_id", text(p, "user_id"))), p, 0);
		case "user/login":
			return userLogin(p);
		case "user/loginfb":
			return withToken(found(one(users, "fb_id", text(p, "fb_id")), "Incorrect facebook id"));
		case "user/register":
			return userRegister(p);
		case "user/logout":
			loggedUser(p);
			tokens.remove(text(p, "token"));
			return new JsonObject();
		case "user/profile":
			return userJson(loggedUser(p), text(p, "token"));
		case "user/connectfb":
			return userConnect(p, "is_fb_connect", "fb_id");
		case "user/connecttw":
			return userConnect(p, "is_tw_connect", "tw_id");
		default:
			throw new Refusal("Unknown call " + call);
		}
	}

	// ================================================ hospitals

	private List<JsonObject> active() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject h : hospitals.values())
			if (h.get("is_active").getAsInt() > 0)
				list.add(h);
		return list;
	}

	/** The hospital as it is handed out: with its reviews' count and rating, city and distance. */
	private JsonObject out(JsonObject h, Map<String, Object> p) {
		JsonObject o = h.deepCopy();
		List<JsonObject> own = reviewsOf("hospital_id", str(h, "id"));
		float sum = 0;
		for (JsonObject r : own)
			sum += Float.parseFloat(str(r, "rating"));
		o.addProperty("review_count", own.size());
		o.addProperty("rating", own.isEmpty() ? 0 : sum / own.size());
		for (JsonElement city : cities)
			if (str(city.getAsJsonObject(), "id_kota").equals(str(h, "id_kota")))
				o.addProperty("nama_kota", str(city.getAsJsonObject(), "nama_kota"));
		if (text(p, "lat") != null && text(p, "lng") != null)
			o.addProperty("distance", String.format(Locale.US, "%.2f", distance(h, p)));
		return o;
	}

	/** Kilometres from the position in p to the hospital. */
	private static double distance(JsonObject h, Map<String, Object> p) {
		double lat1 = Math.toRadians(Double.parseDouble(text(p, "lat")));
		double lat2 = Math.toRadians(Double.parseDouble(str(h, "lat")));
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(Double.parseDouble(str(h, "lng")) - Double.parseDouble(text(p, "lng")));
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private List<JsonObject> nearest(List<JsonObject> list, final Map<String, Object> p) {
		List<JsonObject> sorted = new ArrayList<JsonObject>();
		for (JsonObject h : list)
			sorted.add(out(h, p));
		sorted.sort(Comparator.comparingDouble(h -> Double.parseDouble(str(h, "distance"))));
		return sorted;
	}

	/** The page of list that p asks for, pages counted from first. */
	private static JsonArray page(List<JsonObject> list, Map<String, Object> p, int first) {
		int from = (Integer.parseInt(text(p, "page")) - first) * PAGE;
		JsonArray page = new JsonArray();
		for (int i = Math.max(from, 0); i < Math.min(from + PAGE, list.size()); i++)
			page.add(list.get(i));
		return page;
	}

	private static JsonArray array(List<JsonObject> list) {
		JsonArray array = new JsonArray();
		for (JsonObject o : list)
			array.add(o);
		return array;
	}

	private JsonElement hospitalUpdate(Map<String, Object> p) {
		List<JsonObject> changed = new ArrayList<JsonObject>();
		for (JsonObject h : hospitals.values())
			if (str(h, "modify_time").compareTo(text(p, "date")) > 0)
				changed.add(out(h, p));
		return array(changed);
	}

	private JsonElement hospitalSearch(Map<String, Object> p) {
		String keyword = text(p, "keyword").toLowerCase(Locale.US);
		List<JsonObject> matching = new ArrayList<JsonObject>();
		for (JsonObject h : active())
			if (str(h, "name").toLowerCase(Locale.US).contains(keyword)
					|| str(h, "address").toLowerCase(Locale.US).contains(keyword))
				matching.add(h);
		return array(nearest(matching, p));
	}

	private JsonElement featured(Map<String, Object> p) {
		List<JsonObject> marked = new ArrayList<JsonObject>();
		List<JsonObject> others = new ArrayList<JsonObject>();
		for (JsonObject h : active())
			(h.get("status").getAsInt() == 2 ? marked : others).add(h);
		List<JsonObject> best = nearest(others, p);
		best.sort(Comparator.comparingDouble(h -> -h.get("rating").getAsDouble()));
		JsonObject featured = new JsonObject();
		featured.add("featured1", array(nearest(marked, p)));
		featured.add("featured2", array(best.subList(0, Math.min(PAGE, best.size()))));
		return featured;
	}

	/** Adds a hospital (h null) or changes h, but its name, from the form in p. */
	private JsonElement hospitalSave(Map<String, Object> p, JsonObject h) throws IOException {
		JsonObject user = loggedUser(p);
		if (h == null) {
			if (blank(text(p, "name")) || blank(text(p, "lat")) || blank(text(p, "lng")))
				throw new Refusal("Please fill the name and the position");
			h = new JsonObject();
			h.addProperty("id", String.valueOf(++lastId));
			h.addProperty("name", text(p, "name"));
			h.addProperty("alias", text(p, "name").toLowerCase(Locale.US).replace(' ', '-'));
			h.addProperty("image", "");
			h.addProperty("menu_image", "");
			h.addProperty("add_time", now());
			h.addProperty("user_added", str(user, "id"));
			h.addProperty("is_active", 1);
			h.addProperty("status", 1);
			h.addProperty("id_kota", "6");
			hospitals.put(str(h, "id"), h);
		}
		for (String field : new String[] { "address", "contact", "links", "about", "lat", "lng", "currency",
				"minprice", "maxprice", "facility" })
			if (p.get(field) instanceof String)
				h.addProperty(field, text(p, field));
		if (p.get("image") instanceof Upload)
			h.addProperty("image", keep("images/hospital/" + str(h, "id") + "/", (Upload) p.get("image")));
		h.addProperty("modify_time", now());
		// lat and lng of the form are the hospital's own, not the asker's, so no distance
		return out(h, new HashMap<String, Object>());
	}

	// ================================================ reviews

	private List<JsonObject> reviewsOf(String field, String value) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject r : reviews)
			if (str(r, field).equals(value) && str(r, "parent").equals("0"))
				list.add(r);
		return list;
	}

	private List<JsonObject> newestFirst(List<JsonObject> list) {
		List<JsonObject> sorted = new ArrayList<JsonObject>();
		for (int i = list.size() - 1; i >= 0; i--)
			sorted.add(reviewOut(list.get(i), null));
		return sorted;
	}

	/** The review as it is handed out: with its user, hospital, comment count and distance. */
	private JsonObject reviewOut(JsonObject r, Map<String, Object> p) {
		JsonObject o = r.deepCopy();
		JsonObject user = one(users, "id", str(r, "user_id"));
		JsonObject h = hospitals.get(str(r, "hospital_id"));
		o.addProperty("user_login", user == null ? "" : str(user, "login"));
		o.addProperty("user_realname", user == null ? "" : str(user, "realname"));
		o.addProperty("hospital_name", h == null ? "" : str(h, "name"));
		o.addProperty("count_comment", where(reviews, "parent", str(r, "id")).size());
		if (p != null && h != null)
			o.addProperty("distance", String.format(Locale.US, "%.2f", distance(h, p)));
		return o;
	}

	private JsonElement reviewList(Map<String, Object> p) {
		String parent = blank(text(p, "parent")) ? "0" : text(p, "parent");
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject r : reviews)
			if (str(r, "hospital_id").equals(text(p, "hospital_id")) && str(r, "parent").equals(parent))
				list.add(r);
		return array(newestFirst(list));
	}

	private JsonElement reviewAdd(Map<String, Object> p) throws IOException {
		JsonObject user = loggedUser(p);
		found(hospitals.get(text(p, "hospital_id")), "Unknown hospital");
		if (blank(text(p, "comment")))
			throw new Refusal("Please fill the comment");
		JsonObject r = new JsonObject();
		r.addProperty("id", String.valueOf(++lastId));
		r.addProperty("user_id", str(user, "id"));
		r.addProperty("hospital_id", text(p, "hospital_id"));
		r.addProperty("parent", blank(text(p, "parent")) ? "0" : text(p, "parent"));
		r.addProperty("comment", text(p, "comment"));
		r.addProperty("rating", blank(text(p, "rating")) ? "0" : text(p, "rating"));
		r.addProperty("is_checkin", "1");
		r.addProperty("add_time", now());
		r.addProperty("image", p.get("image") instanceof Upload
				? keep("images/review/" + text(p, "hospital_id") + "/", (Upload) p.get("image")) : "");
		reviews.add(r);
		return reviewOut(r, null);
	}

	private JsonElement reviewDelete(Map<String, Object> p) {
		JsonObject user = loggedUser(p);
		JsonObject r = found(one(reviews, "id", text(p, "review_id")), "Unknown review");
		if (!str(r, "user_id").equals(str(user, "id")))
			throw new Refusal("This is not your review");
		reviews.removeAll(where(reviews, "parent", str(r, "id")));
		reviews.remove(r);
		return new JsonObject();
	}

	private JsonElement reviewStream(final Map<String, Object> p) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (int i = reviews.size() - 1; i >= 0; i--)
			if (str(reviews.get(i), "parent").equals("0"))
				list.add(reviewOut(reviews.get(i), p));
		list.sort(Comparator.comparingDouble(r -> Double.parseDouble(str(r, "distance"))));
		return page(list, p, 1);
	}

	// ================================================ users

	private JsonObject loggedUser(Map<String, Object> p) {
		Integer id = tokens.get(text(p, "token"));
		if (id == null || !String.valueOf(id).equals(text(p, "user_id")))
			throw new Refusal("Invalid token, please login again");
		return one(users, "id", String.valueOf(id));
	}

	private JsonObject withToken(JsonObject user) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, user.get("id").getAsInt());
		return userJson(user, token);
	}

	private static JsonObject userJson(JsonObject user, String token) {
		JsonObject o = user.deepCopy();
		o.remove("pass");
		o.addProperty("token", token);
		return o;
	}

	private JsonElement userLogin(Map<String, Object> p) {
		for (JsonObject user : users)
			if ((str(user, "login").equals(text(p, "username")) || str(user, "email").equals(text(p, "username")))
					&& str(user, "pass").equals(text(p, "password")))
				return withToken(user);
		throw new Refusal("incorrect username/password");
	}

	private JsonElement userRegister(Map<String, Object> p) {
		if (blank(text(p, "username")) || blank(text(p, "password")))
			throw new Refusal("Please fill username and password");
		if (one(users, "login", text(p, "username")) != null)
			throw new Refusal("Username is already taken");
		if (one(users, "email", text(p, "email")) != null)
			throw new Refusal("E-mail is already registered");
		JsonObject user = new JsonObject();
		user.addProperty("id", ++lastId);
		user.addProperty("login", text(p, "username"));
		user.addProperty("pass", text(p, "password"));
		for (String field : new String[] { "email", "realname", "phone", "birthday", "facebook", "about", "fb_id" })
			user.addProperty(field, text(p, field));
		user.addProperty("sex", Integer.parseInt(text(p, "sex")));
		user.addProperty("registered", now());
		user.addProperty("is_fb_connect", blank(text(p, "fb_id")) ? 0 : 1);
		user.addProperty("is_tw_connect", 0);
		users.add(user);
		return withToken(user);
	}

	private JsonElement userConnect(Map<String, Object> p, String flag, String idField) {
		JsonObject user = loggedUser(p);
		user.addProperty(flag, 1);
		user.addProperty(idField, text(p, idField));
		return new JsonObject();
	}

	// ================================================ helpers

	private static String str(JsonObject o, String field) {
		JsonElement e = o.get(field);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static String text(Map<String, Object> p, String field) {
		Object value = p.get(field);
		return value instanceof String ? (String) value : null;
	}

	private static boolean blank(String text) {
		return text == null || text.trim().isEmpty();
	}

	private static <T> T found(T value, String refusal) {
		if (value == null)
			throw new Refusal(refusal);
		return value;
	}

	private static JsonObject one(List<JsonObject> list, String field, String value) {
		List<JsonObject> all = where(list, field, value);
		return all.isEmpty() ? null : all.get(0);
	}

	private static List<JsonObject> where(List<JsonObject> list, String field, String value) {
		List<JsonObject> matching = new ArrayList<JsonObject>();
		for (JsonObject o : list)
			if (value != null && str(o, field).equals(value))
				matching.add(o);
		return matching;
	}

	/** Keeps an uploaded picture under folder and gives its file name. */
	private String keep(String folder, Upload upload) {
		String name = (++lastId) + "_" + upload.name.replaceAll("[^A-Za-z0-9._-]", "");
		images.put(folder + name, upload.bytes);
		return name;
	}

	/** A plain 320 by 200 picture in one of a few colours. */
	private static byte[] placeholder(int colour) throws IOException {
		Color[] palette = { new Color(0xB0BEC5), new Color(0x4FC3F7), new Color(0x81C784), new Color(0xFFB74D),
				new Color(0xE57373), new Color(0xBA68C8), new Color(0x4DB6AC), new Color(0xF06292) };
		BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(palette[colour % palette.length]);
		g.fillRect(0, 0, 320, 200);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static class Upload {
		final String name;
		final byte[] bytes;

		Upload(String name, byte[] bytes) {
			this.name = name;
			this.bytes = bytes;
		}
	}

	/** The query's and the body's parameters: text, or an Upload for a file of a multipart form. */
	private static Map<String, Object> params(HttpExchange exchange) throws IOException {
		Map<String, Object> params = new HashMap<String, Object>();
		if (exchange.getRequestURI().getRawQuery() != null)
			form(exchange.getRequestURI().getRawQuery(), params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			body.write(buffer, 0, n);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			multipart(body.toString("ISO-8859-1"), type.substring(type.indexOf("boundary=") + 9).split(";")[0], params);
		else if (body.size() > 0)
			form(body.toString("UTF-8"), params);
		return params;
	}

	private static void form(String encoded, Map<String, Object> params) throws IOException {
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** body holds the bytes one char each (ISO-8859-1), so files keep their bytes. */
	private static void multipart(String body, String boundary, Map<String, Object> params) {
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find() || name.start() > split)
				continue;
			byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
			if (file.find())
				params.put(name.group(1), new Upload(file.group(1), content));
			else
				params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
		}
	}
}
