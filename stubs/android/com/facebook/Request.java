// Stand-in for the Facebook SDK 3.x Request: it is never sent; RequestAsyncTask answers it with
// a "not signed in" error.
package com.facebook;

import android.os.Bundle;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.callback = callback;
	}

	Callback getCallback() {
		return callback;
	}
}
