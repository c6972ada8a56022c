/*
 * Drives the account screens under Robolectric against the server replacement, which each test
 * first seeds with users and queries. Tests tap views and type into fields by id, let the app's
 * queued work run through Host, then assert on screen text, toasts, dialogs, the next activity and
 * what MyApplication stored. A test can begin signed out, starting from Splash, or already signed
 * in through signedIn, which writes the stored credentials and reruns the application's onCreate.
 * startsUpToDate repeats the Splash launch once per required version, so each version check is a
 * fresh start.
 */
package com.sollelio.querydayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared link, sign up, sign in, recover password, Facebook sign-in and invites; and the start's version rule. */
public class AccountTest extends AppTest {

	@Test
	public void sharedLinkOpensTheVoteScreenOnItsQuery() throws Exception {
		String ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		String bob = server.addUser("Bob Ruiz", "bob@example.com", "secret2");
		server.addQuery(bob, "Tea or coffee?", "Tea", "Coffee", "1");
		// Only the middle query's id goes into the link, so a vote screen showing the first query
		// of the list would fail the check.
		int sea = server.addQuery(bob, "Sea or mountain?", "Sea", "Mountain", "1");
		server.addQuery(bob, "Cats or dogs?", "Cats", "Dogs", "1");
		Uri link = Uri.parse("querydayapp://query/" + sea);

		// signed out, the link leads to Register, and signing in there opens it
		Host.launch(Splash.class, new Intent(Intent.ACTION_VIEW, link));
		// With no stored sign-in, Splash hands the link to Register instead of the vote screen.
		Activity reg = Host.next();
		assertEquals(Register.class, reg.getClass());
		tap(reg, R.id.register_start_session);
		type(reg, R.id.register_user, "ana@example.com");
		type(reg, R.id.register_password, "secret1");
		tap(reg, R.id.register_login);
		// The link has to survive the detour: signing in on Register must end on the linked query,
		// not on the first of the list.
		showsTheLinkedQuery(Host.next());

		// Second pass: with credentials already stored, the same link must reach the vote screen
		// without going through Register.
		signedIn(ana);
		Host.launch(Splash.class, new Intent(Intent.ACTION_VIEW, link));
		showsTheLinkedQuery(Host.next());
	}

	/** The vote screen on the linked query "Sea or mountain?", not on the first of the list. */
	private static void showsTheLinkedQuery(Activity main) throws Exception {
		// Gives the vote screen time to fetch and show the query before its text is read.
		Host.run(1500);
		String screen = Host.screen(main);
		assertEquals(MainActivity.class, main.getClass());
		// "Mountain" checks that the linked query's answers are shown too, and the missing "Tea or
		// coffee?" rules out the first query of the list.
		assertTrue(screen, screen.contains("Sea or mountain?") && screen.contains("Mountain") && !screen.contains("Tea or coffee?"));
	}

