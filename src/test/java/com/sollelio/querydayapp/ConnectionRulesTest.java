/*
 * Calls APIConnection directly, against the server replacement and against a small local
 * HttpServer that answers as a broken proxy. Probe records what each connection delivers; call,
 * start and get build connections on one lazily launched BaseActivity, and outcome reads what
 * BaseActivity makes of a reply. Between them the tests cover caching, which replies come as a
 * Reader and which as JSON, how status codes become success or an error dialog, failed requests,
 * fragments and the loading spinner.
 */
package com.sollelio.querydayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.sollelio.querydayapp.APIConnection.APIConnectionMethod;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

/** The rules under sign-up and sign-in: APIConnection's cache and reply paths, BaseActivity's status codes. */
public class ConnectionRulesTest extends AppTest {

	/** Records what one APIConnection delivers. */
	static class Probe implements APIConnection.APIConnectionInterface {
		/**
		 * code stays -1 until a reply is delivered, which is what call waits for; deliveries
		 * counts only JSON deliveries and afterLoads counts loading ends.
		 */
		int code = -1, deliveries, afterLoads;
		String text;
		JSONObject json;
		JSONArray array;

		public void onDataArrival(APIConnection c, JSONObject json, JSONArray array, int code) {
			this.json = json;
			this.array = array;
			this.code = code;
			deliveries++;
		}

		public void onDataArrivalDOM(APIConnection c, Reader reader, int code) {
			try {
				// Only the first line is kept, enough for the contains checks on the reply.
				text = new BufferedReader(reader).readLine();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The Reader path sets code but leaves deliveries alone.
			this.code = code;
		}

		public void beforeLoading(APIConnection c) {
		}

		public void afterLoading(APIConnection c) {
			afterLoads++;
		}

		public void saveOnDbDOM(APIConnection c, long time, long savedFor, String url) {
		}
	}

	private BaseActivity activity;

	private Probe call(APIConnectionMethod method, JSONObject post, String url, int saveFor) throws Exception {
		final Probe p = start(method, post, url, saveFor);
		Host.runUntil(() -> p.code != -1);
		return p;
	}

	private Probe start(APIConnectionMethod method, JSONObject post, String url, int saveFor) {
		// The first request launches the activity and later ones reuse it, including the requests
		// at the end of failedRequestsAreToldOnceAndEndTheirLoading.
		if (activity == null) activity = Host.launch(BaseActivity.class, new Intent());
		Probe p = new Probe();
		// saveFor goes straight to APIConnection: the tests pass 60 where a cached reply may
		// answer, and 0 or -1 where it must not.
		new APIConnection(p, activity, method, post, url, activity, null, saveFor).execute();
		return p;
	}

	private Probe get(String path, int saveFor) throws Exception {
		return call(APIConnectionMethod.GET, null, MyApplication.API_URL + path, saveFor);
	}

	@Test
	public void cacheAnswersRepeatedGetsButNeverKeepsErrors() throws Exception {
		String ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		JSONObject client = new JSONObject().put("email", "ana@example.com").put("password", "secret1");
		// The client returned for Ana is sent again as the body of get_existing_token below.
		client = call(APIConnectionMethod.POST, client, MyApplication.API_URL + "/oauth2/getclient/", -1).json;
		String badSearch = MyApplication.GOOGLE_SEARCH_URL + "/customsearch/v1?q=tea&start=x";
		// The second round would be answered from the cache if error replies were stored; getting
		// the same codes again shows they were not.
		for (int i = 0; i < 2; i++) {
			// 401, because nobody is signed in yet.
			assertEquals(401, get("/user/status/", 60).code);
			assertEquals(406, call(APIConnectionMethod.POST, client, MyApplication.API_URL + "/oauth2/get_existing_token/", 60).code);
			assertEquals(500, call(APIConnectionMethod.GET, null, badSearch, 60).code);
		}

		signedIn(ana);
		// This reply, with 0 queries, goes into the cache.
		assertEquals(0, get("/user/" + ana + "/", 60).json.getInt("query_count"));
		server.addQuery(ana, "Tea or coffee?", "Tea", "Coffee", "1");
		Probe cached = get("/user/" + ana + "/", 60);
		assertEquals(200, cached.code);
		// The query added since is not counted, so the reply came from the cache.
		assertEquals(0, cached.json.getInt("query_count"));
		// With 0 the cache is bypassed and the new query shows.
		assertEquals(1, get("/user/" + ana + "/", 0).json.getInt("query_count"));
	}

