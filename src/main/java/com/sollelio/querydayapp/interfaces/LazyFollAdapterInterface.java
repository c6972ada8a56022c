package com.sollelio.querydayapp.interfaces;

import org.json.JSONArray;

/**
 * Callbacks keyed by list position, each given a JSONArray.
 */
public interface LazyFollAdapterInterface {
	void userFollowCallback(int position, JSONArray response);
	void userFollowForApiConnection(int position, JSONArray user);
	void userIgnoreCallback(int position, JSONArray response);


}
