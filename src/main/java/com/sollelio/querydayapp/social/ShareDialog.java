/*
 * Shares a message and link on Facebook, WhatsApp, Twitter or any text-sharing app. With no
 * fragment, the constructor goes straight to the Facebook flow; otherwise it builds a list of
 * installed targets and shows a chooser dialog. The Facebook flow reuses, restores or creates the
 * active session, posts to the user's feed if it is open, and otherwise starts a login whose
 * status callback posts once the session opens. A publishOnProcess flag lets only one post through
 * until askForPermissions resets it. The host must forward onActivityResult so that login results
 * reach the session.
 */
package com.sollelio.querydayapp.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.sollelio.querydayapp.R;

import java.util.ArrayList;
import java.util.List;

/*
 * Dialog to share on facebook, twitter, whatsapp or other apps
 */


public class ShareDialog {

	
	
	private Activity activity;
	private Context cxt;
	private Session mySession;
	protected Bundle fb_savedInstanceState;
	private String fb_post_link="",fb_message="";
	
	/**
	 * Rebuilt in setSocialOptions and then copied into fb_social_items, the array the dialog shows
	 * and its click handler matches against.
	 */
	private List<String> fb_social_list=new ArrayList<String>();
	private CharSequence[] fb_social_items;
	private Request.Callback fb_r_callback;
	private Fragment frag;
	
	/**
	 * Labels that are both shown in the dialog and compared by text in onClick; the "other" entry
	 * instead uses a localized resource string.
	 */
	private static class SocialNames {
		protected static String facebook="Facebook";
		protected static String whatsapp="Whatsapp";
		protected static String twitter="Twitter";
	}
	
	
	

	private Session.StatusCallback fb_statusCallback = new SessionStatusCallback();
	
	
	/**
	 * The field initializers for simple_PostRequest and publishOnProcess run before this body, so
	 * the assignment made here is not overwritten.
	 */
	public ShareDialog(Fragment frag,Activity activity,String message, String link, Bundle savedInstanceState,View view, Request.Callback r_callback,boolean simple_PostRequest){
		this.cxt=activity;
		this.fb_mcxt=activity;

		this.frag=frag;
		
		this.activity=activity;
		this.fb_r_callback=r_callback;
		
		
		
		this.fb_message=message;
		
		
		this.fb_post_link=link;
		this.fb_savedInstanceState=savedInstanceState;
		this.simple_PostRequest=simple_PostRequest;
    
		/*
		 *  check if is a fragment or activity 
		 */
		if(frag==null)
		{
			// Without a fragment no dialog is shown and Facebook posting starts at once.
			FacebookOnAction();
		}
		
		else
		{
			setSocialOptions();
	}
		
	}
	
	private void setSocialOptions() {
		fb_social_list.clear();

		fb_social_list.add(SocialNames.facebook); //FACEBOOK
			
			// Facebook and the "other" entry are always present, and WhatsApp and Twitter only
			// when installed; for example, with only Twitter installed the list is Facebook,
			// Twitter, other.
			if(isPackageInstalled("com.whatsapp", cxt))
				
				fb_social_list.add(SocialNames.whatsapp); //WHATSAPP
			if(isPackageInstalled("com.twitter.android", cxt))
				fb_social_list.add(SocialNames.twitter); //TWITTER
			fb_social_list.add(activity.getResources().getString(R.string.loc_otros));
		
		fb_social_items=fb_social_list.toArray(new String[fb_social_list.size()]);

		updateView();
	}
	
