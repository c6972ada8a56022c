// Stand-in for the Facebook SDK 3.x RequestAsyncTask: no one is signed in, so each request's
// callback gets, on the main thread, a Response whose error is -1 "not signed in".
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public void execute() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					if (request.getCallback() != null)
						request.getCallback().onCompleted(new Response(new FacebookRequestError(-1, "not signed in")));
				}
			}
		});
	}
}