	@Test
	public void queryVersionAndMyqueriesRepliesComeAsReadersOthersAsJson() throws Exception {
		String bob = server.addUser("Bob Ruiz", "bob@example.com", "secret2");
		int tea = server.addQuery(bob, "Tea or coffee?", "Tea", "Coffee", "1");

		Probe version = call(APIConnectionMethod.POST, new JSONObject().put("device_system", "android"), MyApplication.API_URL + "/check_version/", -1);
		// The version, single-query and my-queries replies reach onDataArrivalDOM, so only text is
		// set.
		assertTrue(version.text.contains("required_android_version"));
		assertTrue(get("/query/" + tea + "/", -1).text.contains("Tea or coffee?"));
		assertTrue(get("/user/myqueries/", -1).text.contains("\"query_id\":" + tea));

		Probe countries = get("/countries/", -1);
		// Countries arrive as a JSON array, with no text and no object.
		assertNull(countries.text);
		assertNull(countries.json);
		assertEquals("Spain", countries.array.getJSONObject(0).getString("name"));
		Probe available = call(APIConnectionMethod.POST, new JSONObject().put("email", "bob@example.com"), MyApplication.API_URL + "/is_email_available/", -1);
		assertNull(available.array);
		// The e-mail check arrives as an object, so no array is set.
		assertEquals("false", available.json.getString("available"));
	}

