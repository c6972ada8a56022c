// Stand-in for the Facebook SDK 3.x Request: it is never sent; RequestAsyncTask answers it with
// a "not signed in" error, so the friends request hands its callback no users.
package com.facebook;

import android.os.Bundle;

import java.util.List;

import com.facebook.model.GraphUser;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.callback = callback;
	}

	/** The user's friends ("me/friends"); the callback gets null users when the reply has an error. */
	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null)
					callback.onCompleted(null, response);
			}
		});
	}

	Callback getCallback() {
		return callback;
	}
}
