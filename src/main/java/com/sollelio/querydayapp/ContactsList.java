package com.sollelio.querydayapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Invites Facebook friends after a social sign-up. Rows carry "type" ("0" header, "1" already in
 * the app, "2" can be invited), "name" and "id" (Facebook uid), built from the signed-in user's
 * Facebook friends; the selected ids go out in a Facebook app request. Leaving the screen tells
 * MainActivity that the invite step is over.
 */
public class ContactsList extends BaseActivity {

	private MyApplication MyApp;
	private InviteAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp = (MyApplication) getApplicationContext();
		setContentView(R.layout.list_contacts);

		adapter = new InviteAdapter(this, this, new ArrayList<HashMap<String, String>>());
		((ListView) findViewById(R.id.main_list)).setAdapter(adapter);
		if (Session.getActiveSession() != null) {
			new RequestAsyncTask(Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
				@Override
				public void onCompleted(List<GraphUser> users, Response response) {
					friendsArrived(users);
				}
			})).execute();
		}
		((TextView) findViewById(R.id.contact_window_title)).setText(R.string.app_name);

		findViewById(R.id.contact_close).setOnClickListener(this);
		findViewById(R.id.contact_publicate).setOnClickListener(this);
	}

	/**
	 * Friends already in the app ("1") come first, as InviteAdapter shows its leading type "1"
	 * rows; then those to invite ("2").
	 */
	private void friendsArrived(List<GraphUser> users) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> toInvite = new ArrayList<HashMap<String, String>>();
		if (users != null) {
			for (GraphUser user : users) {
				HashMap<String, String> row = new HashMap<String, String>();
				boolean installed = Boolean.TRUE.equals(user.getProperty("installed"));
				row.put("type", installed ? "1" : "2");
				row.put("name", user.getName());
				row.put("id", user.getId());
				(installed ? rows : toInvite).add(row);
			}
		}
		rows.addAll(toInvite);
		adapter.listUpdated(rows, true);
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
