/*
 * Replacement for the app's REST server and for Google Custom Search (stand-in, test code only), started by
 * the tests and the start harness on 127.0.0.1. HTTP plumbing and routing; the rules are in Store.java, the
 * media in Images.java.
 *
 * - get() starts it once per JVM on an ephemeral port and sets the system property "queryday.server" to
 *   "http://127.0.0.1:<port>". The app then uses that + "/api" as API_URL (every REST endpoint is under
 *   /api), that as API_URL_SERVER (media under /media/, POST /user/social_share/, the map page
 *   /query/{id}/map/{code}) and as the image search host (GET /customsearch/v1?...&q=<text>[&start=n]).
 * - POST bodies are form-urlencoded: the field "input" holds the JSON text; a body without "input" (only
 *   /oauth2/access_token/) is read as one field per key.
 * - Bearer tokens identify the user; a call that needs sign-in answers 401 {"msg":...} without a valid one.
 *   Calls without a token are guests, told apart by their remote address.
 * - Replies are JSON (application/json; charset=utf-8) with a Content-Length; errors are {"msg":...}.
 * - Paths are matched with or without their trailing slash.
 * - Open to guests: check_version, accounts, countries, myqueries, GET /query/{id}/, vote, expired, comment
 *   pages, and /ranking2/ (FragmentRank asks for it signed out). Everything else needs a token.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ReplacementServer {

	private static ReplacementServer instance;

	private final HttpServer http;
	private final String url;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private volatile Store store;

	private ReplacementServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + http.getAddress().getPort();
		store = new Store(url);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "replacement-server");
				t.setDaemon(true);
				return t;
			}
		}));
		http.start();
	}

	/** Starts the server once per JVM. Its threads are daemons (made from a daemon thread), so it never keeps the JVM alive. */
	public static synchronized ReplacementServer get() {
		if (instance == null) {
			final Object[] made = new Object[1];
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						made[0] = new ReplacementServer();
					} catch (Exception e) {
						made[0] = e;
					}
				}
			});
			t.setDaemon(true);
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if (!(made[0] instanceof ReplacementServer)) throw new RuntimeException("the replacement server did not start", (Throwable) made[0]);
			instance = (ReplacementServer) made[0];
			System.setProperty("queryday.server", instance.url);
		}
		return instance;
	}

	/** "http://127.0.0.1:<port>" */
	public String url() {
		return url;
	}

	// ---------------------------------------------------------------- seeding and reading, for tests

	/** Back to the seed state: the data file only, no users. */
	public synchronized void reset() {
		store = new Store(url);
	}

	public String addUser(String fullname, String email, String password) {
		Store s = store;
		synchronized (s) {
			return String.valueOf(s.addUser(fullname, email, password).id);
		}
	}

	public String tokenFor(String userId) {
		Store s = store;
		synchronized (s) {
			Store.User u = s.user(userId);
			return u.accessToken != null ? u.accessToken : s.issueToken(u);
		}
	}

	/** A public query without images; returns its id. */
	public int addQuery(String ownerId, String title, String choiceA, String choiceB, String... categoryIds) {
		Store s = store;
		synchronized (s) {
			return s.addQuery(s.user(ownerId), title, choiceA, choiceB, categoryIds);
		}
	}

	/** A signed-in, non-anonymous vote ("A" or "B"). */
	public void vote(String userId, int queryId, String choice) {
		Store s = store;
		synchronized (s) {
			s.vote(new Store.Who(s.user(userId), null), Store.o("query_id", queryId, "choice", choice, "anonymous", "0"));
		}
	}

	public void follow(String userId, String otherId) {
		Store s = store;
		synchronized (s) {
			s.follow(s.user(userId), Store.o("follow_this_user", otherId, "follow", "1"));
		}
	}

	/** The user marks the query as a favourite. */
	public void favorite(String userId, int queryId) {
		Store s = store;
		synchronized (s) {
			s.favorite(s.user(userId), String.valueOf(queryId), "1");
		}
	}

	/** Profile fields as /user/edit/ stores them, in pairs: e.g. "country", "1", "city", "Madrid". */
	public void edit(String userId, String... keyValues) {
		Store s = store;
		synchronized (s) {
			s.edit(s.user(userId), Store.o((Object[]) keyValues));
		}
	}

	/** A query sent to a user (the app has no call for it): it shows in his inbox and notifications. */
	public void send(String fromId, String toId, int queryId) {
		Store s = store;
		synchronized (s) {
			s.send(s.user(fromId), s.user(toId), s.query(String.valueOf(queryId)));
		}
	}

	/** The version /check_version/ requires (default "1.0.0"; the app is 1.5.3). Back to the default on reset(). */
	public void setRequiredVersion(String v) {
		Store s = store;
		synchronized (s) {
			s.requiredVersion = v;
		}
	}

	/** The store URL /check_version/ offers to a too old app (null: none). Back to the default on reset(). */
	public void setRedirectUrl(String redirect) {
		Store s = store;
		synchronized (s) {
			s.redirectUrl = redirect;
		}
	}

	/** The e-mails sent to /send_password/, in order. */
	public List<String> passwordRequests() {
		Store s = store;
		synchronized (s) {
			return new ArrayList<String>(s.passwordRequests);
		}
	}

	/** The push ids stored for a user by /user/device/login/ and not removed by /user/device/logout/. */
	public List<String> deviceTokens(String userId) {
		Store s = store;
		synchronized (s) {
			List<String> list = new ArrayList<String>();
			for (String[] d : s.devices)
				if (d[0].equals(userId)) list.add(d[1]);
			return list;
		}
	}

	/** The reports, as "<kind>:<queryId>:<who>" with kind abusive, wrong_category or expired and who "u<userId>" or "g<address>". */
	public List<String> reports() {
		Store s = store;
		synchronized (s) {
			return new ArrayList<String>(s.reports);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply r;
		try {
			r = route(ex);
		} catch (Store.Fail f) {
			r = json(f.code, f.body);
		} catch (Exception e) {
			e.printStackTrace();
			r = json(500, Store.o("msg", "Server error: " + e));
		}
		if (r == null) r = json(404, Store.o("msg", "Not found"));
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(r.body);
		out.close();
	}

	private Reply json(int code, JsonElement body) {
		return new Reply(code, "application/json; charset=utf-8", bytes(gson.toJson(body)));
	}

	private static byte[] bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** The groups of the whole-path match, or null. */
	private static String[] match(String path, String regex) {
		Matcher m = Pattern.compile(regex).matcher(path);
		if (!m.matches()) return null;
		String[] g = new String[m.groupCount() + 1];
		for (int i = 0; i <= m.groupCount(); i++) g[i] = m.group(i);
		return g;
	}

	/** Decodes %XX sequences that are valid and keeps everything else as it came. */
	private static String lenient(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] b = bytes(String.valueOf(c));
				out.write(b, 0, b.length);
			}
		}
		try {
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static Map<String, String> queryString(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) q.put(lenient(pair), "");
			else q.put(lenient(pair.substring(0, eq)), lenient(pair.substring(eq + 1)));
		}
		return q;
	}

	/** The POST body as JSON: the "input" field, or one property per form field. */
	private static JsonObject body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
		String text = buf.toString("UTF-8");
		JsonObject fields = new JsonObject();
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			fields.addProperty(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (!fields.has("input")) return fields;
		JsonElement input = JsonParser.parseString(fields.get("input").getAsString());
		return input.isJsonObject() ? input.getAsJsonObject() : new JsonObject();
	}

	private Reply route(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath();
		if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
		Map<String, String> query = queryString(ex.getRequestURI().getRawQuery());
		boolean post = method.equals("POST");
		JsonObject in = post ? body(ex) : new JsonObject();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String address = ex.getRemoteAddress().getAddress().getHostAddress();
		String[] g;

		if (path.startsWith("/media/")) {
			byte[] img = store.images.get(path);
			return img == null ? null : new Reply(200, Images.contentType(img), img);
		}
		Store s = store;
		synchronized (s) {
			Store.User me = s.userForToken(auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null);
			Store.Who who = new Store.Who(me, address);

			if ((g = match(path, "/query/(\\d+)/map/([^/]+)")) != null)
				return new Reply(200, "text/html; charset=utf-8", bytes(s.mapPage(g[1], lenient(g[2]))));
			if (path.equals("/customsearch/v1")) {
				int start = query.containsKey("start") ? Integer.parseInt(query.get("start").trim()) : 0;
				int num = query.containsKey("num") ? Integer.parseInt(query.get("num").trim()) : 10;
				return json(200, s.imageSearch(query.containsKey("q") ? query.get("q") : "", start, num));
			}
			if (path.equals("/user/social_share") && post) return json(200, s.share(need(me), in));
			if (!path.startsWith("/api/") && !path.equals("/api")) return null;
			path = path.substring(4);

			// accounts
			if (path.equals("/check_version")) return json(200, s.checkVersion());
			if (path.equals("/is_email_available")) return json(200, s.isEmailAvailable(in));
			if (path.equals("/user/register")) return json(201, s.register(in));
			if (path.equals("/user/extract_fb_data")) return json(200, s.extractFacebook(in));
			if (path.equals("/oauth2/getclient")) return json(200, s.getClient(in));
			if (path.equals("/oauth2/get_existing_token")) return json(200, s.getExistingToken(in));
			if (path.equals("/oauth2/access_token")) return json(200, s.accessToken(in));
			if (path.equals("/send_password")) return json(200, s.sendPassword(in));
			if (path.equals("/user/device/logout")) return json(200, s.deviceLogout(in));
			if (path.equals("/countries") || path.equals("/map/countries")) return json(200, s.countries());

			// open to guests
			if (path.equals("/user/myqueries")) return json(200, s.queryIds(who));
			if (path.equals("/query/vote")) return json(200, s.vote(who, in));
			if ((g = match(path, "/query/(\\d+)")) != null) return json(200, s.queryJson(s.query(g[1]), who));
			if ((g = match(path, "/query/(\\d+)/mark/expired/1")) != null) return json(200, s.mark(who, g[1], "expired"));
			if ((g = match(path, "/query/(\\d+)/comments/page/(\\d+)")) != null) return json(200, s.commentPage(who, g[1], Integer.parseInt(g[2])));
			if (path.equals("/ranking2")) return json(200, s.ranking(who, null));
			if ((g = match(path, "/ranking2/country/([^/]+)")) != null) return json(200, s.ranking(who, g[1]));

			// signed in only (401 without a valid token)
			if (path.equals("/user/device/login")) return json(200, s.deviceLogin(need(me), in));
			if (path.equals("/user/unsubscribe")) return json(200, s.unsubscribe(need(me)));
			if (path.equals("/user/edit")) return json(200, s.edit(need(me), in));
			if (path.equals("/user/minimal")) return json(200, s.minimal(need(me)));
			if (path.equals("/user/status")) return json(200, s.status(need(me)));
			if (path.equals("/user/follow")) return json(200, s.follow(need(me), in));
			if (path.equals("/user/preferences")) return json(200, post ? s.setPreferences(need(me), in) : s.preferences(need(me)));
			if (path.equals("/user/suggest_people")) return json(200, s.suggestPeople(need(me)));
			if ((g = match(path, "/user/suggested/ignore/(\\d+)")) != null) return json(200, s.ignore(need(me), g[1]));
			if ((g = match(path, "/user/search/page/(\\d+)")) != null) return json(200, s.searchUsers(need(me), in, Integer.parseInt(g[1])));
			if ((g = match(path, "/user/home/page/(\\d+)")) != null)
				return json(200, s.home(need(me), Integer.parseInt(g[1]), query.containsKey("filter") ? query.get("filter").trim() : ""));
			if ((g = match(path, "/user/addressedqueries/page/(\\d+)")) != null) return json(200, s.addressed(need(me), Integer.parseInt(g[1])));
			if ((g = match(path, "/user/notifications/page/(\\d+)")) != null) return json(200, s.notificationsOf(need(me), Integer.parseInt(g[1])));
			if (path.equals("/user/notifications/reset")) return json(200, s.resetNotifications(need(me)));
			if ((g = match(path, "/user/(\\d+)")) != null) return json(200, s.profile(need(me), g[1]));
			if ((g = match(path, "/user/(\\d+)/(queries|votes|favorites)/page/(\\d+)")) != null)
				return json(200, s.activity(need(me), g[1], g[2], Integer.parseInt(g[3])));
			if ((g = match(path, "/user/(\\d+)/(followers|following)/page/(\\d+)")) != null)
				return json(200, s.people(need(me), g[1], g[2].equals("followers"), Integer.parseInt(g[3])));
			if ((g = match(path, "/user/(\\d+)/awards")) != null) { need(me); return json(200, s.awards(g[1])); }
			if ((g = match(path, "/user/(\\d+)/performance")) != null) { need(me); return json(200, s.performance(s.user(g[1]))); }
			if ((g = match(path, "/user/(\\d+)/ranking/(followers|following)")) != null) {
				need(me);
				return json(200, s.rankingOfPeople(g[1], g[2].equals("followers")));
			}

			if (path.equals("/query") && post) return json(201, s.createQuery(need(me), in));
			if (path.equals("/query/suggest_category")) { need(me); return json(200, s.suggestCategory(in)); }
			if ((g = match(path, "/query/search/page/(\\d+)")) != null) { need(me); return json(200, s.searchQueries(in, Integer.parseInt(g[1]))); }
			if (path.equals("/query/comment") && post) return json(201, s.comment(need(me), in));
			if ((g = match(path, "/query/comment/(\\d+)/like")) != null) return json(200, s.like(need(me), g[1]));
			if ((g = match(path, "/query/comment/(\\d+)/delete")) != null) return json(200, s.deleteComment(need(me), g[1]));
			if ((g = match(path, "/query/(\\d+)/skip")) != null) return json(200, s.skip(need(me), g[1]));
			if ((g = match(path, "/query/(\\d+)/mark/favorite/([01])")) != null) return json(200, s.favorite(need(me), g[1], g[2]));
			if ((g = match(path, "/query/(\\d+)/mark/(abusive|wrong_category)")) != null) return json(200, s.mark(new Store.Who(need(me), address), g[1], g[2]));
			if ((g = match(path, "/query/(\\d+)/delete")) != null) return json(200, s.delete(need(me), g[1]));
			if ((g = match(path, "/query/(\\d+)/votes_(followers|following)")) != null) return json(200, s.sides(need(me), g[1], g[2].equals("followers")));

			if (path.equals("/categories")) return json(200, post ? s.setCategories(need(me), in) : s.categories(need(me)));
			return null;
		}
	}

	private static Store.User need(Store.User me) {
		if (me == null) throw new Store.Fail(401, "You need to sign in.");
		return me;
	}
}