	public void showOptions(){
		AlertDialog.Builder alert = new AlertDialog.Builder(cxt);
		alert.setTitle(cxt.getResources().getString(R.string.choose_option));
		alert.setItems(fb_social_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Matches by label text rather than index, because the index of each entry shifts
				// with which apps are installed.
				if(fb_social_items[which].equals(SocialNames.facebook)){
					FacebookOnAction();
				}
				else if(fb_social_items[which].equals(SocialNames.whatsapp)){
					Intent waIntent = new Intent(Intent.ACTION_SEND);
						waIntent.setType("text/plain").setPackage("com.whatsapp").putExtra("chat",true);

					// For a message "Hi" and link L, the shared text is "Hi #QueryDay L"; the same
					// format is used for every non-Facebook target.
					String text = fb_message+" #QueryDay "+fb_post_link;
					waIntent.putExtra(Intent.EXTRA_TEXT, text);
					cxt.startActivity(waIntent);
				}
				else if(fb_social_items[which].equals(SocialNames.twitter)){

					Intent waIntent = new Intent(Intent.ACTION_SEND);
						waIntent.setType("text/plain").setPackage("com.twitter.android");

					String text = fb_message+" #QueryDay "+fb_post_link;
					waIntent.putExtra(Intent.EXTRA_TEXT, text);
					
					// The intent is already tied to the Twitter package but is still wrapped in a
					// chooser.
					cxt.startActivity(Intent.createChooser(waIntent, cxt.getResources().getText(R.string.choose_option)));
				}
				else if(fb_social_items[which].equals(activity.getResources().getString(R.string.loc_otros))){
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					String text = fb_message+" #QueryDay "+fb_post_link;
					sendIntent.putExtra(Intent.EXTRA_TEXT,text);
					sendIntent.setType("text/plain");
					cxt.startActivity(Intent.createChooser(sendIntent, cxt.getResources().getText(R.string.choose_option)));
				}
			}
		});
		alert.show();
	}
	
	private Context fb_mcxt;

	private void FacebookOnAction()
	{
		Session session = Session.getActiveSession();
		if (session == null) {
			if (fb_savedInstanceState != null) {
				session = Session.restoreSession(cxt, null, fb_statusCallback, fb_savedInstanceState);
			}
			if (session == null) {
				session = new Session(cxt);
			}
			Session.setActiveSession(session);
			// A cached token was found, so the session is opened for reading with the shared
			// status callback.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest((Activity) fb_mcxt)
						.setCallback(fb_statusCallback));
			}
		}
		// session is non-null here, because one is created above whenever none was active.
		if(session.isOpened())
		{
			// Stored so askForPermissions has a session, which means that method needs this branch
			// to have run first.
			mySession = session;
			makeAPostRequest(mySession,fb_r_callback,simple_PostRequest);
		}
		else
		{
			onClickLogin();
		}
	}
	
	public void askForPermissions()
	{
		// Clears the guard so the next OPENED or OPENED_TOKEN_UPDATED callback, for example after
		// publish permission is granted, can post again.
		publishOnProcess=false;
		mySession.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, "publish_actions"));
	}
	
	private void updateView() {
		showOptions();
	}
	

	private void onClickLogin() {
		Session session = Session.getActiveSession();
		// A session that is neither opened nor closed is opened for reading; otherwise a new
		// active session is opened with the login UI allowed, through the fragment when there is
		// one.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest((Activity) cxt)
					.setCallback(fb_statusCallback));
		} else {
			if(frag==null)
				Session.openActiveSession(activity, true, fb_statusCallback);
			else
				Session.openActiveSession(cxt,frag, true, fb_statusCallback);
		}
	}
	private boolean simple_PostRequest=false;
    private boolean publishOnProcess=false;
	
	
	/**
	 * Returns true when the package manager knows the package, and false when the lookup throws
	 * NameNotFoundException or NullPointerException.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
			return false;
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// cxt is the Activity given to the constructor, so the cast holds for any dialog built by
		// it.
		Session.getActiveSession().onActivityResult((Activity)cxt, requestCode, resultCode, data);
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Both an open session and a refreshed token lead to a post, which is still subject to
			// the publishOnProcess guard.
			if (session.getState() == SessionState.OPENED||session.getState() == SessionState.OPENED_TOKEN_UPDATED) {
				makeAPostRequest(session, fb_r_callback, simple_PostRequest);
			}
		}
	}
	
	private void makeAPostRequest(Session session,Request.Callback r_callback,boolean simple_PostRequest) {
		// The first call sets the flag and later calls return at once, so repeated status
		// callbacks produce a single feed post.
		if(publishOnProcess)
			return;
		else
			publishOnProcess=true;
		// just construct default publish dialog params to post a feed story

		Bundle postParams = new Bundle();
		// A simple post sends only the message; otherwise the hashtag is appended and the link is
		// attached.
		if(simple_PostRequest){
			postParams.clear();
			postParams.putString("message",fb_message);
		}
		else{
		postParams.clear();
		postParams.putString("message",fb_message+" #QueryDay");
		postParams.putString("link", fb_post_link);
		}
		// Posts asynchronously to the user's feed, and the result is delivered to the caller's
		// callback.
		Request request = new Request(session,"me/feed", postParams, HttpMethod.POST, r_callback);
		RequestAsyncTask task = new RequestAsyncTask(request);
		task.execute();
	}

	/**
	 * Helper for such callbacks that does nothing without an activity and otherwise shows either
	 * the success message or Facebook's error text as a toast.
	 */
	public static void showPublishResult(Activity activity,String message, GraphObject result, FacebookRequestError error) {
		if(activity!=null){
		if (error == null) {
			Toast.makeText(activity,message, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity,error.getErrorMessage(), Toast.LENGTH_SHORT).show();
		}
		}
	}

}
