package com.sollelio.querydayapp;

import android.content.Context;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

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
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Stores a signed-in user as Register does, then starts the app's process state again. */
	protected void signedIn(String userId) {
		Context c = app;
		app.writePreferences(c, MyApplication.P_USED_ID, userId, MyApplication.USER_DETAILS);
		app.writePreferences(c, MyApplication.P_TOKEN, server.tokenFor(userId), MyApplication.USER_DETAILS);
		app.onCreate();
	}
}
