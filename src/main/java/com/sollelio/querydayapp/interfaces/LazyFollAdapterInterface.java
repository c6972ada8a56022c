/*
 * Three callbacks, each given a row position and the JSONArray of user rows, for follow and ignore
 * actions.
 */
package com.sollelio.querydayapp.interfaces;

import org.json.JSONArray;

public interface LazyFollAdapterInterface {
	void userFollowCallback(int position, JSONArray listArray);
	void userFollowForApiConnection(int position, JSONArray listArray);
	void userIgnoreCallback(int position, JSONArray listArray);


}
