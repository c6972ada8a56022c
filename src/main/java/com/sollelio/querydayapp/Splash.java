/*
 * Shows a splash image, waits one second, then posts the device system to /check_version/. The
 * reply is read with Gson into CheckDevice. Its required Android version is compared with the
 * installed version name. If the app is recent enough, MainActivity or Register is started,
 * passing on any link id. Otherwise a dialog sends the user to a store page. The splash finishes
 * when the started activity returns a result.
 */
package com.sollelio.querydayapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.sollelio.querydayapp.dom.CheckDevice;

import java.io.Reader;
import java.util.List;

import org.json.JSONObject;

public class Splash extends BaseActivity {
	private MyApplication MyApp;
	private static final int MENU_ACTIVITY = 2;
	private Intent i;
	/**
	 * Read from the package info; if that lookup fails, a fixed version string is used instead.
	 */
	private String version_of_this_app;
	/**
	 * Holds the id taken from an opening link; the empty string means no link gave one.
	 */
	private String first = "";
	private Uri data = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		MyApp = (MyApplication)getApplication();
		
		try {
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        version_of_this_app = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    	version_of_this_app = "1.5.3";
	        e.printStackTrace();
	    }
		
		data = getIntent().getData();
		// The first path segment of a matching link is passed on as Q_ID.
		if (data != null && data.toString().startsWith("querydayapp") && !data.getPathSegments().isEmpty()) {
			List<String> params = data.getPathSegments();
			first = params.get(0);
		}
		
		setContentView(R.layout.splash);
		((ImageView)findViewById(R.id.background)).setImageBitmap(MyApplication.getImageLoader().decodeBitmapFromResource(getResources(), R.drawable.query_iphone_splash, 500, 500));

		// Waits 1000 ms on the main thread before sending the version check.
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
			public void run() { 
				onIniciateValues();
	        } 
	    }, 1000);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		MyApp = null;
		dialog = null;
		((ImageView)findViewById(R.id.background)).setImageBitmap(null);
	}
	
	private APIConnection APICCheck;
	@Override
    public void onIniciateValues() {
        try {
        	// Posts {"device_system":"android"}; the reply is handled in onDataArrivalDOM.
        	APICCheck = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, new JSONObject().put("device_system", "android"), MyApplication.API_URL+"/check_version/", this, "");
			APICCheck.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Left empty, so the base class's loading handling does not run for the version check.
	 */
	@Override
	public void beforeLoading(APIConnection apiConnection) {
		
	}
	
	@Override
    public void afterLoading(APIConnection apiConnection) {
		
    }
	
	@Override
	public void onDataArrivalDOM(APIConnection apiConnection, Reader reader, int HttpResponseCode) {
		// The HTTP status is checked before the body is read, and nothing below runs unless
		// onDataArrivalStatus() reports success.
		checkHttpStatus(HttpResponseCode, reader);
		if (onDataArrivalStatus()) {
			final CheckDevice jason = MyApp.gson.fromJson(reader, CheckDevice.class);
			String remote = jason.required_android_version;
			
			// A result of 0 or 1 means the installed version is at least the required one.
			if (versionCheck(version_of_this_app, remote) > -1)
			{
				if (MyApp.getLogedStatus()) {
					i = new Intent(this, MainActivity.class);
					// MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP when the user is logged
					// in; otherwise Register is started.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					i = new Intent(this, Register.class);
				}
				
				// SCHEME is true only when a link gave a Q_ID above.
				if (!first.equals("")) {
					i.putExtra("SCHEME", true);
					i.putExtra("Q_ID", first);
				} else {
					i.putExtra("SCHEME", false);
				}
				
				// Started for a result, so that onActivityResult can close the splash.
				i.putExtra("splash", true);
				this.startActivityForResult(i, MENU_ACTIVITY);
			}
			else if (jason.redirect_android_url != null)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setIcon(R.drawable.ic_launcher);
				alert.setMessage(getString(R.string.loc_review_app_message)).setTitle(getString(R.string.loc_review_app_title));
				alert.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	// Before opening the redirect URL, a value is written to the app's
				    	// preferences.
				    	MyApp.writePreferences(Splash.this, "rate", "8", "RATE");
				        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(jason.redirect_android_url));
			    		startActivity(goToMarket);
			    		finish();
				    }
				});
				alert.show();
			}
			else {
				// No redirect URL here: the button opens the app's own store page.
				MyApp.showDialog(this, false, 0, 0, "Ups...", jason.msg_use_not_allowed, new View.OnClickListener() {
					public void onClick(View v) {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
						startActivity(goToMarket);
						finish();
					}
				}).show();
			}
			
			APICCheck = null;
		}
    }
	
	/**
	 * Compares two dot-separated version strings part by part and returns -1, 0 or 1. It skips
	 * parts that match as text, then compares the first differing part as an integer. For "1.5.3"
	 * against "1.5.10" this is 3 against 10, which gives -1. When one string is a prefix of the
	 * other, the longer one is greater: "1.5.3" against "1.5" gives 1, and "1.5" against "1.5.0"
	 * gives -1.
	 */
	private int versionCheck(String local, String remote)
    {
        int result = -1;
      
        String[] vals1 = local.split("\\.");
        String[] vals2 = remote.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) i++;
        
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length)
        {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            result = diff >= 0 ? diff==0 ? 0 : 1 : -1;
        }
        else
        	if (vals1.length >= vals2.length)
        		result = vals1.length == vals2.length ? 0 : 1;
        
        return result;
    }
	
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Any result from the started activity closes the splash, so going back from that activity
	    // does not return here.
	    switch (requestCode) {
		    case MENU_ACTIVITY: {
		    	finish();
		        break;
		    }
	    }
	}
}
