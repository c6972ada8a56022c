/*
 * Each test seeds the test server through user, follow, addQuery, vote and favorite. Then start
 * signs in, launches MainActivity into the main field and taps a bottom tab until some text shows.
 * Most helpers read that field, so start, editProfile or a direct startApp must run first. The
 * waiting helpers poll: until waits for screen text and then pauses so the requests it started
 * come back, on waits for the active fragment, rows counts adapter rows without headers or
 * footers, and row scrolls until a row with a given text is visible. Server state is read back as
 * raw JSON through profile, while editProfile and resume pause, stop and restart MainActivity
 * around child screens in lifecycle order.
 */
package com.sollelio.querydayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Home feed, ranking, profile, edit profile / sign out / deactivate, achievements. */
public class SocialTest extends AppTest {

	/**
	 * Set by start, or directly in the ranking test; the helpers that read it must not run before
	 * it is set.
	 */
	private MainActivity main;

	@Test
	public void homeFeedShowsTheFollowedPagesOnScrollAndOpensVoteAndProfile() throws Exception {
		String ana = user("Ana Lopez"), bob = user("Bob Marsh"), carla = user("Carla Ruiz"), dan = user("Dan Gil");
		server.follow(ana, bob);
		server.follow(ana, carla);
		// Dan is not followed, so his query must stay out of Ana's feed.
		server.addQuery(dan, "Not followed?", "Yes", "No", "1");
		// Ten queries from Bob and one from Carla make eleven, so the first page shows ten and
		// scrolling adds the eleventh.
		for (int i = 1; i <= 10; i++) server.addQuery(bob, "Question " + i + "?", "Yes", "No", "1");
		server.addQuery(carla, "Tea or coffee?", "Tea", "Coffee", "1");
		start(ana, R.id.main_btn_home_container, "Bob Marsh asked");
		assertFalse(Host.screen(main).contains("Not followed?"));
		ListView lv = feed();
		assertEquals(10, rows(lv));
		scrollToEnd(lv);
		assertTrue(Host.runUntil(() -> rows(feed()) == 11));

		// a filter nobody matches shows the "nothing to show" line
		tap(R.id.filtro_votos, "Nothing to show yet.");
		// The "nothing to show" line is not counted by rows, so the wrapped adapter holds zero
		// items.
		assertEquals(0, rows(feed()));
		tap(R.id.filtro_todos, "Question 10?");

		// The row opens the vote screen, and Back must return to the home list with its rows still
		// usable.
		row(feed(), "Question 10?").findViewById(R.id.row_home_container_text).performClick();
		on(FragmentVote.class);
		until("Yes\n");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		on(ListFragmentHome.class);
		// The row icon opens the profile of the query's author.
		row(feed(), "Tea or coffee?").findViewById(R.id.row_icon).performClick();
		on(FragmentProfile.class);
		until("Carla Ruiz");
	}

	@Test
	public void feedFiltersKeepTheirKindAndPullToRefreshFetchesTheShownFilterAgain() throws Exception {
		String ana = user("Ana Lopez"), bob = user("Bob Marsh"), carla = user("Carla Ruiz");
		server.follow(ana, bob);
		server.follow(ana, carla);
		// Carla both votes on and favourites Bob's query, so the feed holds an ask, a vote and a
		// favourite for the filters to separate.
		int q = server.addQuery(bob, "Beach or mountain?", "Beach", "Mountain", "1");
		server.vote(carla, q, "B");
		server.favorite(carla, q);
		start(ana, R.id.main_btn_home_container, "Carla Ruiz marked as favourite");
		// Each filter shows only its own kind: one ask row, then one vote row.
		tap(R.id.filtro_query, "Bob Marsh asked");
		assertEquals(1, rows(feed()));
		tap(R.id.filtro_votos, "Carla Ruiz voted\nMountain");
		assertEquals(1, rows(feed()));

		tap(R.id.filtro_query, "Bob Marsh asked");
		server.addQuery(bob, "Fresh one?", "Yes", "No", "1");
		// The pull runs while the query filter is shown, so the refresh must fetch that filter
		// again and not all items.
		pull(main.findViewById(R.id.main_list));
		until("Fresh one?");
		assertEquals(2, rows(feed()));
		// no votes, no stars: its row showed the rated one before the pull
		assertEquals(View.GONE, row(feed(), "Fresh one?").findViewById(R.id.row_home_stars).getVisibility());
	}

