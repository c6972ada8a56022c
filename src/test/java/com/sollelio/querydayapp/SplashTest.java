/*
 * Checks where the launcher activity Splash leads: to Register when no one is signed in, to
 * MainActivity when a signed-in session is stored, and to update prompts when the server asks for
 * a newer version. Each test launches Splash through Host, then reads the next started activity,
 * the latest dialog or the last started intent. The server and signedIn come from AppTest.
 */
package com.sollelio.querydayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SplashTest extends AppTest {

	/**
	 * Launches Splash with a plain MAIN intent and returns the activity Host reports as started
	 * next, so callers only check its class.
	 */
	private Activity start() throws Exception {
		Host.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		return Host.next();
	}

	@Test
	public void signedOutStartOpensRegister() throws Exception {
		assertEquals(Register.class, start().getClass());
	}

	@Test
	public void signedInStartOpensMainRestoredFromPreferences() throws Exception {
		signedIn(server.addUser("Ana Lopez", "ana@example.com", "secret1"));
		Activity main = start();
		assertEquals(MainActivity.class, main.getClass());
		assertTrue(app.getLogedStatus());
	}

	@Test
	public void tooOldVersionOffersTheUpdate() throws Exception {
		// The test expects the app's version to be below 1.10.0, so Splash shows the update alert,
		// and its positive button opens a VIEW intent naming the app's package.
		server.setRequiredVersion("1.10.0");
		Host.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		// Runs the looper for 2000 ms so the version check finishes and the alert exists before it
		// is read.
		Host.run(2000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent store = Host.startedIntent();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("com.sollelio.querydayapp"));

		server.setRedirectUrl(null); // none sent: the not-allowed popup opens the app's own store page
		Host.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		// The not-allowed popup appears only after the launch work runs, so this polls until its
		// close view exists.
		Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.popup_close) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_close).performClick();
		// With no redirect URL the close button builds the market link from the package id.
		assertEquals("market://details?id=com.sollelio.querydayapp", Host.startedIntent().getDataString());
	}
}
