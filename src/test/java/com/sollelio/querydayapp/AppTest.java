package com.sollelio.querydayapp;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.sollelio.querydayapp.helpers.MyDbHelper;

import server.ReplacementServer;

/**
 * Base of the app tests: the app under Robolectric against a fresh server replacement.
 */
@RunWith(AppRunner.class)
public abstract class AppTest {

	protected ReplacementServer server;
	protected MyApplication app;

	@Before
	public void freshServer() {
		server = ReplacementServer.get();
		server.reset();
		// MyDbHelper keeps the first test's database path in a static field: each test gets its own cache again
		MyDbHelper.DB_NAME = "mcache_db.db";
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the app from its launcher activity and returns the first screen after Splash. */
	protected Activity startApp() throws Exception {
		Host.launch(Splash.class, new Intent(Intent.ACTION_MAIN));
		Activity first = Host.next();
		Host.run(500);
		return first;
	}

	/**
	 * Calls the server's REST path as user, without the app: a POST with input as the "input" field,
	 * or a GET when input is null. The reply's text (the error body for codes of 400 and more).
	 */
	protected String call(String user, String path, String input) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api" + path).openConnection();
		c.setRequestProperty("Authorization", "Bearer " + server.tokenFor(user));
		if (input != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(("input=" + URLEncoder.encode(input, "UTF-8")).getBytes("UTF-8"));
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return text.hasNext() ? text.next() : "";
	}

	/** Stores a signed-in user as Register does, then starts the app's process state again. */
	protected void signedIn(String userId) {
		app.writePreferences(app, MyApplication.P_USED_ID, userId, MyApplication.USER_DETAILS);
		app.writePreferences(app, MyApplication.P_TOKEN, server.tokenFor(userId), MyApplication.USER_DETAILS);
		app.onCreate();
	}
}