	@Test
	public void aFeedPageAskedBeforeTheFilterOrTheScreenChangesIsDropped() throws Exception {
		String ana = user("Ana Lopez"), bob = user("Bob Marsh"), carla = user("Carla Ruiz");
		server.follow(ana, bob);
		server.follow(ana, carla);
		// Eleven plain questions plus the beach one make twelve asks, so the all filter has a
		// second page, and Carla's single vote gives the votes filter one row.
		for (int i = 1; i <= 11; i++) server.addQuery(bob, "Question " + i + "?", "Yes", "No", "1");
		server.vote(carla, server.addQuery(bob, "Beach or mountain?", "Beach", "Mountain", "1"), "A");
		start(ana, R.id.main_btn_home_container, "Carla Ruiz voted");
		filter(R.id.filtro_votos, 1);
		filter(R.id.filtro_todos, 10); // from here on both first pages come from the cache
		Host.fling(feed()); // asks for page 2 of all
		main.findViewById(R.id.filtro_votos).performClick();
		// The pause lets the late page 2 of all arrive; the votes filter must still show its
		// single row.
		Host.run(1000);
		assertEquals(1, rows(feed()));

		filter(R.id.filtro_todos, 10);
		Host.fling(feed());
		// Nothing is asserted after the wait, so this step only checks that page 2 arriving with
		// home gone raises no error.
		main.findViewById(R.id.main_btn_rank_container).performClick(); // home is gone before page 2 ends
		on(FragmentRank.class);
		Host.run(1000);
	}

	@Test
	public void rankingShowsTheOwnCountryFirstAndAnotherChosenInTheDialog() throws Exception {
		String ana = user("Ana Lopez"), bob = user("Bob Marsh"), carla = user("Carla Ruiz");
		// Ana and Bob share country "1" and Carla has "2", so Ana's ranking holds Bob's two
		// queries and not Carla's.
		server.edit(ana, "country", "1");
		server.edit(bob, "country", "1");
		server.edit(carla, "country", "2");
		server.addQuery(bob, "Beach or mountain?", "Beach", "Mountain", "1");
		int cats = server.addQuery(bob, "Cats or dogs?", "Cats", "Dogs", "1");
		server.addQuery(carla, "Tea or coffee?", "Tea", "Coffee", "1");
		// Carla's vote puts "Cats or dogs?" above the unvoted beach query.
		server.vote(carla, cats, "A");
		signedIn(ana);
		main = (MainActivity) startApp();
		// as when MainActivity's /countries/ has not answered yet: the ranking asks for them and keeps them
		app.setCountryArray(null);
		// "Top 2" counts Bob's two queries.
		tap(R.id.main_btn_rank_container, "Top 2");
		assertNotNull(app.getCountryArray());
		String shown = Host.screen(main);
		assertTrue(shown.contains("Spain") && !shown.contains("Tea or coffee?"));
		assertTrue(shown.indexOf("Cats or dogs?") < shown.indexOf("Beach or mountain?"));

		// a country where nobody asked gives an empty ranking
		country(5, "Top 0");
		assertFalse(Host.screen(main).contains("Cats or dogs?"));
		country(2, "Top 1");
		ListView lv = (ListView) main.getActualFragmentActive().getView().findViewById(android.R.id.list);
		// The question part of the row opens the vote screen on that query.
		row(lv, "Tea or coffee?").findViewById(R.id.row_rank_llout_question).performClick();
		on(FragmentVote.class);
		until("Coffee\n");
	}