	@Test
	public void signUpWithEmailMakesTheAccountAndSignsIn() throws Exception {
		// Bob's account exists first, so his e-mail is already taken when Ana tries it.
		server.addUser("Bob Ruiz", "bob@example.com", "secret2");
		Activity reg = startApp();
		tap(reg, R.id.register_new_account);
		type(reg, R.id.register_new_name, "Ana");
		type(reg, R.id.register_new_email, "bob@example.com");
		type(reg, R.id.register_new_password, "secret1");
		tap(reg, R.id.register_step1);
		// The one-word name "Ana" is rejected by the app itself with a toast, before any request
		// is sent.
		assertEquals(reg.getString(R.string.register_toast_name), ShadowToast.getTextOfLatestToast());

		type(reg, R.id.register_new_name, "Ana Lopez");
		tap(reg, R.id.register_step1);
		Host.run(1000);
		// With a full name the duplicate e-mail reaches the server, whose refusal shows as a
		// dialog and keeps step 2 hidden.
		assertTrue(Host.screen(reg).contains("This e-mail is already registered."));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(View.GONE, reg.findViewById(R.id.register_step_2_container).getVisibility());

		type(reg, R.id.register_new_email, "ana@example.com");
		tap(reg, R.id.register_step1);
		Host.run(1000);
		// A free e-mail passes step 1 and opens the second part of the form.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.register_step_2_container).getVisibility());
		tap(reg, R.id.register_select_sex);
		// Item 0 of the sex list is the one shown as "Female" in the check below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		tap(reg, R.id.register_new_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 2 is March and the date reads "5 / 3 / 1990" on
		// screen.
		date.updateDate(1990, 2, 5);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		tap(reg, R.id.register_new_country_name);
		AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
		// The list must hold at least two countries so that item 1, shown as "France", exists.
		assertTrue(countries.getListView().getCount() > 1);
		shadowOf(countries).clickOnItem(1);
		Host.run(300);
		assertTrue(Host.screen(reg).contains("Female\n5 / 3 / 1990\nFrance\n"));
		tap(reg, R.id.register_create_acount);
		// Every other field is filled, so the toast here comes only from the empty city.
		assertEquals(reg.getString(R.string.register_toast_city), ShadowToast.getTextOfLatestToast());

		type(reg, R.id.register_new_city, "Madrid");
		tap(reg, R.id.register_create_acount);
		Activity main = Host.next();
		assertEquals(MainActivity.class, main.getClass());
		assertSignedIn();
		Host.run(1000);
		// The profile has to show the name and city sent at sign-up, proving the account was made
		// with them.
		tap(main, R.id.main_btn_profile_container);
		Host.run(1500);
		String profile = Host.screen(main);
		assertTrue(profile, profile.contains("Ana Lopez") && profile.contains("Madrid"));
	}

	@Test
	public void signInWithEmailTakesTheRefreshGrantWhenNoTokenExists() throws Exception {
		// No token is fetched for Ana here, unlike the next test, so her sign-in runs without one
		// already issued.
		server.addUser("Ana Lopez", "ana@example.com", "secret1");
		Activity reg = startApp();
		tap(reg, R.id.register_start_session);
		tap(reg, R.id.register_login);
		// Both fields are still empty, so the app stops at the user check with a toast.
		assertEquals(reg.getString(R.string.register_toast_user), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.register_user, "ana@example.com");
		type(reg, R.id.register_password, "wrong");
		tap(reg, R.id.register_login);
		Host.run(1000);
		assertTrue(Host.screen(reg).contains("Wrong e-mail or password."));
		// A refused password leaves nothing signed in, only the server's message.
		assertFalse(app.getLogedStatus());

		type(reg, R.id.register_password, "secret1");
		tap(reg, R.id.register_login);
		assertEquals(MainActivity.class, Host.next().getClass());
		assertSignedIn();
	}

	@Test
	public void signInWithEmailReusesTheExistingToken() throws Exception {
		String bob = server.addUser("Bob Ruiz", "bob@example.com", "secret2");
		// The token is taken before signing in; the assertion at the end proves the app gets this
		// same token back rather than a new one.
		String token = server.tokenFor(bob);
		Activity reg = startApp();
		tap(reg, R.id.register_start_session);
		type(reg, R.id.register_user, "bob@example.com");
		type(reg, R.id.register_password, "secret2");
		tap(reg, R.id.register_login);
		assertEquals(MainActivity.class, Host.next().getClass());
		assertEquals(token, assertSignedIn());
	}

