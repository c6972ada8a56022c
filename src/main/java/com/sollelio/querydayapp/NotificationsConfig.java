/*
 * Lets the user turn email and push notifications on or off for nine kinds of event, as nine pairs
 * of checkboxes. onStart fetches the saved preferences from /user/preferences/. onDataArrival
 * binds the eighteen checkboxes and sets their state from that reply. Publishing posts every
 * checkbox back to the same endpoint as "1" or "0", and the activity finishes when the post's
 * reply arrives. Before the preferences reply has bound the checkboxes they are null, so pressing
 * publish throws a NullPointerException, which is caught, and nothing is sent.
 */
package com.sollelio.querydayapp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsConfig extends BaseActivity {

	// ESTA CLASE SE CREA CUANDO SE MUESTRA LA ACTIVIDAD LAYOUT NOTIFICATIONSCONFIG, NO NECESITAN PARAMETROS
	// SE CIERRA ESTA VISTA
	/*
		1. SE RECIBE LOS DATOS
		2. SE DIBUJA TODO: CHECKBOX SELECCIONADOS, DESELECCIONADOS
		3. AL PUBLICAR SE ENVIAN LOS DATOS Y, AL RECIBIR LA RESPUESTA, SE CIERRA (finish())
	 */
	private Activity mActivity;
	private MyApplication MyApp;
    /**
     * Tag for the debug log line written in checkAndSubmit.
     */
    private String TAG = "Notifications options";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_config);
		
		mActivity = this;
		
		findViewById(R.id.notif_config_close).setOnClickListener(this);
		findViewById(R.id.notif_config_publicate).setOnClickListener(this);
		
		MyApp = (MyApplication)mActivity.getApplicationContext();
	}
	
	public void onClick(View v) {
		if (v.getId()==R.id.notif_config_close) {
			// Closing discards any unsent changes to the checkboxes.
			finish();
		} else if (v.getId()==R.id.notif_config_publicate) {
			checkAndSubmit();
		}
	}
	
	private APIConnection APICConfig;
	private APIConnectionPiwik Piwik;
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to this activity fetches the preferences again and
		// resets the checkboxes from the server's reply.
		APICConfig = new APIConnection(this, mActivity, APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/preferences/", mActivity, "");
		APICConfig.execute();

		// Also sends a page-view request for this screen, built from the user's id.
		Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/window/notifications_config/U"+MyApp.getMyId()), mActivity); Piwik.execute();
	}
	
	private APIConnection APICConfigSubmit;
	/**
	 * Reads each checkbox into a JSON field as the string "1" or "0". For example, a checked
	 * email-votes box gives "preferences_notify_email_votes":"1". The object is then posted. Any
	 * exception while building it means no request is sent.
	 */
	private void checkAndSubmit() {
		try {
			JSONObject jo = new JSONObject();
			
			jo.put("preferences_notify_email_votes", 			String.valueOf(cevot.isChecked() ? 1 : 0));
			jo.put("preferences_notify_push_votes", 			String.valueOf(cmvot.isChecked() ? 1 : 0));
			jo.put("preferences_notify_email_comments", 		String.valueOf(cecom.isChecked() ? 1 : 0));
			jo.put("preferences_notify_push_comments", 			String.valueOf(cmcom.isChecked() ? 1 : 0));
			jo.put("preferences_notify_email_commentlike", 		String.valueOf(cecomlike.isChecked() ? 1 : 0));
			jo.put("preferences_notify_push_commentlike", 		String.valueOf(cmcomlike.isChecked() ? 1 : 0));
			jo.put("preferences_notify_email_favorites", 		String.valueOf(cefav.isChecked() ? 1 : 0));
			jo.put("preferences_notify_push_favorites", 		String.valueOf(cmfav.isChecked() ? 1 : 0));
			jo.put("preferences_notify_email_following", 		String.valueOf(cefoll.isChecked() ? 1 : 0));
			jo.put("preferences_notify_push_following", 		String.valueOf(cmfoll.isChecked() ? 1 : 0));
			jo.put("preferences_notify_email_friendjoined", 	String.valueOf(cefri.isChecked() ? 1 : 0));
			jo.put("preferences_notify_push_friendjoined", 		String.valueOf(cmfri.isChecked() ? 1 : 0));
			jo.put("preferences_notify_email_sendquery", 		String.valueOf(cesen.isChecked() ? 1 : 0));
			jo.put("preferences_notify_push_sendquery", 		String.valueOf(cmsen.isChecked() ? 1 : 0));
			jo.put("preferences_notify_email_dailyquery", 		String.valueOf(cedai.isChecked() ? 1 : 0));
			jo.put("preferences_notify_push_dailyquery", 		String.valueOf(cmdai.isChecked() ? 1 : 0));
			jo.put("preferences_notify_email_newsletter", 		String.valueOf(cenew.isChecked() ? 1 : 0));
			jo.put("preferences_notify_push_newsletter", 		String.valueOf(cmnew.isChecked() ? 1 : 0));

            // Logs the payload only when DEBUG is set.
            if (DEBUG) Log.println(Log.ASSERT, TAG, "CONFIG SENT: "+jo.toString());
			
			// Its reply is matched in onDataArrival, which then calls finish().
			APICConfigSubmit = new APIConnection(this, mActivity, APIConnection.APIConnectionMethod.POST, jo, MyApplication.API_URL+"/user/preferences/", mActivity, "");
			APICConfigSubmit.execute();
		} catch (JSONException e) {
		} catch (NullPointerException e) {}
	}

	/**
	 * In each pair the ce field is bound to an email checkbox and the cm field to a mobile (push)
	 * checkbox, as onDataArrival shows.
	 */
	private CheckBox cevot, cmvot;
	private CheckBox cecom, cmcom;
	private CheckBox cecomlike, cmcomlike;
	private CheckBox cefav, cmfav;
	private CheckBox cefoll, cmfoll;
	private CheckBox cefri, cmfri;
	private CheckBox cesen, cmsen;
	private CheckBox cedai, cmdai;
	private CheckBox cenew, cmnew;
	@Override
	public void onDataArrival(APIConnection apiConnection, JSONObject jason, JSONArray jasonArray, int httpResponseCode) {
		super.onDataArrival(apiConnection, jason, jasonArray, httpResponseCode);
		// A response code of 0 is treated as no connection, and a dialog says so.
		if (httpResponseCode == 0) {
			MyApp.showDialog(this, 0, 0, "", getResources().getString(R.string.no_internet_connection)).show();
		} else if (onDataArrivalStatus()) {
			// The preferences reply gives each setting as a JSON boolean, while checkAndSubmit
			// sends them back as "1"/"0" strings.
			if (apiConnection == APICConfig) {
				try {
					// Only the email checkboxes become non-clickable when the account email contains
					// "@twitter.com"; the push checkboxes always stay clickable.
					boolean emailClickable = true;
					// If the email key or any preference key is missing, a JSONException stops the
					// binding there, and the checkboxes that follow stay unset and null.
					if (jason.getString("email").contains("@twitter.com")) emailClickable = false;
					
					// Each pair is looked up from the layout and filled right away. Push boxes are
					// always clickable; email boxes use emailClickable.
					cmvot = (CheckBox) findViewById(R.id.notif_config_mobile_vote);
					cevot = (CheckBox) findViewById(R.id.notif_config_email_vote);
					updateCheckBox(cmvot, jason.getBoolean("preferences_notify_push_votes"), true);
					updateCheckBox(cevot, jason.getBoolean("preferences_notify_email_votes"), emailClickable);
					
					cmcom = (CheckBox) findViewById(R.id.notif_config_mobile_comments);
					cecom = (CheckBox) findViewById(R.id.notif_config_email_comments);
					updateCheckBox(cmcom, jason.getBoolean("preferences_notify_push_comments"), true);
					updateCheckBox(cecom, jason.getBoolean("preferences_notify_email_comments"), emailClickable);
					
					cmcomlike = (CheckBox) findViewById(R.id.notif_config_mobile_comment_like);
					cecomlike = (CheckBox) findViewById(R.id.notif_config_email_comment_like);
					updateCheckBox(cmcomlike, jason.getBoolean("preferences_notify_push_commentlike"), true);
					updateCheckBox(cecomlike, jason.getBoolean("preferences_notify_email_commentlike"), emailClickable);
					
					cmfav = (CheckBox) findViewById(R.id.notif_config_mobile_favorite);
					cefav = (CheckBox) findViewById(R.id.notif_config_email_favorite);
					updateCheckBox(cmfav, jason.getBoolean("preferences_notify_push_favorites"), true);
					updateCheckBox(cefav, jason.getBoolean("preferences_notify_email_favorites"), emailClickable);
					
					cmfoll = (CheckBox) findViewById(R.id.notif_config_mobile_following);
					cefoll = (CheckBox) findViewById(R.id.notif_config_email_following);
					updateCheckBox(cmfoll, jason.getBoolean("preferences_notify_push_following"), true);
					updateCheckBox(cefoll, jason.getBoolean("preferences_notify_email_following"), emailClickable);
					
					cmfri = (CheckBox) findViewById(R.id.notif_config_mobile_friendjoined);
					cefri = (CheckBox) findViewById(R.id.notif_config_email_friendjoined);
					updateCheckBox(cmfri, jason.getBoolean("preferences_notify_push_friendjoined"), true);
					updateCheckBox(cefri, jason.getBoolean("preferences_notify_email_friendjoined"), emailClickable);
					
					cmsen = (CheckBox) findViewById(R.id.notif_config_mobile_sendquery);
					cesen = (CheckBox) findViewById(R.id.notif_config_email_sendquery);
					updateCheckBox(cmsen, jason.getBoolean("preferences_notify_push_sendquery"), true);
					updateCheckBox(cesen, jason.getBoolean("preferences_notify_email_sendquery"), emailClickable);
					
					cmdai = (CheckBox) findViewById(R.id.notif_config_mobile_dailyquery);
					cedai = (CheckBox) findViewById(R.id.notif_config_email_dailyquery);
					updateCheckBox(cmdai, jason.getBoolean("preferences_notify_push_dailyquery"), true);
					updateCheckBox(cedai, jason.getBoolean("preferences_notify_email_dailyquery"), emailClickable);
					
					cmnew = (CheckBox) findViewById(R.id.notif_config_mobile_newsletter);
					cenew = (CheckBox) findViewById(R.id.notif_config_email_newsletter);
					updateCheckBox(cmnew, jason.getBoolean("preferences_notify_push_newsletter"), true);
					updateCheckBox(cenew, jason.getBoolean("preferences_notify_email_newsletter"), emailClickable);
					
				} catch (JSONException e) {
				} catch (NullPointerException e) {}
			} else if (apiConnection == APICConfigSubmit) {
				// A reply to the post closes the activity, whatever its content.
				finish();
			}
		}
	}
	
	@Override
    public void beforeLoading(APIConnection apiConnection) {
    	// Just calls the base class, with no extra handling for this screen.
    	super.beforeLoading(apiConnection);
    }
    
    @Override
    public void afterLoading(APIConnection apiConnection) {
    	super.afterLoading(apiConnection);
    }
    
    /**
     * Sets clickability first and then the checked state; an unclickable box still shows the
     * server's value.
     */
    private void updateCheckBox(CheckBox cb, boolean state, boolean click) {
    	cb.setClickable(click);
    	if (state) {
    		cb.setChecked(true);
    	} else {
    		cb.setChecked(false);
    	}
    }
}
