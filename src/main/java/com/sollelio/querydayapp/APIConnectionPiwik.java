/*
 * Sends a request with no delegate and cancels it in onPreExecute unless MyApplication.API_URL
 * refers to the same object as API_URL_PRODUCTION.
 */
package com.sollelio.querydayapp;

import android.app.Activity;

import org.json.JSONObject;

public class APIConnectionPiwik extends APIConnection {

    static BaseActivity baseActivity = null;

    public APIConnectionPiwik(APIConnectionMethod mode, JSONObject post, String url, Activity ac) {
        super(mode, post, url, ac);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Uses != to compare references, so the request goes ahead only when both fields hold the
        // same String instance.
        if (MyApplication.API_URL != MyApplication.API_URL_PRODUCTION) {
            this.cancel(true);
        }
    }
}
