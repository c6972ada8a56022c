/*
 * Receives the app's Google Cloud Messaging callbacks and turns each incoming push into a system
 * notification. A registration stores the new id through MyApplication.setGcmId, and the other
 * callbacks only log and pass a message to CommonUtilities.displayMessage. onMessage reads the
 * "aps" JSON and an optional "custom" JSON from the intent and copies body, badge, query_id,
 * user_id and show_popup into a Bundle. generateNotification then builds a notification whose tap
 * opens MainActivity with those values as extras.
 */
package com.sollelio.querydayapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "GCMIntentService";
 
    public GCMIntentService() {
        // The base class is given SENDER_ID, the sender this service registers for and accepts
        // messages from.
        super(CommonUtilities.SENDER_ID);
    }
 
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        // The registration id is kept in MyApplication so other code can read it later.
        MyApplication.setGcmId(registrationId);
    }
 
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        // Both outcomes only log; no state is changed on unregistration.
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }
 
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        // The raw "aps" text is logged and shown before parsing, so even a malformed push reaches
        // displayMessage.
        String message = intent.getStringExtra("aps");
        Log.i(TAG, "Received message: "+message);
        CommonUtilities.displayMessage(context, message);

		Bundle bundle = new Bundle();

		// A push that fails to parse posts no notification.
		try{
			JSONObject aux_push = new JSONObject(intent.getStringExtra("aps"));
			
			// Both keys are required: getJSONObject and getString throw when "alert.body" or
			// "badge" is missing, and the catch below then drops the push.
			String body = aux_push.getJSONObject("alert").getString("body");
			String badge = aux_push.getString("badge");
			
			bundle.putString("body",body);
			// "custom" is marked true only when the intent carries that extra;
			// generateNotification uses the flag to decide whether to read query_id and user_id.
			bundle.putBoolean("custom", (intent.getStringExtra("custom") != null));
			
			if (intent.getStringExtra("custom") != null) {
				JSONObject aux_custom_object = new JSONObject(intent.getStringExtra("custom"));
				
				// isNull is true for a missing key or a JSON null, so either becomes a Java null
				// here rather than the text "null".
				bundle.putString("query_id", (aux_custom_object.isNull("query_id")) ? null : aux_custom_object.getString("query_id") );
				bundle.putString("user_id", (aux_custom_object.isNull("user_id")) ? null : aux_custom_object.getString("user_id") );
				
				// show_popup has no isNull guard, so a custom object without it throws and the
				// whole push is dropped.
				bundle.putString("show_popup", aux_custom_object.getString("show_popup"));
			}
			
			bundle.putString("badge", badge);
			
		} catch (JSONException e) {
			return;
		} catch(Exception e) {
			return;
        }
			
		// Reached only when every parse step above succeeded.
		generateNotification(context, bundle);        
    }
 
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }
 
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        // The error id is formatted into the gcm_error string resource.
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }
 
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error,
                errorId));
        // After showing the message, the base class's result is returned unchanged.
        return super.onRecoverableError(context, errorId);
    }
 
    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, Bundle bundle) {
        String title = context.getString(R.string.app_name);
        int icon = R.drawable.ic_launcher_notification;
        long when = System.currentTimeMillis();

		String message = bundle.getString("body");
		String badge = bundle.getString("badge");
		boolean custom = bundle.getBoolean("custom");
		boolean show_popup;
		
		// With no show_popup value, for example a push without "custom", the popup defaults to
		// true; otherwise only "1" gives true, so "0" or "yes" give false.
		if (bundle.getString("show_popup") != null) show_popup = (bundle.getString("show_popup").equals("1")) ? true : false;
		else show_popup = true;
		
		String qid = "";
		try {
			// Without custom data the id is "", but with custom data it can be null when the push
			// sent a JSON null.
			qid = (custom) ? bundle.getString("query_id") : "";
		} catch(NullPointerException e) {
			qid = "";
		} catch(Exception e) {
			qid = "";
		}
		
		String uid = "";
		try {
			uid = (custom) ? bundle.getString("user_id") : "";
		} catch(NullPointerException e) {
			uid = "";
		} catch(Exception e) {
			uid = "";
		}

        try {
	        NotificationManager notificationManager = (NotificationManager)
	                context.getSystemService(Context.NOTIFICATION_SERVICE);
	
	        Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.putExtra("body", message);
			notificationIntent.putExtra("custom", custom);
			notificationIntent.putExtra("badge", badge);
			notificationIntent.putExtra("query_id", qid);
			notificationIntent.putExtra("user_id", uid);
			notificationIntent.putExtra("push", true);
			notificationIntent.putExtra("show_popup", show_popup);
	        // CLEAR_TOP with SINGLE_TOP clears activities above an existing MainActivity and hands
	        // this intent to it instead of stacking a new copy.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
			Random random=new Random();
	
			// nextInt(997) yields 0 to 996, so the code lies between 3 and 999.
			int request_code = random.nextInt(997) + 3;
			
	        PendingIntent intent = PendingIntent.getActivity(context, request_code, notificationIntent, 0);
	
	        Notification myNotification = new NotificationCompat.Builder(context)
					.setContentTitle(title)
	                .setContentText(message)
	                .setTicker(title)
	                .setWhen(when)
	                .setContentIntent(intent)
	                .setDefaults(Notification.DEFAULT_SOUND)
	                .setAutoCancel(true)
	                .setSmallIcon(icon)
	                .build();
	
	        // The random code is both the PendingIntent request code and the notification id, so
	        // pushes usually show as separate notifications; two pushes that draw the same number
	        // replace each other.
	        notificationManager.notify(request_code, myNotification);
        } catch(NullPointerException e) {
        	// A failure while building or posting the notification is only printed, so the push is
        	// lost without a notice.
        	e.printStackTrace();
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
}
