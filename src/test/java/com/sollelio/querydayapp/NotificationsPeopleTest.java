/*
 * Robolectric tests that seed the shared test server with users, queries, votes, follows and sent
 * queries, then sign a user in, start MainActivity and click through the notification list, the
 * notification settings screen, the inbox and the left people and search menu. Most waits poll
 * with Host.runUntil until a list reaches an exact row count or the screen shows a text. Fixed
 * Host.run pauses are used where a late reply must be given time to arrive. The user ids in the
 * fields are filled by the seeding helpers and read later by the tests and by polling lambdas that
 * query the server through ask.
 */
package com.sollelio.querydayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Notifications, notification settings, inbox, people and search. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsPeopleTest extends AppTest {

	/**
	 * Eighteen checkbox ids in mobile and email pairs, one pair per KEYS entry. Index i belongs to
	 * KEYS[i / 2], with even indexes the push box and odd ones the email box, so BOXES[5] is the
	 * email box for KEYS[2], "commentlike". The last entry is the one the helpers wait on to know
	 * the boxes were loaded.
	 */
	private static final int[] BOXES = { R.id.notif_config_mobile_vote, R.id.notif_config_email_vote, R.id.notif_config_mobile_comments,
			R.id.notif_config_email_comments, R.id.notif_config_mobile_comment_like, R.id.notif_config_email_comment_like,
			R.id.notif_config_mobile_favorite, R.id.notif_config_email_favorite, R.id.notif_config_mobile_following,
			R.id.notif_config_email_following, R.id.notif_config_mobile_friendjoined, R.id.notif_config_email_friendjoined,
			R.id.notif_config_mobile_sendquery, R.id.notif_config_email_sendquery, R.id.notif_config_mobile_dailyquery,
			R.id.notif_config_email_dailyquery, R.id.notif_config_mobile_newsletter, R.id.notif_config_email_newsletter };
	/**
	 * Suffixes of the server preference names, built as preferences_notify_push_<key> or
	 * preferences_notify_email_<key>; their order must match the pairs in BOXES.
	 */
	private static final String[] KEYS = { "votes", "comments", "commentlike", "favorites", "following", "friendjoined", "sendquery",
			"dailyquery", "newsletter" };

	/**
	 * Set by seedNotifications, openLeftMenu or a test itself, and read afterwards, including
	 * inside polling lambdas.
	 */
	private String ana, bob, eva;
	/**
	 * Kept so a test can add one more vote on the beach query after the app has shown the seeded
	 * ones.
	 */
	private int beach;

	/** Ana's two queries get 12 votes from six users, then Bob follows her and Eva sends her one: 14 notifications. */
	private void seedNotifications() {
		ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		bob = server.addUser("Bob Ruiz", "bob@example.com", "secret1");
		eva = server.addUser("Eva Diaz", "eva@example.com", "secret1");
		beach = server.addQuery(ana, "Beach or mountain?", "Beach", "Mountain", "1");
		int tea = server.addQuery(ana, "Tea or coffee?", "Tea", "Coffee", "1");
		// Each of the six extra users votes once on each of Ana's two queries, so every vote
		// becomes a notification for Ana.
		for (int i = 0; i < 6; i++) {
			String u = server.addUser("User " + i, "u" + i + "@example.com", "secret1");
			server.vote(u, beach, "A");
			server.vote(u, tea, "B");
		}
		server.follow(bob, ana);
		// The send is created last, so it is the newest notification and the tests expect it as
		// the first row.
		server.send(eva, ana, beach);
	}

	/** A GET on the server as the user, to see what the app stored there. */
	private JSONObject ask(String userId, String path) throws Exception {
		String reply = call(userId, path, null);
		// An empty reply is parsed as an empty object, so calls whose reply is empty, such as the
		// notifications reset, do not throw in the JSON parser.
		return new JSONObject(reply.isEmpty() ? "{}" : reply);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The list once it holds count rows (or after 10 s). */
	private static ListView list(final Activity a, final int id, final int count) throws Exception {
		// The instanceof check keeps the condition false while the view is not yet inflated.
		// getCount includes header and footer rows. The result of runUntil is not asserted here,
		// so callers check the count themselves.
		Host.runUntil(() -> a.findViewById(id) instanceof ListView && ((ListView) a.findViewById(id)).getCount() == count);
		return (ListView) a.findViewById(id);
	}

	private static void scrollToEnd(final ListView lv, final int count) throws Exception {
		// Selecting the last row is what makes the list ask for its next page.
		lv.setSelection(lv.getCount() - 1);
		Host.runUntil(() -> lv.getCount() == count);
		// Asserted again so a timed-out wait fails the test instead of passing silently.
		assertEquals(count, lv.getCount());
	}

	private static void shows(final Activity a, final String text) throws Exception {
		assertTrue(Host.runUntil(() -> Host.screen(a).contains(text)));
	}

	@Test
	public void notificationsShowTheBadgePageAndAreReadOnLeave() throws Exception {
		seedNotifications();
		// Ana's own vote on Bob's query must not raise her badge: it still reads 14 below.
		server.vote(ana, server.addQuery(bob, "Cats or dogs?", "Cats", "Dogs", "1"), "A");
		signedIn(ana);
		MainActivity main = (MainActivity) startApp();
		// The badge is filled from an asynchronous status request, so the test first waits for any
		// text.
		Host.runUntil(() -> text(main, R.id.main_notification_bg).length() > 0);
		assertEquals("14", text(main, R.id.main_notification_bg));
		assertEquals("49", text(main, R.id.main_txt_vote_count));

		main.findViewById(R.id.main_notification_bg).performClick();
		ListView lv = list(main, R.id.notif_list, 10 + 1); // page 1 and the footer
		assertEquals(10 + 1, lv.getCount());
		// Opening the list clears the badge text, and the top bar is hidden while the list is
		// shown.
		assertEquals("", text(main, R.id.main_notification_bg));
		assertEquals(View.GONE, main.top.getVisibility());
		assertTrue(Host.texts(lv).startsWith("Eva Diaz sent you a query\nBeach or mountain?\n"));

		// Row 0 is Eva's send, so the click opens the vote screen on the beach query.
		lv.getChildAt(0).findViewById(R.id.row_notif_container_main).performClick();
		shows(main, "Beach or mountain?\nAnonymous");
		assertTrue(main.getActualFragmentActive() instanceof FragmentVote);

		// Back on the kept page 1, the next page still loads on scroll.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The list comes back with the same 11 entries, and scrolling then loads the remaining
		// four notifications: 14 rows plus the footer.
		scrollToEnd(list(main, R.id.notif_list, 10 + 1), 14 + 1);

		// Leaving marked them all read: the next status counts only a newer one.
		server.vote(eva, beach, "B");
		main.findViewById(R.id.main_btn_vote_container).performClick();
		Host.runUntil(() -> text(main, R.id.main_notification_bg).length() > 0);
		assertEquals("1", text(main, R.id.main_notification_bg));
	}

	@Test
	public void notificationRowsShowUnreadAndOpenTheirTarget() throws Exception {
		seedNotifications();
		// After the reset the seeded 14 are treated as read, so only Eva's follow, made
		// afterwards, is unread; the reply is ignored.
		ask(ana, "/user/notifications/reset");
		server.follow(eva, ana);
		signedIn(ana);
		MainActivity main = (MainActivity) startApp();
		main.findViewById(R.id.main_notification_bg).performClick();
		ListView lv = list(main, R.id.notif_list, 10 + 1);
		// Unread rows use the blue_notif background and read rows white; row 0 is the new follow
		// and row 1 the older send.
		int unread = main.getResources().getColor(R.color.blue_notif), read = main.getResources().getColor(R.color.white);
		assertEquals(unread, ((ColorDrawable) lv.getChildAt(0).findViewById(R.id.row_notif_container_main).getBackground()).getColor());
		assertEquals(read, ((ColorDrawable) lv.getChildAt(1).findViewById(R.id.row_notif_container_main).getBackground()).getColor());
		Host.fling(lv); // page 2 asked, and the list closed before it comes
		main.findViewById(R.id.notif_btn_close).performClick();
		// Gives the late page 2 time to arrive after the list is closed; the reopened list must
		// still hold only page 1 and its footer.
		Host.run(1000);
		main.findViewById(R.id.main_notification_bg).performClick();
		lv = list(main, R.id.notif_list, 10 + 1);

		// Rows come back recycled from vote rows: the follow and send rows show no vote thumb.
		scrollToEnd(lv, 15 + 1);
		// Scrolling to the end and back to the top makes the top two rows reuse views that last
		// showed vote rows with a thumb.
		lv.setSelection(15);
		Host.run(300);
		lv.setSelection(0);
		Host.run(300);
		// Both top rows are Eva's follow and send, not votes, so any recycled thumb must have been
		// cleared.
		assertNull(((ImageView) lv.getChildAt(0).findViewById(R.id.row_notif_thumb)).getDrawable());
		assertNull(((ImageView) lv.getChildAt(1).findViewById(R.id.row_notif_thumb)).getDrawable());

		// A follow row opens the followed one (me); an avatar opens its author.
		lv.getChildAt(0).findViewById(R.id.row_notif_container_main).performClick();
		shows(main, "Ana Lopez\n");
		shows(main, "2\nFollowers"); // Bob and Eva
		assertTrue(main.getActualFragmentActive() instanceof FragmentProfile);
		main.findViewById(R.id.main_notification_bg).performClick();
		// The list is reopened from the badge. The icon of Eva's follow row opens Eva's profile,
		// where Following is 1 because she follows only Ana.
		list(main, R.id.notif_list, 10 + 1).getChildAt(0).findViewById(R.id.row_notif_icon).performClick();
		shows(main, "Eva Diaz\n");
		shows(main, "1\nFollowing");
	}

	/** The NotificationsConfig the profile's options open (item 3), with its boxes loaded. */
	private static Activity settings(Activity main) throws Exception {
		main.findViewById(R.id.profile_img_cfg).performClick();
		// Item 3 of the options dialog starts NotificationsConfig, and Host.next returns that
		// started activity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		final Activity cfg = Host.next();
		// Waits until the last box is ticked as the sign that the server settings arrived; the
		// result is not asserted.
		Host.runUntil(() -> ((CheckBox) cfg.findViewById(BOXES[17])).isChecked());
		return cfg;
	}

	@Test
	public void notificationSettingsAreSavedOnlyOnPublish() throws Exception {
		ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		signedIn(ana);
		Activity main = startApp();
		main.findViewById(R.id.main_btn_profile_container).performClick();
		shows(main, "Followers");
		Activity cfg = settings(main);
		// A new user starts with every box ticked.
		for (int id : BOXES) assertTrue(((CheckBox) cfg.findViewById(id)).isChecked());

		// Unticked, then closed without saving: nothing changes.
		cfg.findViewById(BOXES[0]).performClick();
		cfg.findViewById(R.id.notif_config_close).performClick();
		assertTrue(cfg.isFinishing());
		// The close button finished the screen without sending, so the first push box is still
		// true on the server.
		assertTrue(ask(ana, "/user/preferences").getBoolean("preferences_notify_push_votes"));

		final Activity cfg2 = settings(main);
		assertTrue(((CheckBox) cfg2.findViewById(BOXES[0])).isChecked());
		// Unticks indexes 0, 3, 6, 9, 12 and 15, which mixes push and email boxes across different
		// keys.
		for (int i = 0; i < BOXES.length; i += 3) cfg2.findViewById(BOXES[i]).performClick();
		cfg2.findViewById(R.id.notif_config_publicate).performClick();
		assertTrue(Host.runUntil(() -> cfg2.isFinishing()));
		JSONObject prefs = ask(ana, "/user/preferences");
		// Index i is expected false exactly when i % 3 == 0. For example, i = 3 is the email box
		// for "comments" and must be false, while i = 4 is the push box for "commentlike" and must
		// stay true.
		for (int i = 0; i < BOXES.length; i++)
			assertEquals(KEYS[i / 2], i % 3 != 0, prefs.getBoolean("preferences_notify_" + (i % 2 == 0 ? "push_" : "email_") + KEYS[i / 2]));
	}

	@Test
	public void nothingYetAndTwitterAddressLocksOnlyTheEmailBoxes() throws Exception {
		// An address at twitter.com; the settings screen is expected to lock only its email boxes.
		signedIn(server.addUser("Tom Twit", "tom@twitter.com", "secret1"));
		Activity main = startApp();
		main.findViewById(R.id.main_notification_bg).performClick();
		// A user without notifications gets one "Nothing to show yet." row plus the footer.
		assertEquals("Nothing to show yet.\n", Host.texts(list(main, R.id.notif_list, 1 + 1))); // the header and the footer
		// Reaches the settings screen from the list's own button rather than from the profile
		// options.
		main.findViewById(R.id.notif_btn_cfg).performClick();
		final Activity cfg = Host.next();
		Host.runUntil(() -> ((CheckBox) cfg.findViewById(BOXES[17])).isChecked());
		// Even indexes, the push boxes, stay clickable; odd ones, the email boxes, do not.
		for (int i = 0; i < BOXES.length; i++) assertEquals(i % 2 == 0, cfg.findViewById(BOXES[i]).isClickable());
	}

	@Test
	public void inboxPagesTheQueriesSentToMeAndOpensThem() throws Exception {
		ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		bob = server.addUser("Bob Ruiz", "bob@example.com", "secret1");
		// Each loop step creates a query by Bob and sends it to Ana, so the inbox holds twelve,
		// newest "Question 11?" first.
		for (int i = 0; i < 12; i++) server.send(bob, ana, server.addQuery(bob, "Question " + i + "?", "Yes", "No", "1"));
		signedIn(ana);
		MainActivity main = (MainActivity) startApp();
		main.findViewById(R.id.main_btn_profile_container).performClick();
		assertTrue(Host.runUntil(() -> main.findViewById(R.id.profile_img_inbox_container) != null
				&& main.findViewById(R.id.profile_img_inbox_container).getVisibility() == View.VISIBLE));
		main.findViewById(R.id.profile_img_inbox_container).performClick();
		// The inbox list reaches ten here with no footer counted, unlike the notification list.
		ListView lv = list(main, R.id.main_list, 10);
		assertEquals(10, lv.getCount());
		assertEquals("Queries sent to you", text(main, R.id.contact_window_title));
		assertTrue(Host.texts(lv).startsWith("Bob Ruiz sent you a query\nQuestion 11?\n"));
		scrollToEnd(lv, 12);
		// Selecting the last row again after all twelve arrived must not add rows: no page past
		// the last is loaded.
		lv.setSelection(lv.getCount() - 1); // past the last page: nothing more is asked
		Host.run(1000);
		assertEquals(12, lv.getCount());

		lv.setSelection(0);
		Host.run(300);
		// Row 0 is "Question 11?", the newest one sent.
		lv.getChildAt(0).findViewById(R.id.row_home_container_text).performClick();
		shows(main, "Question 11?\nAnonymous");
		assertTrue(main.getActualFragmentActive() instanceof FragmentVote);

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back keeps the twelve loaded rows. The row icon opens the sender's profile, where the
		// inbox button is hidden because the profile is not Ana's own.
		list(main, R.id.main_list, 12).getChildAt(0).findViewById(R.id.row_icon).performClick();
		shows(main, "Bob Ruiz");
		assertEquals(View.GONE, main.findViewById(R.id.profile_img_inbox_container).getVisibility());
	}

	/** Ana; Bob (followed by Eva), Eva, and twelve players with a query each; the left menu open. */
	private MainActivity openLeftMenu() throws Exception {
		ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		bob = server.addUser("Bob Ruiz", "bob@example.com", "secret1");
		eva = server.addUser("Eva Diaz", "eva@example.com", "secret1");
		server.follow(eva, bob);
		// Each of the twelve players asks one query, so a search for "player" finds twelve users
		// and twelve queries, two pages each.
		for (int i = 0; i < 12; i++) server.addQuery(server.addUser("Player " + i, "p" + i + "@example.com", "secret1"), "Best player " + i + "?", "Yes", "No", "1");
		signedIn(ana);
		MainActivity main = (MainActivity) startApp();
		main.findViewById(R.id.main_btn_l).performClick();
		// Waits for the first ten suggestions; the return value is not used.
		list(main, R.id.list_users, 10);
		return main;
	}

	private static void search(Activity main, String text) throws Exception {
		AutoCompleteTextView box = (AutoCompleteTextView) main.findViewById(R.id.right_search_box);
		box.setText(text);
		// Done triggers the search, and the pause lets the reply fill the lists.
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Host.run(1000);
	}

	/** Follows the first suggestion (Bob) and ignores the second (Eva). */
	private static void followAndIgnore(Activity main) throws Exception {
		ListView users = (ListView) main.findViewById(R.id.list_users);
		assertTrue(Host.texts(users).startsWith("Bob Ruiz\nEva Diaz\nPlayer 0\n"));
		users.getChildAt(0).findViewById(R.id.row_profile_follow).performClick();
		// Eva was at index 1 before the follow. Ignoring her removes her row, so Player 0 moves up
		// under Bob.
		users.getChildAt(1).findViewById(R.id.row_profile_ignore).performClick();
		Host.run(300);
		assertTrue(Host.texts(users).startsWith("Bob Ruiz\nPlayer 0\n"));
		ImageView follow = (ImageView) users.getChildAt(0).findViewById(R.id.row_profile_follow);
		// A followed suggestion keeps its row and swaps its follow icon for invite_tick_blue.
		assertEquals(R.drawable.invite_tick_blue, shadowOf(follow.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void peopleSuggestionsAndSearchPageAndOpenAQuery() throws Exception {
		MainActivity main = openLeftMenu();
		assertEquals("PEOPLE YOU MIGHT KNOW", text(main, R.id.right_menu_title_users));
		followAndIgnore(main);

		search(main, ""); // Done on an empty box searches nothing
		assertEquals("PEOPLE YOU MIGHT KNOW", text(main, R.id.right_menu_title_users));

		search(main, "player");
		// Both lists hold the first page of ten matches, and the title switches from the
		// suggestions title to USERS.
		ListView users = list(main, R.id.list_users, 10), queries = list(main, R.id.list_query, 10);
		assertEquals("USERS", text(main, R.id.right_menu_title_users));
		assertEquals(10, queries.getCount());
		// Scrolling each list loads its last two matches.
		scrollToEnd(users, 12);
		scrollToEnd(queries, 12);

		queries.setSelection(0);
		Host.run(300);
		// After returning to the top, row 0 is the newest match, "Best player 11?".
		queries.getChildAt(0).findViewById(R.id.list_right_query).performClick();
		shows(main, "Best player 11?\nAnonymous");
		assertTrue(main.getActualFragmentActive() instanceof FragmentVote);
	}

	@Test
	public void leftMenuKeepsFollowIgnoreAndSearchHistory() throws Exception {
		final MainActivity main = openLeftMenu();
		followAndIgnore(main);
		// Waits until the server no longer suggests Bob or Eva, so the rows shown next can only
		// come from the app's stored copy.
		assertTrue(Host.runUntil(() -> !ask(ana, "/user/suggest_people").toString().matches(".*(Bob Ruiz|Eva Diaz).*")));

		// Reopened within the cache time: the stored suggestions keep the follow and the ignore.
		main.findViewById(R.id.main_btn_l).performClick();
		main.findViewById(R.id.main_btn_l).performClick();
		// Nine rows: the ten stored suggestions minus the ignored Eva.
		ListView users = list(main, R.id.list_users, 9);
		assertTrue(Host.texts(users).startsWith("Bob Ruiz\nPlayer 0\n"));
		assertEquals(R.drawable.invite_tick_blue, shadowOf(((ImageView) users.getChildAt(0).findViewById(R.id.row_profile_follow)).getDrawable()).getCreatedFromResId());

		// Each search text is kept once, and a later start offers them in the dropdown.
		search(main, "diaz");
		search(main, "ruiz");
		search(main, "diaz");
		// Finishing and starting the app again checks that the history survives a new start, kept
		// in first-searched order.
		main.finish();
		AutoCompleteTextView box = (AutoCompleteTextView) startApp().findViewById(R.id.right_search_box);
		assertEquals(2, box.getAdapter().getCount());
		assertEquals("diaz", box.getAdapter().getItem(0));
		assertEquals("ruiz", box.getAdapter().getItem(1));
	}
}
