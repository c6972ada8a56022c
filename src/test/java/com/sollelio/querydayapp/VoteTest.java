/*
 * Drives MainActivity's vote and result screens against the server that AppTest provides. Each
 * test seeds users, queries and votes on the server, signs in or starts as a guest, then taps
 * views and checks screen text, started intents, dialogs and server state read back through call.
 * The tests in the rules section pin single behaviours: arrow movement over the id list, the guest
 * vote allowance, the pie picture and the fragments' handling of status codes. The helpers at the
 * end all work on the main field, so each test sets it before its first tap.
 */
package com.sollelio.querydayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Voting, acting on a query and the results, and the rules they rest on. */
public class VoteTest extends AppTest {

	/**
	 * The activity under test, set by startApp or guestMain; tap, shows and text all read it.
	 */
	private MainActivity main;

	// ---------------------------------------------------------------- screens

	@Test
	public void voteSkipsVotesAndReachesTheEnd() throws Exception {
		String ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		String bob = server.addUser("Bob Stone", "bob@example.com", "secret2");
		// Only this id is kept, because it is the one the id list still holds at the end.
		int q1 = server.addQuery(bob, "Tea or coffee?", "Tea", "Coffee", "1");
		server.addQuery(bob, "Sea or mountain?", "Sea", "Mountain", "1");
		server.addQuery(bob, "Cat or dog?", "Cat", "Dog", "1");
		signedIn(ana);
		main = (MainActivity) startApp();
		// Queries open newest first, so the last one added is on screen at start.
		assertTrue(shows("Cat or dog?"));
		tap(R.id.vote_arrow_right);
		assertTrue(shows("Sea or mountain?"));
		tap(R.id.vote_btn_answer_a);
		assertTrue(main.getActualFragmentActive() instanceof FragmentResult);
		// Ana's vote is the only vote on this query, so A is 100% and B 0%.
		assertEquals("100%", text(R.id.result_cake_number_answer_a));
		assertEquals("0%", text(R.id.result_cake_number_answer_b));
		// Closes the dialog the results screen opens after the vote.
		ShadowDialog.getLatestDialog().dismiss();
		tap(R.id.result_arrow_right);
		assertTrue(main.getActualFragmentActive() instanceof FragmentVote);
		assertTrue(shows("Tea or coffee?"));
		// moving past the last query: "no more", nothing sent
		tap(R.id.vote_arrow_right);
		// Moving past the last id shows the no_hay_mas view and hides the right arrow.
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_hay_mas).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.vote_arrow_right).getVisibility());
		// the first was skipped, the second voted: only the last is offered again
		assertEquals("[{\"query_id\":" + q1 + "}]", new JSONObject(call(ana, "/user/myqueries/", null)).getJSONArray("id_list").toString());
	}

	@Test
	public void actOnAQuery() throws Exception {
		String ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		String bob = server.addUser("Bob Stone", "bob@example.com", "secret2");
		// Built as the app posts it, so the photo, full-screen image and link paths have data.
		int q = imageQuery(bob, "Red or blue?", "http://example.com/colours");
		int own = server.addQuery(ana, "Summer or winter?", "Summer", "Winter", "1");
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		// Adds a package named com.whatsapp to the shadow package manager, so the share below can
		// be sent to it.
		shadowOf(app.getPackageManager()).installPackage(whatsapp);
		signedIn(ana);
		main = (MainActivity) startApp();
		// own query: delete, confirmed; the vote screen opens again without it
		assertTrue(shows("Summer or winter?"));
		tap(R.id.vote_alert);
		// On the owner's own query the menu has a fourth item, index 3, which deletes after
		// confirmation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Gives the delete request and the reload of the vote screen time to finish.
		Host.run(1000);
		assertEquals(app.getString(R.string.loc_query_successfully_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(call(ana, "/query/" + own + "/", null).contains("Query not found"));
		assertTrue(shows("Red or blue?"));
		assertFalse(Host.screen(main).contains("Summer or winter?"));
		// favourite, then the "share?" prompt over the screen, then the chooser
		tap(R.id.vote_btn_favorite);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The prompt's context wraps main, which shows it is opened over this activity and not
		// over another context.
		assertSame(main, ((ContextThemeWrapper) prompt.getContext()).getBaseContext());
		assertTrue(new JSONObject(call(ana, "/query/" + q + "/", null)).getBoolean("is_favorite"));
		prompt.findViewById(R.id.popup_close).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[Facebook, Whatsapp, Others]", Arrays.toString(shadowOf(chooser).getItems()));
		// Item 1 is Whatsapp, so the share intent is aimed at that package.
		shadowOf(chooser).clickOnItem(1);
		Intent share = Host.startedIntent();
		assertEquals("com.whatsapp", share.getPackage());
		// The shared text starts with the title, the hashtag and the query's URL on the server.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Red or blue? #QueryDay " + server.url() + "/query/" + q));
		// full-screen image
		tap(R.id.vote_img_answer_a);
		Intent full = Host.startedIntent();
		assertTrue(full.getStringExtra("url_xl").endsWith("_big.jpg"));
		// Starts the recorded intent by hand so the full-screen activity's close button can be
		// tried.
		Activity image = Host.launch(ImageFullScreen.class, full);
		image.findViewById(R.id.img_full_close).performClick();
		assertTrue(image.isFinishing());
		// the link
		tap(R.id.vote_btn_info);
		tap(R.id.vote_url);
		Intent link = Host.startedIntent();
		assertEquals(MyWebView.class.getName(), link.getComponent().getClassName());
		assertEquals("http://example.com/colours", link.getStringExtra("URL"));
		// the three reports; another's query offers no delete
		for (int i = 0; i < 3; i++) {
			tap(R.id.vote_alert);
			AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
			// Another user's query offers only the three report items, not the delete item.
			assertEquals(3, shadowOf(report).getItems().length);
			shadowOf(report).clickOnItem(i);
			Host.run(500);
		}
		// The server records each report as reason:query:u plus the user, in the order sent.
		assertEquals(Arrays.asList("abusive:" + q + ":u" + ana, "wrong_category:" + q + ":u" + ana, "expired:" + q + ":u" + ana), server.reports());
		assertEquals(app.getString(R.string.loc_expired_query_realizada), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resultsAfterAVote() throws Exception {
		String ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		String bob = server.addUser("Bob Stone", "bob@example.com", "secret2");
		String cy = server.addUser("Cy Moss", "cy@example.com", "secret3");
		// Sets Ana's country to 1; the map later opens at /map/ES for her.
		call(ana, "/user/edit/", new JSONObject().put("country", "1").toString());
		// Four earlier votes in category 1, so the vote on q is the fifth, the one expected to win
		// the award.
		for (int i = 0; i < 4; i++) server.vote(ana, server.addQuery(cy, "Old " + i, "X", "Y", "1"), "A");
		int q = server.addQuery(bob, "Tea or coffee?", "Tea", "Coffee", "1");
		// Cy is linked with Ana and votes B, so Cy is listed on the B side of the followers' sides
		// view.
		server.follow(cy, ana);
		server.vote(cy, q, "B");
		signedIn(ana);
		main = (MainActivity) startApp();
		assertTrue(shows("Tea or coffee?"));
		tap(R.id.vote_btn_answer_a);
		// the fifth vote in the category wins an award
		Intent awards = Host.startedIntent();
		assertEquals(Awards.class.getName(), awards.getComponent().getClassName());
		assertTrue(Host.screen(Host.launch(Awards.class, awards)).contains("Sports fan x1"));
		// Ana voted A and Cy B, so A holds 1 of 2 votes, 50%.
		assertEquals("50%", text(R.id.result_cake_number_answer_a));
		assertEquals(View.VISIBLE, main.findViewById(R.id.result_llout_thumb_a_center).getVisibility());
		// follow the owner, once
		assertTrue(shows("follow Bob Stone"));
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_close).performClick();
		Host.run(500);
		// followers' sides
		tap(R.id.result_cake_bandos);
		assertEquals("Cy Moss", text(R.id.row_bandos_name_b));
		tap(R.id.result_bandos_volver);
		// map page, own country then the world
		tap(R.id.result_cake_map);
		WebView map = (WebView) main.findViewById(R.id.result_webview);
		assertEquals(server.url() + "/query/" + q + "/map/ES", shadowOf(map).getLastLoadedUrl());
		tap(R.id.result_web_country_linear);
		// Item 0 of the country chooser switches the map to the world.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(server.url() + "/query/" + q + "/map/world", shadowOf(map).getLastLoadedUrl());
		tap(R.id.result_back_map);
		// revote once
		tap(R.id.result_cake_vote);
		assertTrue(main.getActualFragmentActive() instanceof FragmentVote);
		tap(R.id.vote_btn_answer_b);
		// After the revote to B, Ana is the only other vote beside Cy's B, so A drops to 0%.
		assertEquals("0%", text(R.id.result_cake_number_answer_a));
		assertEquals(View.VISIBLE, main.findViewById(R.id.result_llout_thumb_b_center).getVisibility());
		assertFalse(Host.screen(main).contains("follow Bob Stone"));
		// a second revote is refused
		tap(R.id.result_cake_vote);
		assertTrue(main.getActualFragmentActive() instanceof FragmentResult);
		assertTrue(shows(app.getString(R.string.no_revotar)));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void arrowsFollowTheIdListOnBothScreens() throws Exception {
		String bob = server.addUser("Bob Stone", "bob@example.com", "secret2");
		signedIn(server.addUser("Ana Lopez", "ana@example.com", "secret1"));
		server.addQuery(bob, "Tea or coffee?", "Tea", "Coffee", "1");
		server.addQuery(bob, "Sea or mountain?", "Sea", "Mountain", "1");
		main = (MainActivity) startApp();
		// The left arrow is hidden on the first query; the click that follows still leaves Sea or
		// mountain? on screen.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.vote_arrow_left).getVisibility());
		tap(R.id.vote_arrow_left);
		assertTrue(shows("Sea or mountain?"));
		tap(R.id.vote_arrow_right);
		assertEquals(View.VISIBLE, main.findViewById(R.id.vote_arrow_left).getVisibility());
		tap(R.id.vote_btn_answer_b);
		ShadowDialog.getLatestDialog().dismiss();
		// results of the last query: right shows "no more", left goes back to the first
		tap(R.id.result_arrow_right);
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_hay_mas).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.result_arrow_right).getVisibility());
		// result_arrow_left3 is the back arrow on the no-more view; it hides that view and shows
		// the last query again.
		tap(R.id.result_arrow_left3);
		assertEquals(View.GONE, main.findViewById(R.id.no_hay_mas).getVisibility());
		assertTrue(shows("Tea or coffee?"));
		tap(R.id.result_arrow_left);
		assertTrue(main.getActualFragmentActive() instanceof FragmentVote);
		assertTrue(shows("Sea or mountain?"));
		// and right again reaches the voted one, shown as results
		tap(R.id.vote_arrow_right);
		assertTrue(main.getActualFragmentActive() instanceof FragmentResult);
		assertTrue(shows("Tea or coffee?"));
	}

	@Test
	public void guestsHaveEightVotesKeptAcrossStarts() throws Exception {
		String bob = server.addUser("Bob Stone", "bob@example.com", "secret2");
		int q = server.addQuery(bob, "Tea or coffee?", "Tea", "Coffee", "1");
		server.addQuery(bob, "Sea or mountain?", "Sea", "Mountain", "1");
		guestMain();
		assertTrue(shows("Sea or mountain?"));
		// A guest's remaining votes live in the NO_REGISTRATED preferences under P_VOTES_COUNT,
		// starting at 8 and falling by one per vote.
		assertEquals("8", app.readPreferences(app, MyApplication.P_VOTES_COUNT, "NO_REGISTRATED"));
		tap(R.id.vote_btn_answer_a);
		assertEquals("7", app.readPreferences(app, MyApplication.P_VOTES_COUNT, "NO_REGISTRATED"));
		// the guest's side is marked
		assertEquals(View.VISIBLE, main.findViewById(R.id.result_llout_thumb_a_center).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.result_llout_thumb_b_center).getVisibility());
		// next start with no votes left: the voted query shows its results, the next one can't be voted
		app.writePreferences(app, MyApplication.P_VOTES_COUNT, "0", "NO_REGISTRATED");
		guestMain();
		assertTrue(shows("Sea or mountain?"));
		tap(R.id.result_arrow_right);
		assertTrue(shows("Tea or coffee?"));
		tap(R.id.vote_btn_answer_a);
		// The refused vote shows the max_votes_no_registrated text and starts Register, stays on
		// the vote screen and leaves the server count at 0.
		assertTrue(shows(app.getString(R.string.max_votes_no_registrated)));
		assertEquals(Register.class.getName(), Host.startedIntent().getComponent().getClassName());
		assertTrue(main.getActualFragmentActive() instanceof FragmentVote);
		assertEquals("0", new JSONObject(call(bob, "/query/" + q + "/", null)).getString("vote_count_range"));
	}

	@Test
	public void thePieIsNamedAfterHalfOfB() throws Exception {
		String bob = server.addUser("Bob Stone", "bob@example.com", "secret2");
		String[] voters = new String[3];
		for (int i = 0; i < 3; i++) voters[i] = server.addUser("Voter " + i, "v" + i + "@example.com", "secret" + i);
		// Each query's votes are the three seeded letters plus Ana's letter. For example, query 0
		// gets A, A, A and then Ana's B, so B has 1 of 4, 25%, and the pie is cake_2575.
		String seeded[] = { "AAA", "BBB", "AAB" }, mine = "BAB"; // B at 25, 75 and 50 %
		int[] cakes = { R.drawable.cake_2575, R.drawable.cake_7525, R.drawable.cake_25 };
		for (int i = 0; i < 3; i++) {
			int q = server.addQuery(bob, "Query " + i, "A", "B", "1");
			for (int v = 0; v < 3; v++) server.vote(voters[v], q, seeded[i].substring(v, v + 1));
		}
		signedIn(server.addUser("Ana Lopez", "ana@example.com", "secret1"));
		main = (MainActivity) startApp();
		assertTrue(shows("Query 2"));
		tap(R.id.vote_arrow_right);
		tap(R.id.vote_arrow_right);
		// After two right taps the oldest query, Query 0, is on screen, and each left tap moves
		// one query newer.
		for (int i = 0; i < 3; i++) { // newest first: the oldest is last
			tap(mine.charAt(i) == 'A' ? R.id.vote_btn_answer_a : R.id.vote_btn_answer_b);
			ImageView pie = (ImageView) main.findViewById(R.id.result_cake_img_answer);
			// Compares the resource the pie bitmap was decoded from, not its pixels.
			assertEquals(cakes[i], shadowOf(((BitmapDrawable) pie.getDrawable()).getBitmap()).getCreatedFromResId());
			ShadowDialog.getLatestDialog().dismiss();
			tap(R.id.result_arrow_left);
		}
	}

	@Test
	public void statusCodesOfTheFragments() throws Exception {
		String ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		server.addQuery(ana, "Tea or coffee?", "Tea", "Coffee", "1");
		signedIn(ana);
		main = (MainActivity) startApp();
		assertTrue(shows("Tea or coffee?"));
		// Pass 0 sends each reply through the Reader path and pass 1 through the JSON path; the
		// same codes must give the same outcome on both.
		for (int path = 0; path < 2; path++) {
			BaseFragment f = (BaseFragment) main.getActualFragmentActive();
			reply(f, path, 406, "{}");
			// A 406 counts as a good arrival; 500 and 0 do not and show their error texts.
			assertTrue(f.onDataArrivalStatus());
			reply(f, path, 500, "{}");
			assertFalse(f.onDataArrivalStatus());
			assertTrue(shows(app.getString(R.string.connection_error_500)));
			reply(f, path, 0, "{}");
			assertFalse(f.onDataArrivalStatus());
			assertTrue(shows(app.getString(R.string.no_internet_connection)));
			reply(f, path, 404, "{\"msg\":\"Query not found\"}");
			assertTrue(shows("Query not found"));
			reply(f, path, 401, "{}");
			assertEquals(Register.class.getName(), Host.startedIntent().getComponent().getClassName());
			reply(f, path, 206, "{\"msg\":\"Nothing to vote on\"}");
			Fragment now = main.getActualFragmentActive();
			assertTrue(now instanceof FragmentNoDataView);
			assertTrue(Host.texts(now.getView()).contains("Nothing to vote on"));
			// Returns to the vote tab after the no-data screen, before the JSON pass.
			tap(R.id.main_btn_vote_container);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** A reply to a fragment on the Reader path (0) or the JSON path (1). */
	private void reply(BaseFragment f, int path, int code, String body) throws Exception {
		// A GET connection to an unused /none/ path serves only as the reply's source.
		APIConnection c = new APIConnection(APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL + "/none/", main);
		if (path == 0) f.onDataArrivalDOM(c, new StringReader(body), code);
		else f.onDataArrival(c, new JSONObject(body), null, code);
		// Lets the fragment's reaction to the reply, such as a message or a started activity, run
		// before the checks.
		Host.run(100);
	}

	/** MainActivity as Splash starts it, signed out (Register offers no way on to it). */
	private void guestMain() throws Exception {
		// The splash and SCHEME extras match the ones Splash sends, which is the only way a guest
		// reaches MainActivity.
		main = Host.launch(MainActivity.class, new Intent().putExtra("splash", true).putExtra("SCHEME", false));
		Host.run(1000);
	}

	private boolean shows(final String text) throws Exception {
		// Polls the looper until the text is on screen, returning whether it appeared.
		return Host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Host.screen(main).contains(text);
			}
		});
	}

	private void tap(int id) throws Exception {
		main.findViewById(id).performClick();
		// Runs the looper for 1200 ms after each click so replies and fragment changes settle
		// before the next check.
		Host.run(1200);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** A query of two photos posted as the app posts it; returns its id. */
	private int imageQuery(String owner, String title, String url) throws Exception {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// An 8 by 8 black JPEG, base64-encoded, serves as the photo for both choices.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		String jpeg = Base64.getEncoder().encodeToString(photo.toByteArray());
		JSONObject in = new JSONObject().put("title", title).put("url", url).put("choiceA_name", "Red").put("choiceB_name", "Blue")
				.put("image", "").put("choiceA_image", jpeg).put("choiceB_image", jpeg).put("access_type", "0")
				.put("categories", new JSONArray().put(new JSONObject().put("id", "1")));
		// Posts as the owner and returns the id from the server's reply.
		return new JSONObject(call(owner, "/query/", in.toString())).getInt("id");
	}
}
