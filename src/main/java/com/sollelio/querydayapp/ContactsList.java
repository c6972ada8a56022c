package com.sollelio.querydayapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Invites Facebook friends after a social sign-up. Rows carry "type" ("0" header, "1" already in
 * the app, "2" can be invited), "name" and "id" (Facebook uid); the selected ids go out in a
 * Facebook app request. Leaving the screen tells MainActivity that the invite step is over.
 */
public class ContactsList extends BaseActivity {

	private MyApplication MyApp;
	private InviteAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp = (MyApplication) getApplicationContext();
		setContentView(R.layout.list_contacts);

		ArrayList<HashMap<String, String>> friends = new ArrayList<HashMap<String, String>>();
		adapter = new InviteAdapter(this, this, friends);
		adapter.listUpdated(friends, true);
		((ListView) findViewById(R.id.main_list)).setAdapter(adapter);
		((TextView) findViewById(R.id.contact_window_title)).setText(R.string.app_name);

		findViewById(R.id.contact_close).setOnClickListener(this);
		findViewById(R.id.contact_publicate).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.contact_publicate && Session.getActiveSession() != null) {
			Bundle params = new Bundle();
			params.putString("to", adapter.extractSelectedId());
			new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					finish();
				}
			}).build().show();
		} else {
			finish();
		}
	}

	@Override
	public void finish() {
		MyApp.setAfterInvite(true);
		super.finish();
	}
}
