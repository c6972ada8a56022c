// Stand-in for the Facebook SDK 3.x Session: no one is ever signed in. There is no active session
// until one is set; every attempt to open a session ends as a cancelled login (state
// CLOSED_LOGIN_FAILED, callback with FacebookOperationCanceledException on the main thread), and
// publish permissions are never granted.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, String... permissions) {
		}
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** No token is ever cached, so there is nothing to restore. */
	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.failLogin(callback);
		return session;
	}

	public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(context);
		setActiveSession(session);
		session.failLogin(callback);
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		failLogin(openRequest.callback);
	}

	/** Only an open session may ask for more permissions, and no session is ever open. */
	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void close() {
		if (!isClosed())
			state = SessionState.CLOSED;
	}

	public void closeAndClearTokenInformation() {
		close();
	}

	private void failLogin(final StatusCallback callback) {
		state = SessionState.CLOSED_LOGIN_FAILED;
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.call(Session.this, state, new FacebookOperationCanceledException("not signed in"));
			}
		});
	}
}