	/** What BaseActivity makes of a reply: "ok" when it counts as success, else the dialog's text. */
	private String outcome(APIConnectionMethod method, JSONObject post, String url) throws Exception {
		final BaseActivity a = Host.launch(BaseActivity.class, new Intent());
		// The activity is both delegate and context here, so its own reply handling decides the
		// outcome.
		new APIConnection(a, a, method, post, url, a, null).execute();
		// Stops on whichever comes first: success, or an error dialog that is showing.
		Host.runUntil(() -> a.onDataArrivalStatus() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		if (a.onDataArrivalStatus()) return "ok";
		Dialog d = ShadowDialog.getLatestDialog();
		d.dismiss();
		return Host.texts(d.getWindow().getDecorView());
	}

	@Test
	public void activitiesTakeSuccessCodesAndShowEveryError() throws Exception {
		JSONObject ana = new JSONObject().put("fullname", "Ana Lopez").put("email", "ana@example.com").put("password", "secret1");
		assertEquals("ok", outcome(APIConnectionMethod.GET, null, MyApplication.API_URL + "/countries/")); // 200
		// The same registration done twice: the 406 for the now-taken e-mail still counts as ok.
		assertEquals("ok", outcome(APIConnectionMethod.POST, ana, MyApplication.API_URL + "/user/register/")); // 201
		assertEquals("ok", outcome(APIConnectionMethod.POST, ana, MyApplication.API_URL + "/user/register/")); // 406
		JSONObject wrong = new JSONObject().put("email", "ana@example.com").put("password", "wrong");
		assertTrue(outcome(APIConnectionMethod.POST, wrong, MyApplication.API_URL + "/oauth2/getclient/").contains("Wrong e-mail or password.")); // 400
		assertTrue(outcome(APIConnectionMethod.GET, null, MyApplication.API_URL + "/user/status/").contains("Permiso denegado")); // 401
		assertTrue(outcome(APIConnectionMethod.GET, null, MyApplication.GOOGLE_SEARCH_URL + "/customsearch/v1?q=tea&start=x").contains("Server error")); // 500
		// Nothing listens on port 1, so the request fails with code 0.
		String closed = "http://127.0.0.1:1/api/send_password/";
		assertTrue(outcome(APIConnectionMethod.POST, new JSONObject(), closed).contains(app.getString(R.string.no_internet_connection))); // 0
	}

	@Test
	public void failedRequestsAreToldOnceAndEndTheirLoading() throws Exception {
		String closed = "http://127.0.0.1:1/api/send_password/";
		Probe post = call(APIConnectionMethod.POST, new JSONObject(), closed, -1);
		Probe get = start(APIConnectionMethod.GET, null, closed, -1);
		Probe loop = start(APIConnectionMethod.GET, null, brokenServer() + "/loop/", -1); // a protocol error
		// All three run at once; the wait ends when each has finished loading.
		Host.runUntil(() -> post.afterLoads > 0 && get.afterLoads > 0 && loop.afterLoads > 0);
		// An extra wait so a late second delivery or loading end would be counted too.
		Host.run(300);
		assertEquals(0, post.code);
		assertEquals(1, post.deliveries);
		assertEquals(1, post.afterLoads);
		assertEquals(1, get.afterLoads);
		assertEquals(1, loop.afterLoads);
		assertEquals(0, get.deliveries + loop.deliveries); // a failed GET is cancelled, not handed on as data

		// with no delegate, or one collected while the request is out, a failure crashes nothing
		new APIConnection(APIConnectionMethod.POST, new JSONObject(), closed, activity).execute();
		APIConnection lost = new APIConnection(new Probe(), activity, APIConnectionMethod.POST, new JSONObject(), closed, activity, null);
		lost.execute();
		// The delegate reference is cleared while the request is out, so the failure finds no
		// delegate.
		lost.mInterface.clear();
		// The test passes if nothing throws while the failures are handled.
		Host.run(500);
	}

	@Test
	public void fragmentsTakeErrorPagesAsFailures() throws Exception {
		BaseActivity a = Host.launch(BaseActivity.class, new Intent());
		BaseFragment f = new BaseFragment();
		a.getSupportFragmentManager().beginTransaction().add(f, "f").commit();
		new APIConnection(f, a, APIConnectionMethod.GET, null, MyApplication.API_URL + "/countries/", a, null).execute();
		assertTrue(Host.runUntil(() -> f.onDataArrivalStatus()));
		// The 502 page is not JSON, and the fragment must count it as a failure.
		new APIConnection(f, a, APIConnectionMethod.GET, null, brokenServer() + "/api/countries/", a, null).execute(); // JSON path
		assertTrue(Host.runUntil(() -> !f.onDataArrivalStatus()));
		// The status is reset first, so the false below comes from the Reader path alone.
		f.setDataArrivalStatus(true);
		f.checkHttpStatus(502, new StringReader(ERROR_PAGE)); // Reader path
		assertFalse(f.onDataArrivalStatus());
	}

	@Test
	public void overlappingLoadsLeaveNoSpinnerBehind() throws Exception {
		BaseActivity a = Host.launch(BaseActivity.class, new Intent());
		// Two loads overlap, each showing a "Loading" dialog.
		for (int i = 0; i < 2; i++) new APIConnection(a, a, APIConnectionMethod.GET, null, MyApplication.API_URL + "/countries/", a, "Loading").execute();
		// Every dialog must be closed once both finish, not only the last one shown.
		assertTrue(Host.runUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
	}

	/** The page a broken proxy sends with its 502. */
	private static final String ERROR_PAGE = "<html><body>Bad gateway</body></html>";

	/** A server that answers as a broken proxy does: a redirect to the same address, or an HTML error page (502). */
	private String brokenServer() throws Exception {
		// Port 0 makes the system pick a free port, read back below.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			byte[] page = ERROR_PAGE.getBytes("UTF-8");
			// Only /loop/ redirects to itself, which never ends; every other path gets the 502
			// page.
			boolean loop = ex.getRequestURI().getPath().equals("/loop/");
			if (loop) ex.getResponseHeaders().set("Location", "/loop/");
			ex.sendResponseHeaders(loop ? 302 : 502, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		s.start();
		return "http://127.0.0.1:" + s.getAddress().getPort();
	}
}
