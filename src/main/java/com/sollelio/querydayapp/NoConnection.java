/*
 * Queues APIConnection objects with their activities and drains them on a low-priority background
 * thread, which shows a short toast with the tag name for each entry on that activity's UI thread.
 * queueApi and the loader share the stack and always lock on it. Entries come out newest first,
 * and queuing a connection again replaces its earlier entry. startQueue must be called for
 * anything to be drained, and stopThread ends the loop through interruption.
 */
package com.sollelio.querydayapp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.Stack;

public class NoConnection {
	String TAGNAME = "RE-APICONNECTION STACK";
	boolean DEBUG = false;

	ApiQueue apiQueue = new ApiQueue();
	ApiLoader apiLoaderThread = new ApiLoader();

	MyApplication MyApp;

	public NoConnection(Context context) {
		apiLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		// The context must be the MyApplication instance; the cast fails otherwise.
		MyApp = (MyApplication) context;
	}

	public void DisplayApi(APIConnection api, Activity activity) {
		if (DEBUG)
			Log.d(TAGNAME, "Display = API");
		queueApi(api, activity);
	}

	public void check() {}

	private void queueApi(APIConnection api, Activity activity) {
		if (DEBUG)
			Log.v(TAGNAME, "Api to queue");
		ApiToLoad p = new ApiToLoad(api, activity);
		synchronized (apiQueue.apiToLoad) {
			// Removing earlier entries for the same connection before pushing keeps at most one
			// entry per connection.
			apiQueue.Clean(api);
			apiQueue.apiToLoad.push(p);
			apiQueue.apiToLoad.notifyAll();
		}
	}

	public void startQueue() {
		// Only a thread still in the NEW state is started; a Java thread cannot be started twice,
		// so after stopThread this does nothing.
		if (apiLoaderThread.getState() == Thread.State.NEW)
			apiLoaderThread.start();
	}

	public void stopThread() {
		apiLoaderThread.interrupt();
	}

	// stack of pending API connections
	class ApiQueue {
		private Stack<ApiToLoad> apiToLoad = new Stack<ApiToLoad>();

		// removes all queued entries for this connection
		public void Clean(APIConnection api) {
			// j advances only when nothing was removed, so adjacent matches are not skipped; by
			// identity, [A, B, A] cleaned of A becomes [B].
			for (int j = 0; j < apiToLoad.size();) {
				if (apiToLoad.get(j).mApi == api)
					apiToLoad.remove(j);
				else
					++j;
			}
		}
	}

	class ApiLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// Waits while the queue is empty; the push in queueApi wakes it with
					// notifyAll. The check is made under the lock, so no push is missed.
					synchronized (apiQueue.apiToLoad) {
						if (apiQueue.apiToLoad.size() == 0)
							apiQueue.apiToLoad.wait();
					}
					if (apiQueue.apiToLoad.size() != 0) {
						ApiToLoad apiToLoad;
						Activity ma;
						synchronized (apiQueue.apiToLoad) {
							// pop takes the most recently pushed entry, so later requests are
							// handled before earlier ones.
							apiToLoad = apiQueue.apiToLoad.pop();
							ma = apiToLoad.mA;
						}
						ma.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(
										apiToLoad.mA.getApplicationContext(),
										TAGNAME, Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Interruption ends the loop either here or as an InterruptedException from
					// wait, which the catch absorbs so the thread simply stops.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	private class ApiToLoad {
		public APIConnection mApi;
		public Activity mA;

		public ApiToLoad(APIConnection api, Activity a) {
			mApi = api;
			mA = a;
		}
	}

}
