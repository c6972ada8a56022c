/*
 * Replacement for the app's REST server (stand-in, test code only): the model and its rules, kept in memory.
 * Every reply is computed from what was stored; only countries and categories come from server/data.json.
 *
 * Rules it applies:
 * - Accounts: an e-mail is taken once (register answers 406). Register and getclient hand out the user's
 *   client_id/client_secret; get_existing_token identifies the user by that pair and answers the user's current
 *   access token, or 406 with the refresh token when none was issued yet. access_token issues a new token for
 *   the password grant (username = e-mail) or the refresh_token grant. Tokens never expire.
 * - Guests (no token) are told apart by their remote address: their votes count in the percentages and show
 *   as theirs (yourvote), and count against no account (no feed, notification, award or points).
 * - myqueries = public queries in the user's selected categories that this user (or guest address) has not
 *   voted, skipped or reported, newest first. A new user has every category selected; posting an empty
 *   selection selects them all again.
 * - Percentages are whole numbers summing to 100 once a query has votes (0/0 before). can_revote is 1 while
 *   the viewer has voted and not changed the vote yet; a vote on an already changed vote answers 403.
 * - Anonymous votes count everywhere but are never shown as the voter's (no feed entry, no notification, not in
 *   another viewer's vote list or in votes_followers/votes_following).
 * - Notifications go to the other user when someone votes on, comments on, (un)marks as favourite his query,
 *   likes his comment, (un)follows him or sends him a query (seeding only: the app has no call for it).
 * - The home feed holds the actions (QUERY, VOTE, FAVORITE, COMMENT, FOLLOWING) of the people I follow,
 *   newest first; entries about a query only for public queries in my selected categories.
 * - Pages hold 10 entries; page_count is the number of pages, at least 1.
 * - Ranking: public queries (in the viewer's categories, of owners from the country when asked) by vote
 *   count, top 10. stars = the vote count against the top query's, in half stars from 0 to 5 ("" with no
 *   votes); is_on_fire = "1" with 3 or more votes in the last hour.
 * - Awards: per category, the user's votes on queries of that category; level 1 at 5 votes, 2 at 20, 3 at 50.
 *   A vote that reaches a level returns that award.
 * - Performance, from the user's activity: star = 1 point per vote others cast on his queries; lider = 10 per
 *   query published; interesting = 5 per favourite and 2 per comment others gave his queries; polemic = 10
 *   per query of his with 4+ votes split between 40% and 60%; social = 1 per vote cast and 2 per comment
 *   written; famous = 5 per follower. The level of an area is points / 50 + 1 and its max is level * 50;
 *   total_points is the sum; rank_name: under 100 Beginner, under 500 Regular, under 2000 Expert, else Master.
 * - Available votes: 50 a day, plus 5 for each share in the last 24 hours, minus the votes cast in the last 24
 *   hours (never below 0). It is shown only; voting does not check it.
 * - suggest_category: a category whose name is in the title wins; else the category of the public queries
 *   sharing most words (3+ letters) with the title; else the first category.
 */
package server;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Keeps all server state in memory: users, queries and comments in maps keyed by ids drawn from
 * one shared counter, plus lists of votes, feed actions, notifications, tokens, skips, reports,
 * devices and shares. The constructor loads countries and categories from the bundled JSON
 * resource before any handler runs. Each handler reads a parsed JSON body or path argument,
 * changes that state and builds its reply with o(...). An error is thrown as a Fail carrying an
 * HTTP status code and a JSON body.
 */
final class Store {

	static final int PAGE = 10;
	static final int RANKING_SIZE = 10;
	static final int[] AWARD_LEVELS = { 5, 20, 50 };
	static final String[] PREFS = { "votes", "comments", "commentlike", "favorites", "following", "friendjoined", "sendquery", "dailyquery", "newsletter" };

	/** An error reply: {"msg":...} or the given body, with the code. */
	static final class Fail extends RuntimeException {
		final int code;
		final JsonObject body;

		Fail(int code, String msg) {
			this(code, o("msg", msg));
		}

		Fail(int code, JsonObject body) {
			super(body.toString());
			this.code = code;
			this.body = body;
		}
	}

	/** Who is calling: a signed-in user, or a guest known by its address. */
	static final class Who {
		final User user;
		final String guest;

		Who(User user, String address) {
			this.user = user;
			this.guest = address;
		}

		String key() {
			return user != null ? "u" + user.id : "g" + guest;
		}
	}

	static final class User {
		int id;
		String fullname = "", email = "", password = "", clientId = "", clientSecret = "", refreshToken = "", accessToken;
		String facebookId = "", about = "", phone = "", birthday = "", city = "", country = "", sex = "", avatar = "", bgImage = "";
		Map<String, Boolean> prefs = new LinkedHashMap<String, Boolean>();
		Set<String> categories = new LinkedHashSet<String>();
		Set<Integer> following = new LinkedHashSet<Integer>();
		Set<Integer> ignored = new HashSet<Integer>();
		List<Integer> favorites = new ArrayList<Integer>();
	}

	static final class Query {
		int id, owner;
		String title = "", url = "", image = "", imageA = "", imageB = "", nameA = "", nameB = "";
		boolean open;
		List<String> categories = new ArrayList<String>();
		long time;
	}

	static final class Vote {
		int query, user;
		String voter, choice;
		boolean anonymous, revoted;
		long time;
	}

	static final class Comment {
		int id, query, user;
		String message;
		long time;
		Set<Integer> likes = new LinkedHashSet<Integer>();
	}

	/** A feed action or a notification. */
	static final class Action {
		int user, receiver, query;
		String type, choice = "", value = "", message = "";
		long time;
		boolean read;
	}