	@Test
	public void rankingOfAUserWithoutCountryIsTheWorlds() throws Exception {
		String ana = user("Ana Lopez");
		server.addQuery(user("Bob Marsh"), "Beach or mountain?", "Beach", "Mountain", "1");
		// Ana has no country set, so her ranking takes queries from every user; here that is Bob's
		// one.
		start(ana, R.id.main_btn_rank_container, "Top 1");
		assertTrue(Host.screen(main).contains("Beach or mountain?"));
	}

	@Test
	public void profileShowsHeaderAndTabsDeletesOwnQueryAndHidesVotesOfTheUnfollowed() throws Exception {
		String ana = user("Ana Lopez"), bob = user("Bob Marsh");
		server.edit(ana, "city", "Madrid", "birthday", "5 / 3 / 1990", "about", "I ask things");
		int sun = server.addQuery(ana, "Sun or rain?", "Sun", "Rain", "1");
		server.addQuery(ana, "Red or blue?", "Red", "Blue", "1");
		int cats = server.addQuery(bob, "Cats or dogs?", "Cats", "Dogs", "1");
		// Bob votes on Sun and follows Ana, and Ana favourites one query of each, so her header
		// shows two queries and one follower and her favourites tab two rows.
		server.vote(bob, sun, "A");
		server.follow(bob, ana);
		server.favorite(ana, cats);
		server.favorite(ana, sun);
		start(ana, R.id.main_btn_profile_container, "Madrid 36");
		String header = Host.screen(main);
		assertTrue(header.contains("Ana Lopez\nMadrid 36 \nI ask things") && header.contains("2\nQueries") && header.contains("1\nFollowers"));
		tab(R.id.profile_btn_favorite, 2);
		row(profileList(), "Cats or dogs?");
		// Returns the list to the top before switching tabs, so the next row search starts from
		// row 0.
		profileList().setSelection(0);
		tab(R.id.profile_btn_queries, 2);
		// Deleting asks for confirmation. The positive button sends it and the tab drops to one
		// row.
		row(profileList(), "Red or blue?").findViewById(R.id.row_home_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> rows(profileList()) == 1));
		row(profileList(), "Sun or rain?");

