/*
 * Base activity for screens that load data through APIConnection. It applies the application's
 * StrictMode thread policy on create and resume, shows a spinner around loads using the caller's
 * prog_msg, and turns HTTP response codes into a status flag plus an error dialog. onDataArrival
 * handles parsed JSON and checkHttpStatus handles a raw Reader; subclasses read the outcome with
 * onDataArrivalStatus. The click, DOM-arrival and save hooks are empty, so subclasses override
 * only what they need.
 */
package com.sollelio.querydayapp;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity implements APIConnection.APIConnectionInterface, View.OnClickListener  {
	
	/**
	 * True only when the last checked response had a success code.
	 */
	boolean status = false;
	boolean DEBUG = false;
	/**
	 * A single spinner shared by showDialog and hideDialog.
	 */
	protected Dialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		MyApplication MyApp =  (MyApplication) getApplicationContext();
		
		StrictMode.setThreadPolicy(MyApp.policy);
	}
	
	public void onClick(View arg0) {
	}
	

	public void onIniciateValues() {
	}

	//Sobrecargamos el metodo para que sea de uso opcional en las activitys
	public void onDataArrivalDOM(APIConnection caller, Reader in, int HttpResponseCode){
	}
	
	public void onDataArrival(APIConnection caller, JSONObject jason, JSONArray jasonArray, int HttpResponseCode) {
		MyApplication MyApp =  (MyApplication) getApplicationContext();
		
		// Codes 200, 201, 206 and 406 set status true; 0 shows the no-connection dialog and 401
		// shows "Permiso denegado". Any other code, including 500, shows the server's "msg". If
		// msg is missing or jason is null, the catch skips the dialog, but status is still false.
		if(HttpResponseCode != 200 && HttpResponseCode != 201 && HttpResponseCode != 0 && HttpResponseCode != 401 && HttpResponseCode != 406 && HttpResponseCode != 206){
			try {
				// This dialog is shown on the calling thread.
				MyApp.showDialog(this, 0, 0, " ", jason.getString("msg")).show();
			} catch (Exception e) {
			}
			status = false;
		}else {
			if(HttpResponseCode == 0){
				status = false;
				MyApp.showDialog(this, 0, 0, " ", getResources().getString(R.string.no_internet_connection)).show();
			} else if(HttpResponseCode == 401){
				status = false;
				MyApp.showDialog(this, 0, 0, " ", "Permiso denegado").show();
			} else {
				status = true;
			}
		}
	}
    
    protected void checkHttpStatus(int HttpResponseCode, final Reader in){
    	final MyApplication MyApp =  (MyApplication) getApplicationContext();

    	// Unlike onDataArrival, 500 has its own message here. The 0, 401 and 500 dialogs are
    	// posted with runOnUiThread, while the msg dialog in this first branch is shown on the
    	// calling thread.
    	if(HttpResponseCode != 200 && HttpResponseCode != 201 && HttpResponseCode != 0 && HttpResponseCode != 500 && HttpResponseCode != 406 && HttpResponseCode != 206 && HttpResponseCode != 401){
    		try {
    			// Parsing consumes the Reader; a parse failure or a missing msg is swallowed, and
    			// no dialog appears.
    			JsonElement jelement = new JsonParser().parse(in);
        		JsonElement msg = jelement.getAsJsonObject().get("msg");
        		MyApp.showDialog(this, 0, 0, " ", msg.getAsString()).show();
    		} catch (Exception e) {
    		}
    		status = false;
    	}else {
    		if(HttpResponseCode == 0){
    			status = false;
    			runOnUiThread(new Runnable() {				
    				@Override
    				public void run() {
    					MyApp.showDialog(BaseActivity.this, 0, 0, " ", getResources().getString(R.string.no_internet_connection)).show();
    				}
    			});
    			
    		} else if(HttpResponseCode == 401){
    			status = false;
				runOnUiThread(new Runnable() {				
    				@Override
    				public void run() {
    					MyApp.showDialog(BaseActivity.this, 0, 0, " ", "Permiso denegado").show();
    				}
    			});
    		} else if(HttpResponseCode == 500){
    			status = false;
				runOnUiThread(new Runnable() {				
    				@Override
    				public void run() {
    					MyApp.showDialog(BaseActivity.this, 0, 0, " ", getResources().getString(R.string.connection_error_500)).show();
    				}
    			});
    		} else {
    			status = true;
    		}
    	}
 
    }

	
	public void onDestroy(){	
		super.onDestroy();
	}
	
	public boolean onDataArrivalStatus() {
		return status;
	}
	
	public void saveOnDbDOM(APIConnection caller, long timestamp,
			long savedFor, String url) {
	}

	
	public void onResume(){
		super.onResume();
		MyApplication MyApp =  (MyApplication) getApplicationContext();
		StrictMode.setThreadPolicy(MyApp.policy);
		
		// Facebook app event logging is activated on every resume, with the app id from resources.
		AppEventsLogger.activateApp(this, getString(R.string.facebook_id));//Facebook logs
	}
		
	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2 is handled: it ends this activity with RESULT_OK for its own caller.
		switch(requestCode) {
		case 2:    
			setResult(RESULT_OK);
			finish();		
			break;
		}
    } 
	
	
	@Override
	public void beforeLoading(APIConnection caller) {
		// A null prog_msg means the load shows no spinner.
		showDialog(caller.prog_msg);
	}
 
	@Override
	public void afterLoading(APIConnection caller) {
		hideDialog(caller.prog_msg);
	}
	
	protected void showDialog(String dialog_msg){
		// No new spinner is made while one is showing, so overlapping loads share it and the first
		// afterLoading with a message closes it.
		if(dialog_msg != null && (dialog == null || !dialog.isShowing())){
			dialog = new Dialog(this, R.style.TransparentProgressDialog);
			dialog.setContentView(R.layout.progress_dialog_spinner);
			TextView txt = (TextView)dialog.findViewById(R.id.progress_dialog_spinner_txt);
			txt.setText(dialog_msg);     		 			
			dialog.show();
		} 
	}
 
	protected void hideDialog(String dialog_msg){
		// A null message does nothing, so loads without a spinner never close one opened by
		// another load.
		if (dialog_msg != null){
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}    		 
		}
	}  

}