	final String base;
	final Images images = new Images();
	final Map<String, String[]> countries = new LinkedHashMap<String, String[]>();
	final Map<String, String> categories = new LinkedHashMap<String, String>();
	String requiredVersion = "1.0.0";
	String redirectUrl = "https://play.appsite.example/store/apps/details?id=com.sollelio.querydayapp";

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Query> queries = new LinkedHashMap<Integer, Query>();
	final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
	final List<Vote> votes = new ArrayList<Vote>();
	final List<Action> feed = new ArrayList<Action>();
	final List<Action> notifications = new ArrayList<Action>();
	final Map<String, Integer> tokens = new LinkedHashMap<String, Integer>();
	final Set<String> skips = new HashSet<String>();
	final List<String> reports = new ArrayList<String>();
	final List<String> passwordRequests = new ArrayList<String>();
	final List<String[]> devices = new ArrayList<String[]>();
	final List<long[]> shares = new ArrayList<long[]>();
	int seq = 0;

	Store(String base) {
		this.base = base;
		Reader r = new InputStreamReader(Store.class.getResourceAsStream("/server/data.json"), java.nio.charset.StandardCharsets.UTF_8);
		JsonObject data = JsonParser.parseReader(r).getAsJsonObject();
		for (JsonElement e : data.getAsJsonArray("countries")) {
			JsonObject c = e.getAsJsonObject();
			countries.put(c.get("id").getAsString(), new String[] { c.get("name").getAsString(), c.get("code").getAsString() });
		}
		for (JsonElement e : data.getAsJsonArray("categories")) {
			JsonObject c = e.getAsJsonObject();
			categories.put(c.get("id").getAsString(), c.get("name").getAsString());
		}
	}

	// ---------------------------------------------------------------- JSON helpers

