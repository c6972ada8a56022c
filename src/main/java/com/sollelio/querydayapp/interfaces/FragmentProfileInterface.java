package com.sollelio.querydayapp.interfaces;

import org.json.JSONObject;

/**
 * Called with the JSONObject response once the request completes.
 */
public interface FragmentProfileInterface {
	void delateMyQueryCallback(JSONObject response);

}
