/*
 * Builds its layout in code: a padded text with the QUESTION extra above a web view that fills the
 * rest of the screen and loads the URL extra.
 */
package com.sollelio.querydayapp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a query's link ("URL") in a web view, under the query's question ("QUESTION").
 */
public class MyWebView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView question = new TextView(this);
		question.setText(getIntent().getStringExtra("QUESTION"));
		question.setPadding(10, 10, 10, 10);
		layout.addView(question);

		WebView web = new WebView(this);
		// A plain WebViewClient keeps link taps inside this view instead of handing them to a
		// browser app.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra("URL"));
		layout.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
	}
}
