// Stand-in for the Facebook SDK 3.x LoginActivity (named in the manifest): it signs no one in and
// finishes at once.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