		profileList().setSelection(0);
		tab(R.id.profile_btn_follower, 1);
		// Bob's profile shows a Follow button because Ana does not follow him.
		row(profileList(), "Bob Marsh").findViewById(R.id.row_profile_name).performClick();
		until("Follow\n");
		// the votes of someone not followed stay hidden under the follow overlay
		assertEquals(View.VISIBLE, main.findViewById(R.id.profile_no_follow_overlist).getVisibility());
		assertEquals(0, rows(profileList()));
	}

	@Test
	public void profileTabsLoadTheNextPageOnScroll() throws Exception {
		String ana = user("Ana Lopez");
		for (int i = 1; i <= 12; i++) server.addQuery(ana, "Question " + i + "?", "Yes", "No", "1");
		// Twelve queries and eleven followers, so each tab shows a first page of ten and loads the
		// rest on scroll.
		for (int i = 1; i <= 11; i++) server.follow(user("Fan " + i + " X"), ana);
		start(ana, R.id.main_btn_profile_container, "12\nQueries");
		tab(R.id.profile_btn_queries, 10);
		scrollToEnd(profileList());
		assertTrue(Host.runUntil(() -> rows(profileList()) == 12));
		profileList().setSelection(0);
		tab(R.id.profile_btn_follower, 10);
		scrollToEnd(profileList());
		assertTrue(Host.runUntil(() -> rows(profileList()) == 11));
	}

	@Test
	public void aProfileRowOpensTheVoteScreenOnTheWholeTab() throws Exception {
		String ana = user("Ana Lopez");
		for (int i = 1; i <= 11; i++) server.addQuery(ana, "Question " + i + "?", "Yes", "No", "1");
		start(ana, R.id.main_btn_profile_container, "11\nQueries");
		tab(R.id.profile_btn_queries, 10);
		// The first page holds Question 11 down to Question 2.
		row(profileList(), "Question 3?").findViewById(R.id.row_home_container_text).performClick();
		on(FragmentVote.class);
		until("Question 3?");
		tap(R.id.vote_arrow_right, "Question 2?");
		// Question 1 was never in the profile's page, so the vote screen must fetch beyond it.
		tap(R.id.vote_arrow_right, "Question 1?"); // past the page the profile had shown
	}

	@Test
	public void followAndUnfollowFromTheHeaderTheOverlayAndTheRows() throws Exception {
		String ana = user("Ana Lopez"), bob = user("Bob Marsh"), carla = user("Carla Ruiz");
		// Bob votes on Carla's query and both follow Ana, while Ana follows nobody yet.
		int q = server.addQuery(carla, "Cats or dogs?", "Cats", "Dogs", "1");
		server.vote(bob, q, "B");
		server.follow(bob, ana);
		server.follow(carla, ana);
		start(ana, R.id.main_btn_profile_container, "Ana Lopez");
		tab(R.id.profile_btn_follower, 2);
		// The follow button in Carla's follower row follows her, raising Ana's following count to
		// 1 on the server.
		row(profileList(), "Carla Ruiz").findViewById(R.id.row_profile_follow).performClick();
		assertTrue(Host.runUntil(() -> profile(ana).contains("\"following_count\":1")));

		row(profileList(), "Bob Marsh").findViewById(R.id.row_profile_img).performClick();
		until("Follow\n");
		// The follow control on Bob's profile follows him. Once followed, his vote row "Dogs"
		// shows and the overlay hides.
		tab(R.id.profile_img_followhim_list, 1);
		row(profileList(), "Dogs");
		assertEquals(View.GONE, main.findViewById(R.id.profile_no_follow_overlist).getVisibility());
		assertEquals("Following", followButton());
		assertTrue(profile(ana).contains("\"following_count\":2"));

		// The header button now unfollows: its text returns to Follow, the overlay comes back and
		// the count drops to 1.
		main.findViewById(R.id.profile_img_followhim).performClick();
		assertTrue(Host.runUntil(() -> followButton().equals("Follow")));
		assertEquals(View.VISIBLE, main.findViewById(R.id.profile_no_follow_overlist).getVisibility());
		assertTrue(profile(ana).contains("\"following_count\":1"));
	}

	@Test
	public void profileImagesChangeAndTheOptionsOpenTheirScreens() throws Exception {
		String ana = user("Ana Lopez");
		start(ana, R.id.main_btn_profile_container, "Ana Lopez");
		// Item 1 of the photo dialog opens a second list, whose item 0 starts the camera.
		main.findViewById(R.id.profile_img_photo).performClick();
		pick(1);
		pick(0);
		Intent camera = Host.startedIntent();
		// The camera result carries no data, because the app reads the image from its own file
		// uri, so the test writes a JPEG there before delivering RESULT_OK.
		jpeg(new File(app.getImgUri().getPath()));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(Host.runUntil(() -> profile(ana).contains("\"avatar\":\"/media/")));

		main.findViewById(R.id.profile_bg).performClick();
		pick(1);
		pick(2);
		// Item 2 of the background list starts APICGoogleSearch, whose result hands back URI and
		// URI_XL extras for a picked file.
		Intent google = Host.startedIntent();
		assertEquals(APICGoogleSearch.class.getName(), google.getComponent().getClassName());
		File picked = new File(app.getCacheDir(), "picked.jpg");
		jpeg(picked);
		shadowOf(main).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("URI", Uri.fromFile(picked)).putExtra("URI_XL", Uri.fromFile(picked)));
		assertTrue(Host.runUntil(() -> profile(ana).contains("\"bg_image\":\"/media/")));

		// For options items 1 and 2 the started intent carries the real one in EXTRA_INTENT, and
		// its action is compared. Item 3 starts NotificationsConfig directly, so its component
		// class is compared instead.
		String[] opened = { Intent.ACTION_SENDTO, Intent.ACTION_VIEW, NotificationsConfig.class.getName() };
		for (int i = 1; i <= 3; i++) {
			main.findViewById(R.id.profile_img_cfg).performClick();
			pick(i);
			Intent started = Host.startedIntent();
			Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(opened[i - 1], inner != null ? inner.getAction() : started.getComponent().getClassName());
		}
	}

	@Test
	public void editProfileSavesTheFieldsAndTheProfileShowsThem() throws Exception {
		String ana = user("Ana Lopez");
		Activity edit = editProfile(ana);
		// a name without a surname is refused before anything is sent
		((EditText) edit.findViewById(R.id.edit_profile_name)).setText("Ana");
		// The one-word name is refused with a toast, and the screen stays open.
		edit.findViewById(R.id.edit_profile_btn_aceptar).performClick();
		assertEquals(edit.getString(R.string.loc_enter_firstname_and_lastname), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		((EditText) edit.findViewById(R.id.edit_profile_name)).setText("Ana Maria Lopez");
		((EditText) edit.findViewById(R.id.edit_profile_city)).setText("Sevilla");
		edit.findViewById(R.id.edit_profile_male).performClick();
		// Item 1 of the country list is what the screen then shows as France.
		edit.findViewById(R.id.edit_profile_country_llout).performClick();
		pick(1);
		edit.findViewById(R.id.edit_profile_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 2 is March and the profile stores "5 / 3 /
		// 1990".
		date.updateDate(1990, 2, 5);
		date.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.run(200);
		assertTrue(Host.screen(edit).contains("France"));
		// The photo follows the same path as on the profile: camera item, a JPEG at the app's
		// image uri, then the result.
		edit.findViewById(R.id.edit_profile_btn_photo).performClick();
		pick(0);
		Intent camera = Host.startedIntent();
		jpeg(new File(app.getImgUri().getPath()));
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		edit.findViewById(R.id.edit_profile_btn_aceptar).performClick();
		// The screen finishes after the save, and every field is then read back from the server.
		assertTrue(Host.runUntil(() -> edit.isFinishing()));
		String saved = profile(ana);
		for (String field : new String[] { "\"fullname\":\"Ana Maria Lopez\"", "\"city\":\"Sevilla\"", "\"country\":\"2\"", "\"sex\":\"M\"", "\"birthday\":\"5 / 3 / 1990\"", "\"avatar\":\"/media/" })
			assertTrue(field, saved.contains(field));
		// Resuming MainActivity makes the profile show the new city and name.
		resume();
		until("Sevilla 36");
		assertTrue(Host.screen(main).contains("Ana Maria Lopez"));
	}

	@Test
	public void signOutAndDeactivateGoBackToRegister() throws Exception {
		String ana = user("Ana Lopez");
		Activity edit = editProfile(ana);
		edit.findViewById(R.id.edit_profile_close_session).performClick();
		// The popup's confirm button signs out: the session flag is cleared and the stored token
		// becomes empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_close).performClick();
		assertTrue(edit.isFinishing());
		assertFalse(app.getLogedStatus());
		assertEquals("", app.readPreferences(app, MyApplication.P_TOKEN, MyApplication.USER_DETAILS));
		// On resume, a signed-out MainActivity starts Register and finishes itself.
		resume();
		assertEquals(Register.class.getName(), Host.startedIntent().getComponent().getClassName());
		assertTrue(main.isFinishing());

		String bob = user("Bob Marsh");
		edit = editProfile(bob);
		edit.findViewById(R.id.edit_profile_desactivar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_close).performClick();
		// edit is reassigned above, so the lambda needs this effectively final copy.
		Activity leaving = edit;
		assertTrue(Host.runUntil(() -> leaving.isFinishing()));
		try {
			// tokenFor throws once the account is gone, so reaching fail means the account was
			// still there.
			server.tokenFor(bob);
			fail("the account is still there");
		} catch (RuntimeException gone) {
		}
		resume();
		assertEquals(Register.class.getName(), Host.startedIntent().getComponent().getClassName());
	}

	@Test
	public void achievementsShowPerformanceRankingAndAwardsWithShare() throws Exception {
		String ana = user("Ana Lopez"), bob = user("Bob Marsh"), carla = user("Carla Ruiz");
		// Bob and Carla follow Ana and Ana follows Bob. On five of Bob's queries Ana votes A and
		// Carla votes B.
		server.follow(bob, ana);
		server.follow(carla, ana);
		server.follow(ana, bob);
		for (int i = 0; i < 5; i++) {
			int q = server.addQuery(bob, "Sport " + i + "?", "Yes", "No", "1");
			server.vote(ana, q, "A");
			server.vote(carla, q, "B");
		}
		start(ana, R.id.main_btn_profile_container, "Ana Lopez");
		tap(R.id.profile_img_awards, "Beginner");
		ProgressBar overall = (ProgressBar) main.findViewById(R.id.objectives_performance_main_progressbar);
		assertEquals(15, overall.getProgress());
		assertEquals(300, overall.getMax());

		// The ranking lists Bob, then Ana, then Carla.
		tap(R.id.objectives_chooser_ranking, "Carla Ruiz");
		String ranking = Host.screen(main);
		assertTrue(ranking.indexOf("Bob Marsh") < ranking.indexOf("Ana Lopez") && ranking.indexOf("Ana Lopez") < ranking.indexOf("Carla Ruiz"));
		// Item 1 of the ranking dropdown narrows the list, so Carla drops out while Bob stays.
		main.findViewById(R.id.objectives_ranking_dropdown_chooser).performClick();
		pick(1);
		assertTrue(Host.runUntil(() -> !Host.screen(main).contains("Carla Ruiz")));
		assertTrue(Host.screen(main).contains("Bob Marsh"));

		main.findViewById(R.id.objectives_chooser_awards).performClick();
		GridView grid = (GridView) main.findViewById(R.id.objectives_awards_main_grid);
		// Waits until the grid has laid out its eight award cells.
		assertTrue(Host.runUntil(() -> grid.getChildCount() == 8));
		// an award not won yet opens nothing
		grid.getChildAt(1).findViewById(R.id.objectives_awards_icon).performClick();
		// Nothing was started for the unwon award at position 1.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Cell 0 is the award Ana won with her five votes, and it opens the award screen.
		grid.getChildAt(0).findViewById(R.id.objectives_awards_icon).performClick();
		Activity awards = Host.next();
		assertTrue(Host.screen(awards).contains("5 votes in Sports\nSports fan x1"));

		// Installing a package named com.whatsapp gives the share button a target app.
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(app.getPackageManager()).installPackage(whatsapp);
		awards.findViewById(R.id.new_award_share_whatsapp).performClick();
		Intent share = Host.startedIntent();
		assertEquals("com.whatsapp", share.getPackage());
		assertEquals("Ana Lopez won the award Sports fan with 5 votes.", share.getStringExtra(Intent.EXTRA_TEXT));
		// The tick appears next to the WhatsApp share button after sharing.
		assertEquals(View.VISIBLE, awards.findViewById(R.id.new_award_share_whatsapp_tick).getVisibility());
		awards.findViewById(R.id.new_award_close).performClick();
		assertTrue(awards.isFinishing());
		// Closing the achievements returns to the profile.
		main.findViewById(R.id.objectives_close_ll).performClick();
		on(FragmentProfile.class);
	}

	private String user(String name) {
		return server.addUser(name, name.replace(" ", ".").toLowerCase() + "@example.com", "secret1");
	}

	/** Signs in, starts the app and taps a tab until text shows. */
	private void start(String userId, int tab, String text) throws Exception {
		signedIn(userId);
		main = (MainActivity) startApp();
		tap(tab, text);
	}

	private void tap(int id, String text) throws Exception {
		main.findViewById(id).performClick();
		until(text);
	}

	/** Taps a feed filter and waits for its rows, laid out. */
	private void filter(int id, int rows) throws Exception {
		main.findViewById(id).performClick();
		assertTrue(Host.runUntil(() -> rows(feed()) == rows));
		// Lets the rows get laid out, so getChildAt finds them once the count is reached.
		Host.run(300);
	}

	/** Taps a profile tab and waits for its rows. */
	private void tab(int id, int rows) throws Exception {
		main.findViewById(id).performClick();
		assertTrue(Host.runUntil(() -> rows(profileList()) == rows));
		Host.run(500);
	}

	private String followButton() {
		return ((TextView) main.findViewById(R.id.profile_img_followhim)).getText().toString();
	}

	/** Waits for text, then lets the requests its arrival started come back, as a user waits for the screen to settle. */
	private void until(String text) throws Exception {
		assertTrue(text, Host.runUntil(() -> Host.screen(main).contains(text)));
		Host.run(500);
	}

	private void on(Class<?> fragment) throws Exception {
		// Fails with the fragment's simple name if it never becomes active.
		assertTrue(fragment.getSimpleName(), Host.runUntil(() -> fragment.isInstance(main.getActualFragmentActive())));
	}

	/** Taps item i of the list dialog on top. */
	private static void pick(int i) throws Exception {
		// Acts on the most recent AlertDialog, so a second pick works on a list that the first one
		// opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(i);
		Host.run(200);
	}

	private void country(int item, String top) throws Exception {
		main.findViewById(R.id.rank_country_linear).performClick();
		pick(item);
		// The trailing space keeps "Top 1" from matching "Top 10" or "Top 12".
		until(top + " ");
	}

	private ListView feed() {
		// The pull-to-refresh view wraps the real ListView, which holds the header, footer and
		// rows.
		return ((PullToRefreshListView) main.findViewById(R.id.main_list)).getRefreshableView();
	}

	private ListView profileList() {
		return (ListView) main.findViewById(R.id.profile_list);
	}

	/** The rows of a list, without its header and footer views. */
	private static int rows(ListView lv) {
		// Casts to HeaderViewListAdapter, so the list must have a header or footer; a list without
		// an adapter counts as empty.
		return lv.getAdapter() == null ? 0 : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The row showing text, scrolling the list to it as a finger would. */
	private static View row(ListView lv, String text) throws Exception {
		// Makes up to getCount attempts. The visible children are checked first; if none matches,
		// the list selects the next position and waits before checking again.
		for (int i = 0; i < lv.getCount(); i++) {
			for (int c = 0; c < lv.getChildCount(); c++)
				if (Host.texts(lv.getChildAt(c)).contains(text)) return lv.getChildAt(c);
			lv.setSelection(i);
			Host.run(50);
		}
		throw new AssertionError("no row with " + text);
	}

	/** Fingers flicking the list up until its last row shows. */
	private static void scrollToEnd(ListView lv) throws Exception {
		// At most 30 half-height scrolls, stopping once the last row is visible. It asserts
		// nothing, so callers wait for the row count themselves.
		for (int i = 0; i < 30 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) {
			lv.scrollListBy(lv.getHeight() / 2);
			Host.run(50);
		}
	}

	/** A finger pulling the list down from its top. */
	private static void pull(View v) {
		// All events share the down time t with rising event times, so the list sees one drag:
		// down at y 10, moves every 20 px to 600, then up at t + 700.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 20; y <= 600; y += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
	}

	private static void jpeg(File f) throws Exception {
		// Creates any missing parent folders, then writes a 40 × 30 bitmap as a JPEG at quality
		// 90.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Own profile → options → edit profile; MainActivity is stopped behind it as Android would. */
	private Activity editProfile(String userId) throws Exception {
		start(userId, R.id.main_btn_profile_container, "Queries");
		main.findViewById(R.id.profile_img_cfg).performClick();
		// Item 0 of the options dialog opens edit profile, and Host.next returns the started
		// activity.
		pick(0);
		Activity edit = Host.next();
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		// Pausing and stopping main here lets resume later run restart, start and resume in that
		// order.
		in.callActivityOnPause(main);
		in.callActivityOnStop(main);
		return edit;
	}

	private void resume() {
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		in.callActivityOnRestart(main);
		in.callActivityOnStart(main);
		in.callActivityOnResume(main);
	}

	/** The user's profile as the server now holds it. */
	private String profile(String userId) throws Exception {
		return call(userId, "/user/" + userId + "/", null);
	}
}
