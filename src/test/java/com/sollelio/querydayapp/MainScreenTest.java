/*
 * Drives MainActivity and the screens it opens under Robolectric against the server inherited from
 * AppTest. Each test seeds that server with users and queries, signs a user in and starts the app,
 * then acts through helpers. Every acting helper (tap, back, press, menuRow, search) runs the
 * looper for a fixed time afterwards, so the app's background requests finish before the next
 * assertion. Results are read from the text on screen (Host.screen), the app's preferences, the
 * started intents and the server's own state.
 */
package com.sollelio.querydayapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gcm.GCMRegistrar;

/** The right menu, image search, pushes, header and exit, and the rules of MainActivity they rest on. */
public class MainScreenTest extends AppTest {

	/**
	 * The activity under test. tap, back, shows, text, menu and exitDialog all act on it, so each
	 * test must set it before calling them.
	 */
	private MainActivity main;
	/**
	 * Ids that server.addUser hands back in users(); they stay null in a test that never calls
	 * users().
	 */
	private String ana, bob;

	// ------------------------------------------------------------------ screens

	@Test
	public void rightMenuShortcutsAndOneCategoryFilterAndReloadTheShownScreen() throws Exception {
		users();
		int song = server.addQuery(bob, "Best song?", "Rock", "Pop", "2");
		server.addQuery(bob, "Best film?", "Drama", "Comedy", "3");
		// Marks Best song as a favourite of Ana's through the API before the app starts.
		call(ana, "/query/" + song + "/mark/favorite/1/", null);
		signedIn(ana);
		main = (MainActivity) startApp();
		assertTrue(shows("Best film?"));
		// Right-menu row 8 is the Music category, id "2", the category Best song was added with;
		// choosing it closes the menu and leaves that one id in the filter.
		menuRow(8); // Music
		assertEquals(Arrays.asList("2"), app.getmCategories());
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertTrue(shows("Best song?"));
		assertFalse(shows("Best film?"));
		Object shown = main.getActualFragmentActive();
		menuRow(8); // Music again: the only category left stays chosen, nothing is sent or reloaded
		assertEquals(Arrays.asList("2"), app.getmCategories());
		assertSame(shown, main.getActualFragmentActive());
		// The adapter's row keeps "selected" as text, so it is compared by toString and not as a
		// boolean.
		assertEquals("true", row(8).get("selected").toString()); // as the server keeps it
		menuRow(1); // favourites
		assertTrue(main.getActualFragmentActive() instanceof FragmentProfile);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertEquals(app.getResources().getColor(R.color.pestaña_select), ((TextView) main.findViewById(R.id.profile_btn_favorite)).getCurrentTextColor());
		menuRow(4); // settings
		// Settings opens EditProfile as a new activity, not a fragment in main, so it is read from
		// the started intents.
		assertEquals(EditProfile.class.getName(), Host.startedIntent().getComponent().getClassName());
		menuRow(3); // achievements
		assertTrue(main.getActualFragmentActive() instanceof Objectives);
	}

	@Test
	public void rightMenuAsksAgainForCategoriesThatNeverCame() throws Exception {
		users();
		signedIn(ana);
		// API_URL is static, so the unreachable port makes every request at start-up fail; the
		// finally block puts it back even if launch throws, so later tests are not left pointing
		// at port 1.
		String api = MyApplication.API_URL;
		MyApplication.API_URL = "http://127.0.0.1:1/api"; // no connection at the start
		try {
			main = Host.launch(MainActivity.class, new Intent().putExtra("splash", true).putExtra("SCHEME", false));
			Host.run(1000);
		} finally {
			MyApplication.API_URL = api;
		}
		// With no categories fetched, the right menu holds only its 5 shortcut rows.
		assertEquals(5, menu().getCount()); // the shortcuts only
		tap(R.id.main_btn_r);
		// Opening the menu asks for the categories again: 7 rows before them (row 6 is "all") plus
		// 8 categories in rows 7 to 14, as categoriesAreOneOrAll... checks.
		assertTrue(Host.runUntil(() -> menu().getCount() == 7 + 8));
	}

