package com.sollelio.querydayapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.sollelio.querydayapp.helpers.MyDbHelper;

import server.ReplacementServer;

/**
 * Base of the job tests: the app under Robolectric against a fresh server replacement.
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

	/** Stores a signed-in user as Register does, then starts the app's process state again. */
	protected void signedIn(String userId) {
		Context c = app;
		app.writePreferences(c, MyApplication.P_USED_ID, userId, MyApplication.USER_DETAILS);
		app.writePreferences(c, MyApplication.P_TOKEN, server.tokenFor(userId), MyApplication.USER_DETAILS);
		app.onCreate();
	}
}
