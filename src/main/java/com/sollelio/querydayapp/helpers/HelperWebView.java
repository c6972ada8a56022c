package com.sollelio.querydayapp.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView used in layouts (result_webview); it adds nothing to WebView.
 */
public class HelperWebView extends WebView {

	public HelperWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