	@Test
	public void imageSearchPagesPreviewsAndReturnsTheChosenImageToTheProfile() throws Exception {
		users();
		// Eleven queries titled "Red car 0" to "Red car 10", each with its own shade (0, 20, ...
		// 200), so the image chosen later can be told apart by its bytes.
		for (int i = 0; i < 11; i++) call(bob, "/query/", "{\"title\":\"Red car " + i + "\",\"choiceA_name\":\"Yes\",\"choiceB_name\":\"No\","
				+ "\"access_type\":\"0\",\"categories\":[{\"id\":\"1\"}],\"image\":\"" + jpeg(i * 20) + "\"}");
		signedIn(ana);
		main = (MainActivity) startApp();
		tap(R.id.main_btn_profile_container);
		tap(R.id.profile_img_photo);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // change the image
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // image search
		// The search screen was only asked for; it is launched here by hand with the same intent,
		// and its result is handed back to main with that intent below.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		APICGoogleSearch search = Host.launch(APICGoogleSearch.class, asked.intent);
		GridView grid = (GridView) search.findViewById(R.id.google_grid);
		search(search, "zebra"); // nothing holds it
		assertEquals(0, grid.getCount());
		// The text is searched as typed, so '&' is not taken as a separator and "red & 10" matches
		// no title.
		search(search, "red & 10"); // '&' is part of the text: no title holds it
		assertEquals(0, grid.getCount());
		// 9 results on the first page plus the last 2 once the grid's end shows: 9 + 2 = 11.
		search(search, "red car"); // the first page of 9, then the next one as the grid's end shows
		assertEquals(11, grid.getCount());
		grid.performItemClick(null, 10, 10); // the oldest: "Red car 0"
		Host.runUntil(() -> search.findViewById(R.id.google_image_btn_select).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, search.findViewById(R.id.google_images_container_search).getVisibility());
		search.findViewById(R.id.google_image_btn_select).performClick();
		Intent chosen = shadowOf(search).getResultIntent();
		File big = new File(((Uri) chosen.getParcelableExtra("URI_XL")).getPath());
		// The large file handed back holds exactly the JPEG that was posted for "Red car 0".
		assertArrayEquals(java.util.Base64.getDecoder().decode(jpeg(0)), Files.readAllBytes(big.toPath()));
		shadowOf(main).receiveResult(asked.intent, shadowOf(search).getResultCode(), chosen);
		Host.run(1500);
		// The server now holds an avatar for Ana, so the chosen image went all the way to her
		// profile.
		assertFalse(new JSONObject(call(ana, "/user/" + ana + "/", null)).getString("avatar").isEmpty());
	}

