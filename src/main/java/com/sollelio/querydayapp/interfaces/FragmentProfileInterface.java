package com.sollelio.querydayapp.interfaces;

import org.json.JSONObject;

/**
 * Called when the delete bin of one of the user's own queries is tapped, with that row's JSON.
 */
public interface FragmentProfileInterface {
	void delateMyQueryCallback(JSONObject jobject);

}