	@Test
	public void recoverPasswordSendsTheEmail() throws Exception {
		Activity reg = startApp();
		tap(reg, R.id.register_start_session);
		forgotPassword(reg, "ana@example");
		// "ana@example" has no dot after the at sign and is refused locally; the single entry on
		// the server below shows it was never sent.
		assertEquals(reg.getString(R.string.register_ask_email_msg_wrong), ShadowToast.getTextOfLatestToast());
		forgotPassword(reg, "ana@example.com");
		Host.run(1000);
		assertEquals(Collections.singletonList("ana@example.com"), server.passwordRequests());
		assertEquals("Contraseña enviada Correctamente al correo electrónico", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookSignInAndInvitesEndWhereTheCodeSendsThem() throws Exception {
		Activity reg = startApp();
		tap(reg, R.id.register_facebook_btn);
		Host.run(500);
		assertFalse(reg.isFinishing() || app.getLogedStatus() || app.getLogInFromSocial());
		assertNull(shadowOf(app).getNextStartedActivity());

		String ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		// Bob's query gives the vote screen something to show once the invites are over.
		server.addQuery(server.addUser("Bob Ruiz", "bob@example.com", "secret2"), "Tea or coffee?", "Tea", "Coffee", "1");
		signedIn(ana);
		MainActivity main = (MainActivity) startApp();
		tap(main, R.id.main_btn_l);
		Host.run(500);
		tap(main, R.id.right_facebook_list_btn); // opens a session: the login fails
		Host.run(300);
		assertNull(ShadowToast.getTextOfLatestToast());
		tap(main, R.id.right_facebook_list_btn); // the request dialog: cancelled
		Host.run(300);
		assertEquals("Request cancelled", ShadowToast.getTextOfLatestToast());

		// what a Facebook sign-up leaves for MainActivity: the invite list, then back to voting
		app.setLogInFromSocial(true);
		// These flags make up the state a Facebook sign-up leaves, so MainActivity can be checked
		// without a real Facebook login.
		app.setAfterLogIn(true, true);
		Instrumentation host = new Instrumentation();
		// Pausing and resuming runs MainActivity's resume handling with the flags set, which opens
		// the contacts list.
		host.callActivityOnPause(main);
		host.callActivityOnResume(main);
		Activity contacts = Host.next();
		assertEquals(ContactsList.class, contacts.getClass());
		tap(contacts, R.id.contact_publicate);
		Host.run(300);
		// Publishing closes the list and marks the invite as done for MainActivity to pick up.
		assertTrue(contacts.isFinishing() && app.getAfterInvite());
		// The next resume consumes the invite flag and goes back to voting.
		host.callActivityOnResume(main);
		Host.run(1500);
		assertFalse(app.getAfterInvite());
		assertTrue(Host.screen(main).contains("Tea or coffee?"));
	}

	/** Splash against required versions around the app's 1.5.3: numeric parts, shorter and longer versions. */
	@Test
	public void startComparesVersionsPartByPartAsNumbers() throws Exception {
		for (String v : Arrays.asList("1.5.3", "1.5", "1.4.12", "0.9.9.9"))
			assertTrue(v, startsUpToDate(v));
		for (String v : Arrays.asList("1.5.10", "1.5.3.1", "1.6", "2"))
			assertFalse(v, startsUpToDate(v));
	}

	// ---------------------------------------------------------------- helpers

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Asserts the stored sign-in is the server's current token for that account; returns the token. */
	private String assertSignedIn() {
		// The stored id and token are read back from the same preferences signedIn writes, then
		// compared with the in-memory state and with the server.
		String id = app.readPreferences(app, MyApplication.P_USED_ID, MyApplication.USER_DETAILS);
		String token = app.readPreferences(app, MyApplication.P_TOKEN, MyApplication.USER_DETAILS);
		assertTrue(app.getLogedStatus());
		assertEquals(id, app.getMyId());
		assertEquals(token, app.getAccessToken());
		assertEquals(server.tokenFor(id), token);
		return token;
	}

	private static void forgotPassword(Activity reg, String email) throws Exception {
		tap(reg, R.id.register_get_pw);
		// The ask dialog's view is the e-mail field itself, hence the cast.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(email);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(100);
	}

	private boolean startsUpToDate(String required) throws Exception {
		// Set before Splash starts, so the version check's reply carries this required version.
		server.setRequiredVersion(required);
		Host.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		final Intent[] next = new Intent[1];
		// Splash either starts Register or shows the update dialog; the loop polls for whichever
		// comes first.
		Host.runUntil(() -> {
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			next[0] = shadowOf(app).getNextStartedActivity();
			// && binds tighter than ||, so this stops when an activity was started or a dialog
			// exists and is showing.
			return next[0] != null || update != null && update.isShowing();
		});
		// The update dialog is dismissed so the next call, which also reads the latest dialog,
		// stops only on a newly shown one.
		if (next[0] == null) ShadowAlertDialog.getLatestAlertDialog().dismiss();
		else assertEquals(Register.class.getName(), next[0].getComponent().getClassName());
		return next[0] != null;
	}
}