	static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], el(kv[i + 1]));
		return j;
	}

	static JsonElement el(Object v) {
		if (v instanceof JsonElement) return (JsonElement) v;
		if (v instanceof Number) return new JsonPrimitive((Number) v);
		if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
		return new JsonPrimitive(v == null ? "" : v.toString());
	}

	static String str(JsonObject in, String key) {
		JsonElement e = in.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static JsonArray arr(List<JsonObject> rows) {
		JsonArray a = new JsonArray();
		for (JsonObject r : rows) a.add(r);
		return a;
	}

	static <T> List<T> page(List<T> all, int n) {
		int from = Math.max(0, (n - 1) * PAGE);
		if (from >= all.size()) return new ArrayList<T>();
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE)));
	}

	static int pages(int size) {
		return Math.max(1, (size + PAGE - 1) / PAGE);
	}

	static String timeago(long time) {
		long s = (System.currentTimeMillis() - time) / 1000;
		if (s < 60) return "just now";
		if (s < 3600) return (s / 60) + " min ago";
		if (s < 86400) return (s / 3600) + " h ago";
		return (s / 86400) + " d ago";
	}

	static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ---------------------------------------------------------------- lookups

	User user(String id) {
		try {
			User u = users.get(Integer.valueOf(id.trim()));
			if (u != null) return u;
		} catch (NumberFormatException e) {
		}
		throw new Fail(404, "User not found");
	}

	Query query(String id) {
		try {
			Query q = queries.get(Integer.valueOf(id.trim()));
			if (q != null) return q;
		} catch (NumberFormatException e) {
		}
		throw new Fail(404, "Query not found");
	}

	User userForToken(String token) {
		Integer id = token == null ? null : tokens.get(token);
		return id == null ? null : users.get(id);
	}

	Vote voteOf(Query q, String voter) {
		for (Vote v : votes)
			if (v.query == q.id && v.voter.equals(voter)) return v;
		return null;
	}

	String choiceOf(Query q, User u) {
		Vote v = u == null ? null : voteOf(q, "u" + u.id);
		return v == null ? "" : v.choice;
	}

	int countVotes(Query q, String choice) {
		int n = 0;
		for (Vote v : votes)
			if (v.query == q.id && (choice == null || v.choice.equals(choice))) n++;
		return n;
	}

	List<Integer> followers(User u) {
		List<Integer> ids = new ArrayList<Integer>();
		for (User o : users.values())
			if (o.following.contains(u.id)) ids.add(o.id);
		return ids;
	}

	boolean inCategories(Query q, User me) {
		if (me == null) return true;
		for (String c : q.categories)
			if (me.categories.contains(c)) return true;
		return false;
	}

	String choiceTitle(Query q, String choice) {
		return choice.equals("A") ? q.nameA : choice.equals("B") ? q.nameB : "";
	}

	String countryCode(User u) {
		String[] c = countries.get(u.country);
		return c == null ? "" : c[1];
	}

	Action act(String type, int user, int receiver, int query, String choice, String value, String message) {
		Action a = new Action();
		a.type = type;
		a.user = user;
		a.receiver = receiver;
		a.query = query;
		a.choice = choice;
		a.value = value;
		a.message = message;
		a.time = System.currentTimeMillis();
		return a;
	}

	void notify(String type, User from, int to, Query q, String choice, String value, String message) {
		if (to == from.id) return;
		notifications.add(act(type, from.id, to, q == null ? 0 : q.id, choice, value, message));
	}

	// ---------------------------------------------------------------- accounts

	JsonObject checkVersion() {
		return o("required_android_version", requiredVersion, "redirect_android_url", redirectUrl == null ? JsonNull.INSTANCE : redirectUrl,
				"msg_use_not_allowed", "This version of the app is no longer supported. Please update it.");
	}

	User byEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email.trim())) return u;
		return null;
	}

	JsonObject isEmailAvailable(JsonObject in) {
		boolean free = byEmail(str(in, "email")) == null;
		return o("available", free ? "true" : "false", "error_msg", free ? "" : "This e-mail is already registered.");
	}

	User addUser(String fullname, String email, String password) {
		User u = new User();
		u.id = ++seq;
		u.fullname = fullname;
		u.email = email.trim();
		u.password = password;
		u.clientId = "client" + u.id;
		u.clientSecret = random();
		u.refreshToken = random();
		for (String p : PREFS) {
			u.prefs.put("preferences_notify_push_" + p, true);
			u.prefs.put("preferences_notify_email_" + p, true);
		}
		u.categories.addAll(categories.keySet());
		users.put(u.id, u);
		return u;
	}

	JsonObject credentials(User u) {
		return o("username", u.email, "password", u.password, "client_id", u.clientId, "client_secret", u.clientSecret,
				"user_id", String.valueOf(u.id));
	}

	JsonObject clientOf(User u) {
		return o("user_id", String.valueOf(u.id), "client_id", u.clientId, "client_secret", u.clientSecret);
	}

	JsonObject register(JsonObject in) {
		String fb = str(in, "facebook_id");
		User taken = byEmail(str(in, "email"));
		if (!fb.isEmpty()) {
			for (User u : users.values())
				if (fb.equals(u.facebookId)) taken = u;
			if (taken != null) {
				JsonObject body = clientOf(taken);
				body.addProperty("msg", "This user is already registered.");
				throw new Fail(406, body);
			}
		} else if (taken != null) {
			throw new Fail(406, "This e-mail is already registered.");
		}
		String password = str(in, "password");
		User u = addUser(str(in, "fullname"), str(in, "email"), password.isEmpty() ? random() : password);
		u.facebookId = fb;
		u.country = str(in, "country");
		u.sex = str(in, "sex");
		u.birthday = str(in, "birthday");
		u.city = str(in, "city");
		u.phone = str(in, "phone");
		return credentials(u);
	}

	/** The Facebook /me user turned into the body of a Facebook registration. */
	JsonObject extractFacebook(JsonObject in) {
		String gender = str(in, "gender");
		return o("facebook_id", str(in, "id"), "fullname", str(in, "name"), "email", str(in, "email"),
				"sex", gender.equals("female") ? "W" : gender.equals("male") ? "M" : "");
	}

	JsonObject getClient(JsonObject in) {
		User u = byEmail(str(in, "email"));
		if (u == null || !u.password.equals(str(in, "password"))) throw new Fail(400, "Wrong e-mail or password.");
		return clientOf(u);
	}

	User byClient(JsonObject in) {
		for (User u : users.values())
			if (u.clientId.equals(str(in, "client_id")) && u.clientSecret.equals(str(in, "client_secret"))) return u;
		return null;
	}

	String issueToken(User u) {
		u.accessToken = random();
		tokens.put(u.accessToken, u.id);
		return u.accessToken;
	}

	JsonObject getExistingToken(JsonObject in) {
		User u = byClient(in);
		if (u == null) throw new Fail(400, "Unknown client.");
		if (u.accessToken == null)
			throw new Fail(406, o("refresh_token", u.refreshToken, "client_id", u.clientId, "client_secret", u.clientSecret));
		return o("access_token", u.accessToken);
	}

	JsonObject accessToken(JsonObject in) {
		User u = byClient(in);
		String grant = str(in, "grant_type");
		boolean ok = u != null && (grant.equals("password") && u.email.equalsIgnoreCase(str(in, "username")) && u.password.equals(str(in, "password"))
				|| grant.equals("refresh_token") && u.refreshToken.equals(str(in, "refresh_token")));
		if (!ok) throw new Fail(400, "Invalid grant.");
		return o("access_token", issueToken(u), "refresh_token", u.refreshToken, "token_type", "Bearer");
	}

	JsonObject sendPassword(JsonObject in) {
		passwordRequests.add(str(in, "email"));
		return o("msg", "If the e-mail is registered, a new password is on its way.");
	}

	JsonObject deviceLogin(User me, JsonObject in) {
		devices.add(new String[] { String.valueOf(me.id), str(in, "device_token"), str(in, "uniqueDeviceID") });
		return o();
	}

	JsonObject deviceLogout(JsonObject in) {
		String token = str(in, "device_token");
		for (Iterator<String[]> it = devices.iterator(); it.hasNext();)
			if (it.next()[1].equals(token)) it.remove();
		return o();
	}

	JsonObject unsubscribe(User me) {
		for (Query q : new ArrayList<Query>(queries.values()))
			if (q.owner == me.id) removeQuery(q);
		final int id = me.id;
		for (Iterator<Vote> it = votes.iterator(); it.hasNext();)
			if (it.next().user == id) it.remove();
		for (Iterator<Comment> it = comments.values().iterator(); it.hasNext();) {
			Comment c = it.next();
			if (c.user == id) it.remove();
			else c.likes.remove(id);
		}
		for (List<Action> list : Arrays.asList(feed, notifications))
			for (Iterator<Action> it = list.iterator(); it.hasNext();) {
				Action a = it.next();
				if (a.user == id || a.receiver == id) it.remove();
			}
		for (User u : users.values()) {
			u.following.remove(id);
			u.ignored.remove(id);
		}
		tokens.values().removeAll(Collections.singleton(id));
		for (Iterator<String[]> it = devices.iterator(); it.hasNext();)
			if (it.next()[0].equals(String.valueOf(id))) it.remove();
		users.remove(id);
		return o("msg", "Your account has been deleted.");
	}

	// ---------------------------------------------------------------- profile

	String age(String birthday) {
		String[] p = birthday.split("/");
		if (p.length != 3) return "";
		try {
			Calendar now = Calendar.getInstance();
			int d = Integer.parseInt(p[0].trim()), m = Integer.parseInt(p[1].trim()), y = Integer.parseInt(p[2].trim());
			int age = now.get(Calendar.YEAR) - y;
			if (now.get(Calendar.MONTH) + 1 < m || now.get(Calendar.MONTH) + 1 == m && now.get(Calendar.DAY_OF_MONTH) < d) age--;
			return String.valueOf(age);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	List<Query> queriesOf(User u, User me) {
		List<Query> list = new ArrayList<Query>();
		for (Query q : queries.values())
			if (q.owner == u.id && (q.open || u == me)) list.add(0, q);
		return list;
	}

	List<Vote> votesOf(User u, User me) {
		List<Vote> list = new ArrayList<Vote>();
		for (Vote v : votes)
			if (v.user == u.id && (!v.anonymous || u == me)) list.add(0, v);
		return list;
	}

	JsonObject profile(User me, String id) {
		User u = user(id);
		boolean self = u == me;
		return o("id", u.id, "fullname", u.fullname, "city", u.city, "age", age(u.birthday), "about", u.about, "web", "",
				"avatar", u.avatar, "avatar_big", Images.big(u.avatar), "bg_image", u.bgImage, "bg_image_big", Images.big(u.bgImage),
				"query_count", queriesOf(u, me).size(), "vote_count", votesOf(u, me).size(), "favorite_count", u.favorites.size(),
				"follower_count", followers(u).size(), "following_count", u.following.size(),
				"followed_by_me", me.following.contains(u.id) ? "1" : "0",
				"email", self ? u.email : "", "phone", self ? u.phone : "", "birthday", u.birthday, "country", u.country, "sex", u.sex);
	}

	JsonObject edit(User me, JsonObject in) {
		if (in.has("avatar_image")) me.avatar = images.store(str(in, "avatar_image"));
		if (in.has("bg_image")) me.bgImage = images.store(str(in, "bg_image"));
		if (in.has("fullname")) me.fullname = str(in, "fullname");
		if (in.has("about")) me.about = str(in, "about");
		if (in.has("phone")) me.phone = str(in, "phone");
		if (in.has("birthday")) me.birthday = str(in, "birthday");
		if (in.has("city")) me.city = str(in, "city");
		if (in.has("country")) me.country = str(in, "country");
		if (in.has("sex")) me.sex = str(in, "sex");
		return profile(me, String.valueOf(me.id));
	}

	JsonObject minimal(User me) {
		return o("country_code", countryCode(me));
	}

	int availableVotes(User me) {
		long since = System.currentTimeMillis() - 86400000L;
		int n = 50;
		for (long[] s : shares)
			if (s[0] == me.id && s[1] > since) n += 5;
		for (Vote v : votes)
			if (v.user == me.id && v.time > since) n--;
		return Math.max(0, n);
	}

	JsonObject status(User me) {
		int unread = 0;
		for (Action a : notifications)
			if (a.receiver == me.id && !a.read) unread++;
		return o("unread_notifications", unread, "available_votes", availableVotes(me));
	}

	JsonObject follow(User me, JsonObject in) {
		User other = user(str(in, "follow_this_user"));
		boolean on = str(in, "follow").equals("1");
		if (other != me && on != me.following.contains(other.id)) {
			if (on) me.following.add(other.id);
			else me.following.remove(other.id);
			String value = on ? "1" : "0";
			feed.add(act("FOLLOWING", me.id, other.id, 0, "", value, ""));
			notify("FOLLOWING", me, other.id, null, "", value, "");
		}
		return o("followed_by_me", me.following.contains(other.id) ? "1" : "0");
	}

	JsonObject preferences(User me) {
		JsonObject j = o("email", me.email);
		for (Map.Entry<String, Boolean> e : me.prefs.entrySet()) j.addProperty(e.getKey(), e.getValue());
		return j;
	}

	JsonObject setPreferences(User me, JsonObject in) {
		for (String key : me.prefs.keySet())
			if (in.has(key)) me.prefs.put(key, str(in, key).equals("1") || str(in, key).equals("true"));
		return preferences(me);
	}

	// ---------------------------------------------------------------- queries

	JsonObject queryIds(Who who) {
		JsonArray ids = new JsonArray();
		List<Query> list = new ArrayList<Query>(queries.values());
		Collections.reverse(list);
		for (Query q : list) {
			String key = who.key();
			if (q.open && inCategories(q, who.user) && voteOf(q, key) == null && !skips.contains(key + ":" + q.id) && !reported(q, key))
				ids.add(o("query_id", q.id));
		}
		return o("id_list", ids);
	}

	boolean reported(Query q, String key) {
		for (String r : reports)
			if (r.endsWith(":" + q.id + ":" + key)) return true;
		return false;
	}

	String range(int n) {
		if (n == 0) return "0";
		if (n < 10) return "1-10";
		if (n < 50) return "10-50";
		if (n < 100) return "50-100";
		if (n < 500) return "100-500";
		if (n < 1000) return "500-1000";
		return "1000+";
	}

	JsonObject queryJson(Query q, Who who) {
		User owner = users.get(q.owner);
		User me = who.user;
		int a = countVotes(q, "A"), b = countVotes(q, "B");
		int pa = a + b == 0 ? 0 : (int) Math.round(100.0 * a / (a + b));
		int pb = a + b == 0 ? 0 : 100 - pa;
		Vote mine = voteOf(q, who.key());
		List<String> labels = new ArrayList<String>();
		for (String c : q.categories)
			if (categories.containsKey(c)) labels.add(categories.get(c));
		List<JsonObject> all = commentsOf(q, me);
		return o("id", q.id, "title", q.title, "q_url", base + "/query/" + q.id + "/map/world", "url", q.url, "timeago", timeago(q.time),
				"categories_labels", join(labels), "vote_count_range", range(a + b),
				"image", q.image, "image_big", Images.big(q.image), "choiceA_image", q.imageA, "choiceA_image_big", Images.big(q.imageA),
				"choiceB_image", q.imageB, "choiceB_image_big", Images.big(q.imageB), "choiceA_name", q.nameA, "choiceB_name", q.nameB,
				"choiceA_vote_percent", pa, "choiceB_vote_percent", pb, "is_favorite", me != null && me.favorites.contains(q.id),
				"yourvote", mine == null ? "" : mine.choice, "can_revote", mine != null && !mine.revoted ? 1 : 0,
				"comment_count", all.size(), "comments", arr(page(all, 1)), "comment_page", 1,
				"owner", o("id", owner.id, "fullname", owner.fullname, "avatar", owner.avatar, "followed_by_me", me != null && me.following.contains(owner.id) ? 1 : 0));
	}

	static String join(List<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) sb.append(sb.length() > 0 ? ", " : "").append(p);
		return sb.toString();
	}

	JsonObject createQuery(User me, JsonObject in) {
		Query q = new Query();
		q.id = ++seq;
		q.owner = me.id;
		q.title = str(in, "title");
		q.url = str(in, "url");
		q.nameA = str(in, "choiceA_name");
		q.nameB = str(in, "choiceB_name");
		q.image = images.store(str(in, "image"));
		q.imageA = images.store(str(in, "choiceA_image"));
		q.imageB = images.store(str(in, "choiceB_image"));
		q.open = !str(in, "access_type").equals("2");
		if (in.has("categories") && in.get("categories").isJsonArray())
			for (JsonElement e : in.getAsJsonArray("categories"))
				q.categories.add(e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString());
		q.time = System.currentTimeMillis();
		queries.put(q.id, q);
		if (q.open) feed.add(act("QUERY", me.id, 0, q.id, "", "", ""));
		return queryJson(q, new Who(me, null));
	}

	JsonObject skip(User me, String id) {
		Query q = query(id);
		skips.add("u" + me.id + ":" + q.id);
		return o("query_id", q.id);
	}

	int votesIn(User u, String category) {
		int n = 0;
		for (Vote v : votes) {
			Query q = queries.get(v.query);
			if (v.user == u.id && q != null && q.categories.contains(category)) n++;
		}
		return n;
	}

	JsonObject vote(Who who, JsonObject in) {
		Query q = query(str(in, "query_id"));
		String choice = str(in, "choice").equals("B") ? "B" : "A";
		Vote v = voteOf(q, who.key());
		JsonArray won = new JsonArray();
		if (v != null) {
			if (v.revoted) throw new Fail(403, "You cannot change your vote on this query.");
			v.revoted = true;
			v.choice = choice;
		} else {
			v = new Vote();
			v.query = q.id;
			v.user = who.user == null ? 0 : who.user.id;
			v.voter = who.key();
			v.choice = choice;
			v.anonymous = str(in, "anonymous").equals("1");
			v.time = System.currentTimeMillis();
			votes.add(v);
			User me = who.user;
			if (me != null) {
				if (!v.anonymous) {
					if (q.open) feed.add(act("VOTE", me.id, q.owner, q.id, choice, "", ""));
					notify("VOTE", me, q.owner, q, choice, "", "");
				}
				for (String c : q.categories) {
					int n = votesIn(me, c);
					for (int level : AWARD_LEVELS)
						if (n == level) won.add(award(me, c));
				}
			}
		}
		return o("awards", won, "choice", v.choice);
	}

	JsonObject favorite(User me, String id, String flag) {
		Query q = query(id);
		boolean on = flag.equals("1");
		if (on != me.favorites.contains(q.id)) {
			if (on) me.favorites.add(q.id);
			else me.favorites.remove(Integer.valueOf(q.id));
			String choice = choiceOf(q, me), value = on ? "1" : "0";
			if (q.open) feed.add(act("FAVORITE", me.id, q.owner, q.id, choice, value, ""));
			notify("FAVORITE", me, q.owner, q, choice, value, "");
		}
		return queryJson(q, new Who(me, null));
	}

	JsonObject mark(Who who, String id, String kind) {
		Query q = query(id);
		reports.add(kind + ":" + q.id + ":" + who.key());
		return o("msg", "Thank you, your report has been recorded.");
	}

	JsonObject delete(User me, String id) {
		Query q = query(id);
		if (q.owner != me.id) throw new Fail(403, "You can only delete your own queries.");
		removeQuery(q);
		return o("msg", "The query has been deleted.");
	}

	void removeQuery(Query q) {
		final int id = q.id;
		queries.remove(id);
		for (Iterator<Vote> it = votes.iterator(); it.hasNext();)
			if (it.next().query == id) it.remove();
		for (Iterator<Comment> it = comments.values().iterator(); it.hasNext();)
			if (it.next().query == id) it.remove();
		for (User u : users.values()) u.favorites.remove(Integer.valueOf(id));
		for (List<Action> list : Arrays.asList(feed, notifications))
			for (Iterator<Action> it = list.iterator(); it.hasNext();)
				if (it.next().query == id) it.remove();
	}

	/** Voters of A and B among my followers (followers true) or among the people I follow. */
	JsonObject sides(User me, String id, boolean followers) {
		Query q = query(id);
		List<Integer> people = followers ? followers(me) : new ArrayList<Integer>(me.following);
		JsonArray a = new JsonArray(), b = new JsonArray();
		for (Vote v : votes) {
			User u = users.get(v.user);
			if (v.query == q.id && u != null && !v.anonymous && people.contains(u.id))
				(v.choice.equals("A") ? a : b).add(o("user_id", u.id, "user_fullname", u.fullname, "user_avatar", u.avatar));
		}
		return o("votesA", a, "votesB", b);
	}

	JsonObject suggestCategory(JsonObject in) {
		String title = str(in, "title").toLowerCase(Locale.ROOT);
		for (Map.Entry<String, String> c : categories.entrySet())
			if (title.contains(c.getValue().toLowerCase(Locale.ROOT))) return o("category_id", c.getKey());
		Set<String> words = words(title);
		Map<String, Integer> score = new LinkedHashMap<String, Integer>();
		for (Query q : queries.values()) {
			if (!q.open) continue;
			Set<String> shared = words(q.title.toLowerCase(Locale.ROOT));
			shared.retainAll(words);
			for (String c : q.categories) score.put(c, (score.containsKey(c) ? score.get(c) : 0) + shared.size());
		}
		String best = categories.keySet().iterator().next();
		int top = 0;
		for (Map.Entry<String, Integer> e : score.entrySet())
			if (e.getValue() > top) {
				top = e.getValue();
				best = e.getKey();
			}
		return o("category_id", best);
	}

	static Set<String> words(String text) {
		Set<String> set = new HashSet<String>();
		for (String w : text.split("[^\\p{L}\\p{N}]+"))
			if (w.length() >= 3) set.add(w);
		return set;
	}

	JsonObject share(User me, JsonObject in) {
		shares.add(new long[] { me.id, System.currentTimeMillis() });
		return o("available_votes", availableVotes(me));
	}

	// ---------------------------------------------------------------- comments

	JsonObject commentJson(Comment c, User me) {
		User u = users.get(c.user);
		return o("id", c.id, "user_id", u.id, "user_name", u.fullname, "user_avatar", u.avatar, "timeago", timeago(c.time),
				"message", c.message, "his_vote", choiceOf(queries.get(c.query), u), "my_rating", me != null && c.likes.contains(me.id) ? 1 : 0,
				"c_comment_rating", c.likes.size());
	}

	List<JsonObject> commentsOf(Query q, User me) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (Comment c : comments.values())
			if (c.query == q.id) list.add(0, commentJson(c, me));
		return list;
	}

	JsonArray commentPage(Who who, String id, int n) {
		return arr(page(commentsOf(query(id), who.user), n));
	}

	JsonObject comment(User me, JsonObject in) {
		Query q = query(str(in, "query_id"));
		Comment c = new Comment();
		c.id = ++seq;
		c.query = q.id;
		c.user = me.id;
		c.message = str(in, "message");
		c.time = System.currentTimeMillis();
		comments.put(c.id, c);
		if (q.open) feed.add(act("COMMENT", me.id, q.owner, q.id, "", "", c.message));
		notify("COMMENT", me, q.owner, q, "", "", c.message);
		return commentJson(c, me);
	}

	Comment commentById(String id) {
		try {
			Comment c = comments.get(Integer.valueOf(id.trim()));
			if (c != null) return c;
		} catch (NumberFormatException e) {
		}
		throw new Fail(404, "Comment not found");
	}

	JsonObject like(User me, String id) {
		Comment c = commentById(id);
		if (c.likes.remove(me.id)) return commentJson(c, me);
		c.likes.add(me.id);
		notify("COMMENT_LIKE", me, c.user, queries.get(c.query), "", "", c.message);
		return commentJson(c, me);
	}

	JsonObject deleteComment(User me, String id) {
		Comment c = commentById(id);
		if (c.user != me.id) throw new Fail(403, "You can only delete your own comments.");
		comments.remove(c.id);
		return o("msg", "The comment has been deleted.");
	}

	// ---------------------------------------------------------------- feed, lists, notifications

	/** stars and is_on_fire of a query (see the ranking rule at the top). */
	String stars(Query q) {
		int n = countVotes(q, null);
		if (n == 0) return "";
		int top = 0;
		for (Query o : queries.values())
			if (o.open) top = Math.max(top, countVotes(o, null));
		int halves = (int) Math.round(10.0 * n / Math.max(top, n));
		return halves % 2 == 0 ? String.valueOf(halves / 2) : (halves / 2) + ".5";
	}

	String onFire(Query q) {
		long since = System.currentTimeMillis() - 3600000L;
		int n = 0;
		for (Vote v : votes)
			if (v.query == q.id && v.time > since) n++;
		return n >= 3 ? "1" : "0";
	}

	JsonObject entry(String type, User actor, User receiver, Query q, String choice, String value, long time, User me) {
		return o("action_type", type, "user_id", actor.id, "user_fullname", actor.fullname, "user_avatar", actor.avatar,
				"receiver_fullname", receiver == null ? "" : receiver.fullname, "query_id", q == null ? 0 : q.id, "query_title", q == null ? "" : q.title,
				"choice", choice, "choice_title", q == null ? "" : choiceTitle(q, choice), "value", value,
				"your_vote", q == null ? "" : choiceOf(q, me), "stars", q == null ? "" : stars(q), "is_on_fire", q == null ? "0" : onFire(q),
				"timeago", timeago(time));
	}

	JsonObject home(User me, int n, String filter) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (int i = feed.size() - 1; i >= 0; i--) {
			Action a = feed.get(i);
			Query q = queries.get(a.query);
			if (!me.following.contains(a.user) || !users.containsKey(a.user)) continue;
			if (filter.equals("Q") && !a.type.equals("QUERY") || filter.equals("V") && !a.type.equals("VOTE")) continue;
			if (a.query != 0 && (q == null || !q.open || !inCategories(q, me))) continue;
			list.add(entry(a.type, users.get(a.user), users.get(a.receiver), q, a.choice, a.value, a.time, me));
		}
		return o("entries", arr(page(list, n)), "page_count", pages(list.size()));
	}

	/** /user/{id}/queries|votes|favorites/page/{n}/ */
	JsonObject activity(User me, String id, String kind, int n) {
		User u = user(id);
		List<JsonObject> list = new ArrayList<JsonObject>();
		JsonArray ids = new JsonArray();
		if (kind.equals("queries")) {
			for (Query q : queriesOf(u, me)) list.add(entry("QUERY", u, null, q, "", "", q.time, me));
		} else if (kind.equals("votes")) {
			for (Vote v : votesOf(u, me)) list.add(entry("VOTE", u, null, queries.get(v.query), v.choice, "", v.time, me));
		} else {
			for (int i = u.favorites.size() - 1; i >= 0; i--) {
				Query q = queries.get(u.favorites.get(i));
				list.add(entry("FAVORITE", u, null, q, choiceOf(q, u), "1", q.time, me));
			}
		}
		for (JsonObject e : list) ids.add(o("query_id", e.get("query_id")));
		return o("entries", arr(page(list, n)), "page_count", pages(list.size()), "id_list", ids, "total_count", list.size());
	}

	JsonObject userRow(User u, User me) {
		return o("id", u.id, "user_id", u.id, "fullname", u.fullname, "avatar", u.avatar, "followed_by_me", me.following.contains(u.id) ? "1" : "0");
	}

	JsonObject people(User me, String id, boolean followers, int n) {
		User u = user(id);
		List<Integer> ids = followers ? followers(u) : new ArrayList<Integer>(u.following);
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (Integer i : ids) list.add(userRow(users.get(i), me));
		return o("entries", arr(page(list, n)), "page_count", pages(list.size()), "total_count", list.size());
	}

	JsonObject addressed(User me, int n) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (int i = notifications.size() - 1; i >= 0; i--) {
			Action a = notifications.get(i);
			if (a.receiver == me.id && a.type.equals("SENDQUERY"))
				list.add(entry("SENDQUERY", users.get(a.user), me, queries.get(a.query), "", "", a.time, me));
		}
		return o("entries", arr(page(list, n)), "page_count", pages(list.size()));
	}

	JsonObject notificationsOf(User me, int n) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (int i = notifications.size() - 1; i >= 0; i--) {
			Action a = notifications.get(i);
			if (a.receiver != me.id) continue;
			User from = users.get(a.user);
			Query q = queries.get(a.query);
			list.add(o("action_type", a.type, "user_id", from.id, "user_fullname", from.fullname, "user_avatar", from.avatar,
					"receiver_id", me.id, "receiver_fullname", me.fullname, "query_id", a.query, "query_title", q == null ? "" : q.title,
					"choice", a.choice, "choice_title", q == null ? "" : choiceTitle(q, a.choice), "value", a.value, "message", a.message,
					"read", a.read ? "1" : "0", "timeago", timeago(a.time)));
		}
		return o("entries", arr(page(list, n)), "page_count", pages(list.size()));
	}

	JsonObject resetNotifications(User me) {
		for (Action a : notifications)
			if (a.receiver == me.id) a.read = true;
		return o();
	}

	JsonObject suggestPeople(final User me) {
		List<User> list = new ArrayList<User>();
		for (User u : users.values())
			if (u != me && !me.following.contains(u.id) && !me.ignored.contains(u.id)) list.add(u);
		final Map<Integer, Integer> count = new LinkedHashMap<Integer, Integer>();
		for (User u : list) count.put(u.id, followers(u).size());
		Collections.sort(list, new Comparator<User>() {
			public int compare(User a, User b) {
				return count.get(b.id) - count.get(a.id);
			}
		});
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (User u : list) rows.add(userRow(u, me));
		return o("users", arr(page(rows, 1)), "page_count", pages(rows.size()));
	}

	JsonObject ignore(User me, String id) {
		me.ignored.add(user(id).id);
		return o();
	}

	JsonObject searchUsers(User me, JsonObject in, int n) {
		String text = str(in, "text").trim().toLowerCase(Locale.ROOT);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (User u : users.values())
			if (u.fullname.toLowerCase(Locale.ROOT).contains(text)) rows.add(userRow(u, me));
		return o("users", arr(page(rows, n)), "page_count", pages(rows.size()));
	}

	JsonObject searchQueries(JsonObject in, int n) {
		String text = str(in, "text").trim().toLowerCase(Locale.ROOT);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Query q : queries.values())
			if (q.open && q.title.toLowerCase(Locale.ROOT).contains(text)) rows.add(0, o("id", q.id, "title", q.title));
		return o("queries", arr(page(rows, n)), "page_count", pages(rows.size()));
	}

	// ---------------------------------------------------------------- countries, categories, ranking

	JsonArray countries() {
		JsonArray a = new JsonArray();
		for (Map.Entry<String, String[]> c : countries.entrySet())
			a.add(o("id", c.getKey(), "name", c.getValue()[0], "code", c.getValue()[1], "icon_small", "/media/flag/" + c.getValue()[1] + ".png"));
		return a;
	}

	JsonArray categories(User me) {
		JsonArray a = new JsonArray();
		for (Map.Entry<String, String> c : categories.entrySet())
			a.add(o("id", c.getKey(), "name", c.getValue(), "icon_on", "/media/category/" + c.getKey() + "_on.png",
					"icon_off", "/media/category/" + c.getKey() + "_off.png", "selected", me.categories.contains(c.getKey())));
		return a;
	}

	JsonArray setCategories(User me, JsonObject in) {
		me.categories.clear();
		if (in.has("categories") && in.get("categories").isJsonArray())
			for (JsonElement e : in.getAsJsonArray("categories")) {
				String id = e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString();
				if (categories.containsKey(id)) me.categories.add(id);
			}
		if (me.categories.isEmpty()) me.categories.addAll(categories.keySet());
		return categories(me);
	}

	JsonObject ranking(Who who, String countryId) {
		List<Query> list = new ArrayList<Query>();
		for (Query q : queries.values()) {
			User owner = users.get(q.owner);
			if (q.open && inCategories(q, who.user) && (countryId == null || owner.country.equals(countryId))) list.add(0, q);
		}
		final Map<Integer, Integer> count = new LinkedHashMap<Integer, Integer>();
		for (Query q : list) count.put(q.id, countVotes(q, null));
		Collections.sort(list, new Comparator<Query>() {
			public int compare(Query a, Query b) {
				return count.get(b.id) - count.get(a.id);
			}
		});
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Query q : list.subList(0, Math.min(RANKING_SIZE, list.size()))) {
			User u = users.get(q.owner);
			rows.add(o("query_id", q.id, "query_title", q.title, "user_id", u.id, "user_fullname", u.fullname, "user_avatar", u.avatar,
					"stars", stars(q), "is_on_fire", onFire(q), "your_vote", voteOf(q, who.key()) == null ? "" : voteOf(q, who.key()).choice,
					"timeago", timeago(q.time)));
		}
		String label = "";
		if (who.user != null && who.user.categories.size() < categories.size()) {
			List<String> names = new ArrayList<String>();
			for (String c : who.user.categories) names.add(categories.get(c));
			label = join(names);
		}
		return o("entries", arr(rows), "max_entries", rows.size(), "category", label);
	}

	// ---------------------------------------------------------------- awards and performance

	JsonObject award(User u, String category) {
		int n = votesIn(u, category), level = 0;
		for (int i = 0; i < AWARD_LEVELS.length; i++)
			if (n >= AWARD_LEVELS[i]) level = i + 1;
		return o("name", u.fullname, "award_name", categories.get(category) + " fan", "award_icon", "/media/award/" + level + ".png",
				"award_level_for_user", String.valueOf(level), "award_votes_in_this_category", String.valueOf(n),
				"category_name", categories.get(category), "category_image", "/media/category/" + category + "_on.png");
	}

	JsonArray awards(String id) {
		User u = user(id);
		JsonArray a = new JsonArray();
		for (String c : categories.keySet()) a.add(award(u, c));
		return a;
	}

	JsonObject performance(User u) {
		int star = 0, lider = 0, interesting = 0, polemic = 0, social = 0;
		for (Query q : queries.values()) {
			if (q.owner != u.id) continue;
			lider += 10;
			int a = countVotes(q, "A"), b = countVotes(q, "B");
			for (Vote v : votes)
				if (v.query == q.id && v.user != u.id) star++;
			for (User o : users.values())
				if (o != u && o.favorites.contains(q.id)) interesting += 5;
			for (Comment c : comments.values())
				if (c.query == q.id && c.user != u.id) interesting += 2;
			if (a + b >= 4 && a * 100 >= 40 * (a + b) && a * 100 <= 60 * (a + b)) polemic += 10;
		}
		for (Vote v : votes)
			if (v.user == u.id) social++;
		for (Comment c : comments.values())
			if (c.user == u.id) social += 2;
		int famous = followers(u).size() * 5;
		int total = star + lider + interesting + polemic + social + famous;
		JsonObject j = new JsonObject();
		String[] names = { "star", "lider", "interesting", "polemic", "social", "famous" };
		int[] points = { star, lider, interesting, polemic, social, famous };
		for (int i = 0; i < names.length; i++) {
			int level = points[i] / 50 + 1;
			j.addProperty(names[i], level);
			j.addProperty(names[i] + "_points", points[i]);
			j.addProperty("max_" + names[i] + "_points", level * 50);
		}
		j.addProperty("total_points", total);
		j.addProperty("rank_name", total < 100 ? "Beginner" : total < 500 ? "Regular" : total < 2000 ? "Expert" : "Master");
		return j;
	}

	JsonArray rankingOfPeople(String id, boolean followers) {
		User u = user(id);
		List<Integer> ids = new ArrayList<Integer>(followers ? followers(u) : new ArrayList<Integer>(u.following));
		ids.add(0, u.id);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (Integer i : ids) {
			User p = users.get(i);
			JsonObject perf = performance(p);
			int max = 0;
			for (String n : new String[] { "star", "lider", "interesting", "polemic", "social", "famous" })
				max += perf.get("max_" + n + "_points").getAsInt();
			rows.add(o("id", p.id, "fullname", p.fullname, "avatar", p.avatar, "max_points", max,
					"points_total", perf.get("total_points").getAsInt(), "performance_rank_name", perf.get("rank_name").getAsString()));
		}
		Collections.sort(rows, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return b.get("points_total").getAsInt() - a.get("points_total").getAsInt();
			}
		});
		return arr(rows);
	}

	// ---------------------------------------------------------------- pages outside the REST API

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The votes of a query in one country (by the voter's country), or in all with "world". */
	String mapPage(String id, String code) {
		Query q = query(id);
		boolean world = code.equalsIgnoreCase("world");
		String place = "World";
		for (String[] c : countries.values())
			if (c[1].equalsIgnoreCase(code)) place = c[0];
		int a = 0, b = 0;
		Map<String, int[]> byCountry = new LinkedHashMap<String, int[]>();
		for (Vote v : votes) {
			if (v.query != q.id) continue;
			User u = users.get(v.user);
			String cc = u == null ? "" : countryCode(u);
			if (!world && !cc.equalsIgnoreCase(code)) continue;
			if (v.choice.equals("A")) a++;
			else b++;
			if (!cc.isEmpty()) {
				if (!byCountry.containsKey(cc)) byCountry.put(cc, new int[2]);
				byCountry.get(cc)[v.choice.equals("A") ? 0 : 1]++;
			}
		}
		int pa = a + b == 0 ? 0 : (int) Math.round(100.0 * a / (a + b)), pb = a + b == 0 ? 0 : 100 - pa;
		String nameA = q.nameA.isEmpty() ? "A" : q.nameA, nameB = q.nameB.isEmpty() ? "B" : q.nameB;
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(html(q.title)).append("</title></head><body style=\"font-family:sans-serif\">")
				.append("<h3>").append(html(q.title)).append("</h3><p>").append(html(place)).append(": ").append(a + b).append(" votes</p>")
				.append("<p>").append(html(nameA)).append(": ").append(a).append(" (").append(pa).append("%)</p>")
				.append("<div style=\"background:#4caf50;height:12px;width:").append(pa).append("%\"></div>")
				.append("<p>").append(html(nameB)).append(": ").append(b).append(" (").append(pb).append("%)</p>")
				.append("<div style=\"background:#2196f3;height:12px;width:").append(pb).append("%\"></div>");
		if (world && !byCountry.isEmpty()) {
			sb.append("<table><tr><th></th><th>").append(html(nameA)).append("</th><th>").append(html(nameB)).append("</th></tr>");
			for (Map.Entry<String, int[]> e : byCountry.entrySet())
				sb.append("<tr><td>").append(e.getKey()).append("</td><td>").append(e.getValue()[0]).append("</td><td>").append(e.getValue()[1]).append("</td></tr>");
			sb.append("</table>");
		}
		return sb.append("</body></html>").toString();
	}

	/**
	 * Custom Search's shape over the images of the queries whose titles hold every word of the text. start is
	 * the 0-based index of the first item (the app asks 9, 18, ... for later pages), num the page size.
	 */
	JsonObject imageSearch(String text, int start, int num) {
		// The real Custom Search JSON API counts start from 1 and accepts only 1 to 10 for num.
		// Here start is a 0-based index into the item list, and num is not capped.
		Set<String> words = new HashSet<String>(Arrays.asList(text.trim().toLowerCase(Locale.ROOT).split("\\s+")));
		words.remove("");
		List<JsonObject> items = new ArrayList<JsonObject>();
		List<Query> list = new ArrayList<Query>(queries.values());
		Collections.reverse(list);
		for (Query q : list) {
			boolean all = !words.isEmpty();
			for (String w : words) all &= q.title.toLowerCase(Locale.ROOT).contains(w);
			if (!all) continue;
			for (String img : new String[] { q.image, q.imageA, q.imageB })
				if (!img.isEmpty())
					items.add(o("title", q.title, "link", base + Images.big(img), "image", o("thumbnailLink", base + img)));
		}
		JsonObject j = o("kind", "customsearch#search", "searchInformation", o("totalResults", String.valueOf(items.size())));
		if (start < items.size()) j.add("items", arr(items.subList(Math.max(0, start), Math.min(items.size(), start + num))));
		return j;
	}

	// ---------------------------------------------------------------- seeding only

	int addQuery(User owner, String title, String a, String b, String... categoryIds) {
		JsonArray cats = new JsonArray();
		for (String c : categoryIds) cats.add(o("id", c));
		JsonObject in = o("title", title, "choiceA_name", a, "choiceB_name", b, "access_type", "0", "categories", cats);
		return createQuery(owner, in).get("id").getAsInt();
	}

	void send(User from, User to, Query q) {
		notify("SENDQUERY", from, to.id, q, "", "", "");
	}
}