	@Test
	public void pushesReachTheDeviceSignedInAndOpenMainWithPopupAndBadge() throws Exception {
		users();
		int song = server.addQuery(bob, "Best song?", "Rock", "Pop", "2");
		server.addQuery(bob, "Best film?", "Drama", "Comedy", "3");
		Register register = (Register) startApp();
		// Starting Register asks for a GCM registration; that service intent is run below as the
		// GCM service would deliver it.
		Intent registration = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		// Waits until the app has stored the registration id the intent carries.
		Host.runUntil(() -> MyApplication.getGcmId().equals(registration.getStringExtra("registration_id")));
		register.findViewById(R.id.register_start_session).performClick();
		((EditText) register.findViewById(R.id.register_user)).setText("ana@example.com");
		((EditText) register.findViewById(R.id.register_password)).setText("secret1");
		register.findViewById(R.id.register_login).performClick();
		// Login starts the next activity; it is launched and closed at once, and the 500 ms let
		// the token upload finish.
		Host.next().finish();
		Host.run(500);
		// The server keeps exactly one device token for Ana: the id registered above.
		assertEquals(Arrays.asList(GCMRegistrar.getRegistrationId(app)), server.deviceTokens(ana));
		// the app is not running: no popup asked, so the vote screen on top
		Intent open = push("{\"alert\":{\"body\":\"Bob asks you\"},\"badge\":3}", "{\"query_id\":\"" + song + "\",\"user_id\":null,\"show_popup\":\"0\"}");
		main = Host.launch(MainActivity.class, open);
		Host.run(1500);
		assertEquals("3", text(R.id.main_notification_bg));
		assertTrue(main.getActualFragmentActive() instanceof FragmentVote);
		// the app is running: a plain push with a badge that is no number leaves the bell as it was
		main.onNewIntent(push("{\"alert\":{\"body\":\"New queries for you\"},\"badge\":\"x\"}", null));
		assertEquals("3", text(R.id.main_notification_bg));
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(popup.getWindow().getDecorView()).contains("New queries for you"));
		Object shown = main.getActualFragmentActive();
		popup.findViewById(R.id.popup_close).performClick(); // accept: the vote screen again
		Host.run(1500);
		assertTrue(main.getActualFragmentActive() instanceof FragmentVote);
		// Accepting the popup shows a new vote fragment, not the one already showing.
		assertNotSame(shown, main.getActualFragmentActive());
	}

	@Test
	public void headerRatesOnTheEighthStartSuggestsByMailAndAsksBeforeLeaving() throws Exception {
		users();
		server.addQuery(bob, "Best song?", "Rock", "Pop", "2");
		signedIn(ana);
		// "" at the first start and 0 to 6 after it make "6" the eighth start, the one that shows
		// the prompt.
		app.writePreferences(app, "rate", "6", "RATE"); // "" at the first start, then 0 to 6
		main = (MainActivity) startApp();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		press(rate, AlertDialog.BUTTON_NEUTRAL); // later
		// Later sets the count back to "0", so counting starts again.
		assertEquals("0", rate());
		tap(R.id.main_queryday_logo);
		Dialog suggest = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(suggest.getWindow().getDecorView()).contains(app.getString(R.string.suggest_title)));
		suggest.findViewById(R.id.popup_close).performClick();
		// The suggestion sends a chooser; the mail intent is its EXTRA_INTENT, and its address is
		// decoded before comparing.
		Intent mail = Host.startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:" + app.getString(R.string.suggest_email), Uri.decode(mail.getDataString()));
		// Back on the first screen of the stack asks before leaving; the negative button keeps the
		// activity open.
		back();
		AlertDialog exit = exitDialog();
		press(exit, AlertDialog.BUTTON_NEGATIVE); // pressed back by mistake
		assertFalse(main.isFinishing());
		back();
		press(exitDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		// Leaving finishes main and also starts the home screen.
		assertTrue(Host.startedIntent().hasCategory(Intent.CATEGORY_HOME));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void tabsAndBackKeyFollowTheFragmentStack() throws Exception {
		users();
		signedIn(ana);
		main = (MainActivity) startApp();
		tap(R.id.main_btn_home_container);
		assertTabOn(R.id.main_btn_home_img, R.drawable.ios7_home_on, R.id.main_btn_vote_img, R.drawable.ios7_vote_off);
		tap(R.id.main_btn_rank_container);
		assertTabOn(R.id.main_btn_rank_img, R.drawable.ios7_ranking_on, R.id.main_btn_home_img, R.drawable.ios7_home_off);
		// The notifications screen is full screen, so header and footer are hidden.
		tap(R.id.main_notification_bg); // full screen: no header, no footer
		assertEquals(View.GONE, main.findViewById(R.id.main_header).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_footer).getVisibility());
		// The awards screen opens over the notifications; back returns to notifications, still
		// full screen, then back again to the rank tab with header and footer shown.
		main.goToAwards(ana, 3); // one full screen over another, and back to the first
		Host.run(1200);
		back();
		assertTrue(main.getActualFragmentActive() instanceof Notifications);
		assertEquals(View.GONE, main.findViewById(R.id.main_header).getVisibility());
		back();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_header).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_footer).getVisibility());
		assertTrue(main.getActualFragmentActive() instanceof FragmentRank);
		// With the left menu open, back neither pops the stack nor shows the exit dialog.
		tap(R.id.main_btn_l); // back with a side menu open does nothing
		back();
		assertTrue(main.getActualFragmentActive() instanceof FragmentRank);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		main.getSlidingMenu().showContent();
		back();
		assertTrue(main.getActualFragmentActive() instanceof ListFragmentHome);
		// At the bottom of the stack back shows the exit dialog, which is dismissed to go on.
		back(); // the bottom of the stack
		exitDialog().dismiss();
		tap(R.id.main_btn_rank_container);
		// The vote tab starts a new history: the rank tab tapped before it is dropped, so back
		// from vote asks to exit.
		tap(R.id.main_btn_vote_container); // starts a new history
		assertTabOn(R.id.main_btn_vote_img, R.drawable.ios7_vote_on, R.id.main_btn_rank_img, R.drawable.ios7_ranking_off);
		back();
		assertTrue(main.getActualFragmentActive() instanceof FragmentVote);
		exitDialog();
	}

	@Test
	public void categoriesAreOneOrAllAndFilterTheShownHomeFeed() throws Exception {
		users();
		server.addQuery(bob, "Best team?", "Red", "Blue", "1");
		server.addQuery(bob, "Best film?", "Drama", "Comedy", "3");
		// Ana follows Bob so Bob's queries can appear on her home feed.
		server.follow(ana, bob);
		signedIn(ana);
		main = (MainActivity) startApp();
		tap(R.id.main_btn_home_container);
		menuRow(7); // Sports
		assertEquals(Arrays.asList("1"), app.getmCategories());
		// writeJSON turns the chosen ids into the body {"categories":[{"id":"1"}]}.
		assertEquals("{\"categories\":[{\"id\":\"1\"}]}", app.writeJSON().toString());
		assertTrue(shows("Best team?"));
		assertFalse(shows("Best film?"));
		// Choosing another category replaces the first; only one is chosen at a time.
		menuRow(9); // Movies instead
		assertEquals(Arrays.asList("3"), app.getmCategories());
		assertFalse(app.containsInArraydelAddResult("1"));
		assertTrue(shows("Best film?"));
		assertFalse(shows("Best team?"));
		// Row 6 chooses all 8 categories, and each of rows 7 to 14 is then marked selected.
		menuRow(6); // all
		assertEquals(8, app.getmCategories().size());
		assertEquals(8, app.writeJSON().getJSONArray("categories").length());
		for (int pos = 7; pos < 15; pos++) assertEquals("true", row(pos).get("selected").toString());
		assertTrue(shows("Best team?"));
		assertTrue(shows("Best film?"));
	}

	@Test
	public void theRatePromptCountsStartsUpToSix() throws Exception {
		users();
		signedIn(ana);
		main = (MainActivity) startApp();
		// The first start turns "" into "0".
		assertEquals("0", rate()); // "" at the first start
		main.ratePopup();
		assertEquals("1", rate());
		// Each button paired with the count it leaves: later gives "0", the positive and negative
		// buttons give "8".
		int[] buttons = { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE };
		String[] after = { "0", "8", "8" };
		for (int i = 0; i < 3; i++) {
			// Put back to "6" on each turn so that every ratePopup call shows the prompt.
			app.writePreferences(app, "rate", "6", "RATE");
			main.ratePopup();
			press(ShadowAlertDialog.getLatestAlertDialog(), buttons[i]);
			assertEquals(after[i], rate());
		}
		// The first activity started during the loop is the store page for the app's own package.
		assertEquals("market://details?id=com.sollelio.querydayapp", Host.startedIntent().getDataString());
		// Cleared so that getLatestAlertDialog returns null unless a new dialog shows.
		ShadowAlertDialog.reset();
		// At "8" no prompt shows and the count stays.
		main.ratePopup();
		assertEquals("8", rate());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void signedOutTapsOpenRegisterExceptVote() throws Exception {
		// No user is signed in here.
		main = Host.launch(MainActivity.class, new Intent().putExtra("splash", true).putExtra("SCHEME", false));
		// Each of these seven taps starts Register; getNextStartedActivity takes each intent off
		// the queue, so every check sees only its own tap.
		int[] taps = { R.id.main_btn_home_container, R.id.main_btn_rank_container, R.id.main_btn_profile_container,
				R.id.main_notification_bg, R.id.main_btn_l, R.id.main_btn_r, R.id.main_queryday_logo };
		for (int id : taps) {
			main.findViewById(id).performClick();
			assertEquals(Register.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The vote tab alone opens without signing in.
		tap(R.id.main_btn_vote_container);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.getActualFragmentActive() instanceof FragmentVote);
	}

	// ------------------------------------------------------------------ helpers

	private void users() {
		// Two users on the server; their passwords are the ones Register's login uses.
		ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		bob = server.addUser("Bob Ruiz", "bob@example.com", "secret2");
	}

	private void tap(int id) throws Exception {
		// Runs the looper for 1200 ms afterwards so the screen the tap opens has loaded.
		main.findViewById(id).performClick();
		Host.run(1200);
	}

	private void back() throws Exception {
		// Goes through onKeyDown, the path where main handles the back key, and gives it 1200 ms
		// to settle.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.run(1200);
	}

	private boolean shows(String text) {
		return Host.screen(main).contains(text);
	}

	private String rate() {
		// The start count the rate prompt keeps in the "RATE" preferences.
		return app.readPreferences(app, "rate", "RATE");
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void press(AlertDialog d, int which) throws Exception {
		d.getButton(which).performClick();
		Host.run(100);
	}

	/**
	 * The latest alert dialog, checked to be the one showing the exit question.
	 */
	private AlertDialog exitDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(app.getString(R.string.ask_for_exit_messege), shadowOf(d).getMessage().toString());
		return d;
	}

	private void assertTabOn(int onId, int onRes, int offId, int offRes) {
		// Compares the drawable resource each tab image was made from, so on and off states are
		// told apart without pixels.
		assertEquals(onRes, shadowOf(((ImageView) main.findViewById(onId)).getDrawable()).getCreatedFromResId());
		assertEquals(offRes, shadowOf(((ImageView) main.findViewById(offId)).getDrawable()).getCreatedFromResId());
	}

	private ListView menu() {
		// The right menu is the list inside menu_frame_two.
		return (ListView) main.findViewById(R.id.menu_frame_two).findViewById(android.R.id.list);
	}

	/** Opens the right menu from the header and taps its row pos. */
	private void menuRow(int pos) throws Exception {
		tap(R.id.main_btn_r);
		// Taps by position; with no view passed, the click goes straight to the list's item
		// listener.
		menu().performItemClick(null, pos, pos);
		Host.run(2000);
	}

	private HashMap<?, ?> row(int pos) {
		// Rows are maps; the tests read their "selected" entry.
		return (HashMap<?, ?>) menu().getAdapter().getItem(pos);
	}

	private void search(APICGoogleSearch search, String text) throws Exception {
		EditText box = (EditText) search.findViewById(R.id.google_box);
		box.setText(text);
		// The keyboard's done action runs the search; the 2000 ms cover the request and the
		// paging.
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Host.run(2000);
	}

	/** A push as the GCM service delivers it; returns the intent its status-bar notification opens. */
	private Intent push(String aps, String custom) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Counted before, so the wait below ends on the notification this push adds.
		int before = shadowOf(nm).size();
		// The GCM receive action with the "aps" and "custom" extras the app reads; custom may be
		// null for a plain push.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("aps", aps).putExtra("custom", custom);
		Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 2);
		Host.runUntil(() -> shadowOf(nm).size() > before);
		String body = new JSONObject(aps).getJSONObject("alert").getString("body");
		// Found by the alert body, which the app shows as the notification's text.
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (body.equals(shadowOf(n).getContentText())) {
				assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
				// opened: auto-cancel takes it away, and its PendingIntent with it, so that a later
				// push drawing the same random id gets its own extras
				nm.cancelAll();
				n.contentIntent.cancel();
				return shadowOf(n.contentIntent).getSavedIntent();
			}
		// No notification showed this body.
		throw new AssertionError("no notification: " + body);
	}

	/** A small one-colour JPEG, base64. */
	private String jpeg(int shade) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// Red is shade and green and blue stay 0x40 and 0x80: shade 60 gives 0x3C4080. shade stays
		// in 0 to 200, so it fits the red byte.
		for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) img.setRGB(x, y, shade << 16 | 0x4080);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", out);
		return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
