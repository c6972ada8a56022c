/*
 * Runs the app's main screen: a center fragment container between a header and a footer tab bar,
 * with a sliding menu on each side holding list fragments. Navigation goes through changeFragment,
 * which swaps the center fragment and records each shown fragment on fragmentStack, keeping at
 * most eight. The back key pops that stack unless a side menu is open, and asks to exit when one
 * or no entries remain. Tab highlighting, header and footer visibility and button locking are
 * driven by integer codes passed to buttonState. onResume reads flags that other screens set on
 * MyApplication to decide where to navigate, and the two API requests report back through
 * onDataArrival, which tells them apart by object identity.
 */
package com.sollelio.querydayapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.sollelio.querydayapp.dom.Query;
import com.sollelio.querydayapp.dom.QueryIdList;

import java.io.File;
import java.io.Reader;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SlidingFragmentActivity implements View.OnClickListener,APIConnection.APIConnectionInterface, SlidingMenu.OnOpenListener, SlidingMenu.OnCloseListener {

	/**
	 * Shared application object; login state, preferences access and the flags read in onResume
	 * all go through it.
	 */
	private MyApplication MyApp;
	private TextView num_votes;
	private LinearLayout home_c,rank_c,profile_c;
	private RelativeLayout vote_c;
	private ImageView home_i,rank_i,profile_i, vote_i,mprofile;
	private TextView home_t,vote_t,rank_t,profile_t;
	private Button notif;
	/**
	 * Set by onOpen and cleared by onClose; while true, backStackOneIfMore pops nothing.
	 */
	private boolean submenusOpen = false;
	private ListFragmentRight lfRight;
	private ListFragmentLeft lfLeft;
	/**
	 * Kept so onDataArrival can recognise the country-list reply by reference.
	 */
	private APIConnection apiCCountry;
	protected LinearLayout top, bottom;
	private SlidingMenu sm;
	/**
	 * Status request; updateStatus cancels and replaces it, so only the newest instance matches in
	 * onDataArrival.
	 */
	private APIConnection APICUi;
	/**
	 * first_start comes from the "splash" extra and is consumed once in onStart; scheme comes from
	 * the launch intent; status is what onDataArrivalStatus returns.
	 */
	protected boolean threadExecuting = false, status = false, scheme = false, first_start = false;
	/**
	 * Set to 1 when notifications are opened from the header; the back key then shows the header
	 * and footer again (code 21) and sets it back to 0.
	 */
	private int full_screen_on = 0;
   // Static final variables
   private static final int EXIT_APP = 200;//ASK FOR EXIT APP
   /**
    * Request code that contactsList uses whenever it starts the list for a result.
    */
   private static final int DIRECT = 107;//ASK FOR CONTACTSLIST
   
   /**
    * Results with these codes are forwarded to the FragmentProfile in the container when the
    * result is OK.
    */
   private final int 	CAMERA_REQUEST_FRAG_PROFILE = 3001,  SELECT_PICTURE_FRAG_PROFILE = 3002,  GOOGLE_IMAGES_FRAG_PROFILE = 3003;
	
	/**
	 * Fragments shown in main_fragment, newest on top; changeFragment keeps at most eight.
	 */
	private Stack <Fragment> fragmentStack = new Stack <Fragment> ();
	/**
	 * Gates the debug log in onDataArrival.
	 */
	boolean DEBUG = false;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(R.string.app_name);
        
		MyApp = (MyApplication) this.getApplicationContext();
		
		// Extras are null when the activity starts without any, so first_start stays false unless
		// "splash" is present and true.
		Bundle data = getIntent().getExtras();
		if(data != null){
			first_start = data.getBoolean("splash", false);
		}
		
		setContentView(R.layout.main);	
        top = (LinearLayout) findViewById(R.id.main_header);
        bottom = (LinearLayout) findViewById(R.id.main_footer);
        
        num_votes = (TextView) findViewById(R.id.main_txt_vote_count);
        // customize the SlidingMenu 
        sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT_RIGHT);
        
        // check if the content frame contains the menu frame
        if (findViewById(R.id.menu_frame) == null) {
            // The layout has no inline menu frame, so the left menu goes behind the content and
            // sliding is enabled; otherwise an empty placeholder goes behind and sliding stays
            // off.
            setBehindContentView(R.layout.menu_frame);
            getSlidingMenu().setSlidingEnabled(true);
        } else {
        	View v = new View(this);
            setBehindContentView(v);
            getSlidingMenu().setSlidingEnabled(false);
        }
                   
        // First center fragment, by priority: a fragment parked in MyApp (taken once and then
        // cleared), then one restored from savedInstanceState under "mContent", else a new
        // FragmentVote set up from the launch intent.
        Fragment mContent= null;
        boolean fromPush = false;
        if (savedInstanceState != null) mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        
        
        
        if(MyApp.getSavedFragment() != null){
        	mContent = MyApp.getSavedFragment();
        	MyApp.saveFragment(null);
        }else{
	        if(mContent == null){
				FragmentVote fvote = new FragmentVote();
				
				Intent i = getIntent();
				
				// A SCHEME launch carries the query id as a string in Q_ID. It is parsed with
				// Integer.valueOf, so a missing or non-numeric value throws, and the vote fragment
				// is limited to that single id.
				scheme = i.getBooleanExtra("SCHEME", false);
				if(scheme){
					String query_id = i.getStringExtra("Q_ID");
					QueryIdList list = new QueryIdList();
					list.addToList(Integer.valueOf(query_id));
					fvote.setFragmentVote(null, list,false,false);
					
					mContent = fvote;
				}else{
					// A push launch skips setFragmentVote(); its payload is handled later by
					// runIntent.
					if(i.getBooleanExtra("push", false)){
						mContent = fvote;
						fromPush = true;
					}else{
						fvote.setFragmentVote();
						mContent = fvote;
					}
				}
	        }
        }
        
        // set the Above View
        getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.main_fragment, mContent)
        .commit();
        
        // set the Left and Right Views
        lfRight = new ListFragmentRight();
        lfLeft = new ListFragmentLeft();
        
        getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.menu_frame, lfLeft)
        .commit();
        
        // LEFT_RIGHT mode enables both menus; this frame becomes the right-hand menu holding
        // lfRight.
        sm.setSecondaryMenu(R.layout.menu_frame_two);
        getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.menu_frame_two, lfRight)
        .commit();
        sm.setSecondaryShadowDrawable(R.drawable.shadowright);
        
        
        // The mode is LEFT_RIGHT, so the test picks shadowright, but the calls below reset the
        // width from a dimension resource and the drawable to shadow, and those later values are
        // the ones left set.
        getSlidingMenu().setShadowDrawable(getSlidingMenu().getMode() ==
                SlidingMenu.LEFT ? R.drawable.shadow : R.drawable.shadowright);
        getSlidingMenu().setShadowWidth(20);
        getSlidingMenu().invalidate();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
          // Swiping over the content never opens a menu, so the menus open only through the header
          // buttons, toggleList and toggleList2.
          sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        // These listeners keep submenusOpen in step with the menus.
        sm.setOnCloseListener(this);
        sm.setOnOpenListener(this);
        
        
        // Every footer tab, header button and the logo send their clicks to onClick.
        home_c = (LinearLayout) findViewById(R.id.main_btn_home_container);
        home_i = (ImageView) findViewById(R.id.main_btn_home_img);
        home_t = (TextView) findViewById(R.id.main_btn_home_txt);
        home_c.setOnClickListener(this);
        
        rank_c = (LinearLayout) findViewById(R.id.main_btn_rank_container);
        rank_i = (ImageView) findViewById(R.id.main_btn_rank_img);
        rank_t = (TextView) findViewById(R.id.main_btn_rank_txt);
        rank_c.setOnClickListener(this);
        
        vote_c = (RelativeLayout) findViewById(R.id.main_btn_vote_container);
        vote_i = (ImageView) findViewById(R.id.main_btn_vote_img);
        vote_t = (TextView) findViewById(R.id.main_btn_vote_txt);
        vote_c.setOnClickListener(this);
        
        profile_c = (LinearLayout) findViewById(R.id.main_btn_profile_container);
        profile_i = (ImageView) findViewById(R.id.main_btn_profile_img);
        profile_t = (TextView) findViewById(R.id.main_btn_profile_txt);
        profile_c.setOnClickListener(this);
        
        notif = (Button) findViewById(R.id.main_notification_bg);
        mprofile = (ImageView) findViewById(R.id.main_queryday_logo);
        
        findViewById(R.id.main_btn_l_ll).setOnClickListener(this);
        findViewById(R.id.main_btn_r_ll).setOnClickListener(this);
        findViewById(R.id.main_notifications_content).setOnClickListener(this);
        
        findViewById(R.id.main_btn_l).setOnClickListener(this);
        findViewById(R.id.main_btn_r).setOnClickListener(this);
        notif.setOnClickListener(this);
        mprofile.setOnClickListener(this);
        // Code 2 highlights the vote tab to match the default vote fragment.
        buttonState(2);
        // A push that started this activity is handled once the views above are found.
        if(fromPush) runIntent(getIntent());
        
        // GET for the country list; onDataArrival matches the reply by reference and stores it
        // with MyApp.setCountryArray.
        apiCCountry = new APIConnection(MainActivity.this,getApplicationContext(),
				APIConnection.APIConnectionMethod.GET, null					
				, MyApplication.API_URL+"/countries/"
				, MainActivity.this, null,3600);
        apiCCountry.execute();
        
        // The API-URL button is shown whenever API_URL is not the production constant, and hidden
        // otherwise.
        if(MyApplication.API_URL != MyApplication.API_URL_PRODUCTION){
        	findViewById(R.id.main_btn_api_url).setVisibility(View.VISIBLE);
        }else{
        	findViewById(R.id.main_btn_api_url).setVisibility(View.GONE);
        }
        
        // Counts launches toward the rating prompt.
        ratePopup();
       
    }
    
    /**
     * Only for logged-in users: cancels an earlier status request that is still pending or
     * running, then sends a fresh GET to /user/status/. onDataArrival uses the reply to set the
     * notification badge and the vote count.
     */
    protected void updateStatus(){
    	if(MyApp.getLogedStatus()){
			num_votes.setVisibility(View.VISIBLE);
			if(APICUi != null){
	   			 if(APICUi.getStatus() == AsyncTask.Status.RUNNING || APICUi.getStatus() == AsyncTask.Status.PENDING ){
	   				APICUi.cancel(true);
	   				APICUi = null;
	   			}
   		 	}
			APICUi = new APIConnection(MainActivity.this,getApplicationContext(),
					APIConnection.APIConnectionMethod.GET, null,
					MyApplication.API_URL+"/user/status/"
					,MainActivity.this, null);
			APICUi.execute();
		}  
    }
    
    /**
     * Keeps the unregistered-vote counter in step with preferences. A stored count is loaded into
     * MyApp; if there is none, MyApp's current count is written as the first stored value. The
     * stored string goes through Integer.valueOf, so a non-numeric value throws.
     */
    private void checkNoRegistratedVoteCount(){
    	if(MyApp.checkValuePreferences(MainActivity.this, MyApplication.P_VOTES_COUNT)){
			String n = MyApp.readPreferences(MainActivity.this,MyApplication.P_VOTES_COUNT,"NO_REGISTRATED");
			MyApp.setNoRegistratedVoteCount(Integer.valueOf(n));
		}else{
			MyApp.writePreferences(MainActivity.this, MyApplication.P_VOTES_COUNT, String.valueOf(MyApp.getNoRegistratedVoteCount(MainActivity.this)), "NO_REGISTRATED");
		}
    }
    
    @Override
    public void onStart() {
        super.onStart();
       // Runs only on the first start after the splash screen, because first_start is cleared
       // here. updateStatus reads MyApp's login state before checkPreferences reloads it from
       // preferences.
       if(first_start){
    	   updateStatus();
    	   checkNoRegistratedVoteCount();
    	  		  
		   first_start = false;
		   checkPreferences();
		   
		   // Returns the right menu to all categories and reloads its values.
		   lfRight.setRestartToAllCat(true);
		  	    
		   lfRight.initAllValues();
       }
}

    @Override
    public void onStop() {
        super.onStop();
}
    
    @Override
    public void onDestroy() {// Quan s'acaba l'app s'executa açó abans de matar el thread
    	
    	// Closes the database helper held by MyApp, if there is one, before the activity is torn
    	// down.
    	if(MyApp.getMyDbHelper() != null)MyApp.getMyDbHelper().closeIfOpen();
    	super.onDestroy();
    }
    
    @Override
	public void onPause() {
		super.onPause();
	}
    
    /**
     * Most blocks handle a flag set by another screen and clear it, so returning again does not
     * repeat the action. afterInbox is cleared only when it leads to a profile.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	// Reports app activation to the app-events logger, with the app id taken from resources.
    	AppEventsLogger.activateApp(this, getString(R.string.facebook_id));
    	if(MyApp.getAfterLogIn()){
    		// Clears the after-login flag and passes the current new-user flag through unchanged.
    		MyApp.setAfterLogIn(false, MyApp.getIsNewUser());
   			 // After a social login the contacts list opens; otherwise categories, the status and
   			 // the fragment stack are refreshed.
   			 if(MyApp.getLogInFromSocial()){
   				MyApp.showContactsListWindow(MainActivity.this, false, true);
   			 }else{
   				lfRight.setRestartToAllCat(true);
   				lfRight.initAllValues();
   			 	updateStatus();
   			 	resetStack();
   			 }
    	}
    	
    	if(MyApp.getAfterInvite()){
    		updateStatus();
   			 	MyApp.setAfterInvite(false);
   			 	// Only a new user who did not log in through a social network gets the
   			 	// registration validation dialog.
   			 	if((MyApp.getIsNewUser()) && (!MyApp.getLogInFromSocial()))MyApp.showDialog(MainActivity.this,0, 0,getResources().getString(R.string.register),getResources().getString(R.string.register_validation)).show();
   			 	lfRight.setRestartToAllCat(true);
   				lfRight.initAllValues();
   				resetStack();
   			 	
   			 	// resetStack has just emptied the stack, so this vote fragment becomes its only
   			 	// entry.
   			 	FragmentVote fv = new FragmentVote();
   			 	changeFragment(fv,false);
   			 	
    	}
    	
    	if(MyApp.getAfterNewQuery()){
    		updateStatus();
    			// After a new query is created, the vote screen opens on that single query with
    			// newQuery set.
    			Query details = MyApp.getAfterNewQueryDetails();
    			if(details != null){
    				QueryIdList list = new QueryIdList();
    				list.addToList(details.id);
    				goToVote(false, details, list,false,true);
    			}
    			MyApp.setAfterNewQuery(false);
    	}
    	
    	if(MyApp.getAfterNotif()){
    		// A notification that has a user but no query opens that user's profile on tab 1. The
    		// flag is cleared whatever the case, and the header badge is reset.
    		if((MyApp.getAfterNotifQuery() == null) && (MyApp.getAfterNotifUser() != "")){
    			goToProfile(MyApp.getAfterNotifUser(),1);
    		}
    		MyApp.setAfterNotifDetails(false, null, "");
    		
    		// Reset buttons
    		notif.setText("");
    		notif.setBackgroundResource(R.drawable.ios7_notifications_off);	
    		
    	}
    	
    	// If a profile is showing, its stack entry is dropped and a fresh profile for the current
    	// user is pushed in its place.
    	if(MyApp.getFromEditProfile()){
			MyApp.setFromEditProfile(false);
		 		if((getActualFragmentActive() instanceof FragmentProfile )){
		 			removeLastOnStack();
		 			goToProfile(MyApp.getMyId(),1);
		 		}
		}
    	
    	// Logout restarts at Register in a cleared task and finishes this activity.
    	if(MyApp.getLogOut()){
    		MyApp.setlogout(false);
        	Intent i = new Intent(Intent.ACTION_MAIN);
           i.setClass(MainActivity.this,Register.class);
           i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
           startActivity(i);
        	this.finish();
		 }
    	
    	if(MyApp.getAfterInbox()){
    		if((MyApp.getAfterInboxQuery() == null) && (MyApp.getAfterInboxUser() != null)){
    			goToProfile(MyApp.getAfterInboxUser(),1);
    			MyApp.setAfterInbox(false, null, null);
    		}
    	}
    	
    }
    
    @Override
    protected void onNewIntent(Intent intent){
    	runIntent(intent);
    	
    }
    
    /**
     * Handles a push payload: it sets the header badge from "badge", then shows a popup or goes
     * straight to the vote screen. An intent without extras makes the bundle null, and the first
     * read throws.
     */
    protected void runIntent(Intent intent){
    	final Bundle i = intent.getExtras();
    	MyApp.getLogedStatus();
    	
    	if(i.getBoolean("push",false)){
			// update counter
			String badge = i.getString("badge");
			try{
				// A missing or non-numeric badge throws from Integer.valueOf and is only printed,
				// so the button keeps its state. For example, "3" shows 3 with the on icon and "0"
				// clears it.
				if(Integer.valueOf(badge) > 0){
					((Button) findViewById(R.id.main_notification_bg)).setText(badge);
					((Button) findViewById(R.id.main_notification_bg)).setBackgroundResource(R.drawable.ios7_notifications_on);
				}else{
					((Button) findViewById(R.id.main_notification_bg)).setText(""); 
					((Button) findViewById(R.id.main_notification_bg)).setBackgroundResource(R.drawable.ios7_notifications_off);
				}
			}catch(NullPointerException e){
			e.printStackTrace();		
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// show popup
			if(i.getBoolean("show_popup",false) && (!this.isFinishing())){
				 final Dialog dialog = new Dialog(this, R.style.SetdartDialog);
				 dialog.setContentView(R.layout.popup);
				 	Button o = (Button) dialog.findViewById(R.id.popup_close);
				 	Button c = (Button) dialog.findViewById(R.id.popup_cancell);
					TextView t = (TextView) dialog.findViewById(R.id.popup_title);
					TextView m = (TextView) dialog.findViewById(R.id.popup_msg);
					t.setText(getResources().getString(R.string.notifications));
					m.setText(i.getString("body"));
					o.setText(getResources().getString(R.string.accept));
					// A custom popup gets a cancel button that only dismisses. Its "see" button
					// opens query_id if present, else user_id's profile, else the vote screen.
					if(i.getBoolean("custom",false)){
						c.setVisibility(View.VISIBLE);
						o.setText(getResources().getString(R.string.see));
						o.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								
								if((i.getString("query_id") != null) && (!i.getString("query_id").equals(""))){
											QueryIdList q = new QueryIdList();
										    q.addToList(Integer.valueOf(i.getString("query_id")));
											goToVote(false, null, q,false,false);
								}else{
									if((i.getString("user_id") != null) && (!i.getString("user_id").equals(""))){
										// The profile opens through MyApp.goProfile, not
										// goToProfile.
										MyApp.goProfile(MainActivity.this, false, i.getString("user_id"), 1);
									}else{
										goToVote(false);
									}
								}
								dialog.dismiss();
							}
						});
						c.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								}
						});
					}else{
						o.setOnClickListener(new View.OnClickListener() {		
							public void onClick(View v) {
									goToVote(false);
									dialog.dismiss();
								}
						});
					}
					
					
					dialog.show();
			}else{
				// A push without a popup goes straight to a fresh vote screen.
				goToVote(false);
			}
		}
    }
    
    /*
     * This method has the main buttons functionality
     */
	@Override
	public void onClick(View v) {
		// Every header and footer button except vote needs a login; when logged out, a tap opens
		// the register/login window instead.
		switch(v.getId()){
		
		case R.id.main_btn_l_ll:
		case R.id.main_btn_l:
		if(!MyApp.getLogedStatus()) MyApp.showRegisterLoginWindow(MainActivity.this); else {
			// Refreshes the people suggestions before the left menu opens.
			lfLeft.suggestPeopleList();
			sm.toggle();
		}
			break;
		case R.id.main_queryday_logo:
			if(!MyApp.getLogedStatus()) MyApp.showRegisterLoginWindow(MainActivity.this); else {
				// The logo opens a suggestion dialog; accepting opens a chooser for a mailto
				// intent to suggest_email.
				final Dialog dialog = new Dialog(this, R.style.SetdartDialog);
				dialog.setContentView(R.layout.popup);
				dialog.setCancelable(true);
				Button o = (Button) dialog.findViewById(R.id.popup_close);
				TextView t = (TextView) dialog.findViewById(R.id.popup_title);
				TextView m = (TextView) dialog.findViewById(R.id.popup_msg);
				Button c = (Button) dialog.findViewById(R.id.popup_cancell);
				t.setText(getResources().getString(R.string.suggest_title));
				m.setText(getResources().getString(R.string.suggest_msg));
				c.setVisibility(View.VISIBLE);
				c.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				o.setOnClickListener(new View.OnClickListener() {		
					public void onClick(View v) {
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto",getResources().getString(R.string.suggest_email), null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.suggest_title));
					    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
					    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.choose_option)));
					    dialog.dismiss();
					}
				});
				dialog.show();
			}
			break;
		case R.id.main_notifications_content:
		case R.id.main_notification_bg:
			if(!MyApp.getLogedStatus()) MyApp.showRegisterLoginWindow(MainActivity.this); else {
				// load notifications
				notif.setText("");
				notif.setBackgroundResource(R.drawable.ios7_notifications_off);
				// Notifications is fullscreen, and this flag lets the back key show the header and
				// footer again.
				full_screen_on = 1;
				changeFragment(new Notifications(),true);						
			}
			break;
					
		case R.id.main_btn_r_ll: 
		case R.id.main_btn_r:
			if(!MyApp.getLogedStatus()) MyApp.showRegisterLoginWindow(MainActivity.this); else {
				lfRight.checkCategories();
				sm.showSecondaryMenu();
			}
			break;
		case R.id.main_btn_home_container:
			 if(!MyApp.getLogedStatus()) MyApp.showRegisterLoginWindow(MainActivity.this); else{
				 // Tapping a tab whose fragment is already showing clears the stack first, so the
				 // new fragment becomes the only entry.
				 if(getActualFragmentActive() instanceof ListFragmentHome){
					 resetStack();
				}
				 goToHome(false);			 
			}
			break;
			
		case R.id.main_btn_vote_container:
				 // Vote needs no login: it always refreshes the status, clears the stack and opens
				 // a fresh vote screen.
				 updateStatus();
				 resetStack();
				 
				 goToVote(false);	
			break;
		case R.id.main_btn_rank_container:
			if(!MyApp.getLogedStatus()) MyApp.showRegisterLoginWindow(MainActivity.this); else{ 
				if(getActualFragmentActive() instanceof FragmentRank){
					 resetStack();
				}
				 goToRanking(false);
			}
			break;
		case R.id.main_btn_profile_container:
			if(!MyApp.getLogedStatus()) MyApp.showRegisterLoginWindow(MainActivity.this); else{ 
				 if(getActualFragmentActive() instanceof FragmentProfile){
					 resetStack();
				}
				 goToProfile(MyApp.my_id,1);
			}
			break;
		}
	}
	
	/**
	 * Applies a UI state by code. 1 to 4 highlight one tab (home, vote, ranking, profile) and dim
	 * the rest, and the vote count follows the vote tab. 10 dims all tabs, 20 and 21 hide and show
	 * the header and footer, and 30 and 31 lock and unlock home, vote and ranking while profile
	 * stays clickable. 40 refreshes the status, 41 clears the badge and 42 shows the vote count.
	 * Any other code, such as 200, does nothing.
	 */
	public void buttonState(int btn){
		int d_i_on = R.drawable.ios7_home_on, d_i_off = R.drawable.ios7_home_off;
		int d_v_on = R.drawable.ios7_vote_on, d_v_off = R.drawable.ios7_vote_off;
		int d_r_on = R.drawable.ios7_ranking_on, d_r_off = R.drawable.ios7_ranking_off;
		int d_p_on = R.drawable.ios7_profile_on, d_p_off = R.drawable.ios7_profile_off;
		
		int c_off = getResources().getColor(R.color.main_button_off);
		int c_on = getResources().getColor(R.color.main_button_on);
		switch(btn){
		
		case 1 : // home
				num_votes.setTextColor(c_off);
			
				home_i.setImageResource(d_i_on);
				home_t.setTextColor(c_on);
				
				vote_i.setImageResource(d_v_off);
				vote_t.setTextColor(c_off);
				
				profile_i.setImageResource(d_p_off);
				profile_t.setTextColor(c_off);
				
				rank_i.setImageResource(d_r_off);
				rank_t.setTextColor(c_off);
			break;
		case 2 : // vote
				num_votes.setTextColor(c_on);
				home_i.setImageResource(d_i_off);
				home_t.setTextColor(c_off);
				
				vote_i.setImageResource(d_v_on);
				vote_t.setTextColor(c_on);
				
				profile_i.setImageResource(d_p_off);
				profile_t.setTextColor(c_off);
				
				rank_i.setImageResource(d_r_off);
				rank_t.setTextColor(c_off);
			break;
		case 3 : // ranking
			num_votes.setTextColor(c_off);
			home_i.setImageResource(d_i_off);
			home_t.setTextColor(c_off);
			
			vote_i.setImageResource(d_v_off);
			vote_t.setTextColor(c_off);
			
			profile_i.setImageResource(d_p_off);
			profile_t.setTextColor(c_off);
			
			rank_i.setImageResource(d_r_on);
			rank_t.setTextColor(c_on);
			break;
		case 4 : // profile
			num_votes.setTextColor(c_off);
			home_i.setImageResource(d_i_off);
			home_t.setTextColor(c_off);
			
			vote_i.setImageResource(d_v_off);
			vote_t.setTextColor(c_off);
			
			profile_i.setImageResource(d_p_on);
			profile_t.setTextColor(c_on);
			
			rank_i.setImageResource(d_r_off);
			rank_t.setTextColor(c_off);
			break;
			
		case 10 : // all off
			num_votes.setTextColor(c_off); // APAGAMOS NUMERO DE VOTOS
			home_i.setImageResource(d_i_off);
			home_t.setTextColor(c_off);
			
			vote_i.setImageResource(d_v_off);
			vote_t.setTextColor(c_off);
			
			profile_i.setImageResource(d_p_off);
			profile_t.setTextColor(c_off);
			
			rank_i.setImageResource(d_r_off);
			rank_t.setTextColor(c_off);
			break;
		
		case 20 : // hide header and footer
			top.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
		break;
		case 21 : // show header and footer
			top.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
		break;
		
		case 30 : // lock buttons
			home_c.setClickable(false);
			vote_c.setClickable(false);
			rank_c.setClickable(false);
		break;
		case 31 : // unlock buttons
			home_c.setClickable(true);
			vote_c.setClickable(true);
			rank_c.setClickable(true);
		break;
		case 40 : 
			updateStatus();
		break;
		case 41 : // hide notifications counter
			notif.setText("");
			notif.setBackgroundResource(R.drawable.ios7_notifications_off);
			break;
		case 42: // show vote count
			num_votes.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Returns the status field, which this class starts at false.
	 */
	public boolean onDataArrivalStatus(){
		return status;
	}
	


	/**
	 * Reader-based replies are ignored by this activity.
	 */
	@Override
	public void onDataArrivalDOM(APIConnection apiConnection, Reader query,
			int HttpResponseCode) {
		
	}

	/**
	 * Only 200 and 201 replies are handled. Requests are told apart by reference, so a reply from
	 * an APICUi that updateStatus has since replaced matches neither and is dropped.
	 */
	@Override
	public void onDataArrival(APIConnection apiConnection, JSONObject json,JSONArray jsonArray, int httpResponseCode) {
		if(httpResponseCode == 201 || httpResponseCode == 200){
			if(apiConnection == apiCCountry){
				MyApp.setCountryArray(jsonArray);
			}else if(apiConnection == APICUi){		    	
					     if(DEBUG)  Log.d("TIMER","TimerTask run A_THREAD");
					      try {
					    	  num_votes.setVisibility(View.VISIBLE);
					    	   threadExecuting = false;
							   // Example: unread "5" shows 5 on the on icon, and "0" clears the
							   // badge; available_votes is shown as it arrives.
							   String unread = json.getString("unread_notifications");
							   String votes  = json.getString("available_votes");
							   
							   if(Integer.valueOf(unread) > 0){
								   
								   notif.setText(unread);
								   notif.setBackgroundResource(R.drawable.ios7_notifications_on);
							   }else{
								   notif.setText("");
								   notif.setBackgroundResource(R.drawable.ios7_notifications_off);
							   }
							   num_votes.setText(votes);
								  
						}catch (JSONException e) { 
							e.printStackTrace();
						}
					     
					     
			}
		}
			
	}
	
	/**
	 * Each goTo method builds a new fragment and, when replacement is true, drops the top stack
	 * entry so the new fragment takes its place. It then pushes the fragment through
	 * changeFragment and sets the matching tab.
	 */
	protected void goToHome(boolean replacement){
		ListFragmentHome home = new ListFragmentHome();
		if(replacement) removeLastOnStack();
		changeFragment(home, true);
		buttonState(1);
	}
	
	protected void goToVote(boolean replacement){
		FragmentVote vote = new FragmentVote();
		if(replacement) removeLastOnStack();
		changeFragment(vote, true);
		buttonState(2);
	}
	
	protected void goToVote(boolean replacement,Query thisQuery,QueryIdList queriesIdList,boolean revote,boolean newQuery){
		FragmentVote vote = new FragmentVote();
		vote.setFragmentVote(thisQuery,queriesIdList,revote,newQuery);
		if(replacement) removeLastOnStack();
		changeFragment(vote, true);
		buttonState(2);
	}
	
	/**
	 * Same as goToVote with a query, but the fragment's left and right arrows are hidden.
	 */
	protected void goToVoteHideArrows(boolean replacement,Query thisQuery,QueryIdList queriesIdList,boolean revote,boolean newQuery){
		FragmentVote vote = new FragmentVote();
		vote.setFragmentVote(thisQuery,queriesIdList,revote,newQuery);
		vote.hideLeftRightArrows(true);
		if(replacement) removeLastOnStack();
		changeFragment(vote, true);
		buttonState(2);
	}
	
	protected void goToResult(boolean replacement,Query thisQuery,QueryIdList queriesIdList,boolean recentlyVoted){
		FragmentResult result = new FragmentResult();
		result.setFragmentResult(thisQuery,queriesIdList,recentlyVoted);
		if(replacement) removeLastOnStack();
		changeFragment(result, true);
		buttonState(2);
	}
	
	protected void goToResultHideArrows(boolean replacement,Query thisQuery,QueryIdList queriesIdList,boolean recentlyVoted){
		FragmentResult result = new FragmentResult();
		result.setFragmentResult(thisQuery,queriesIdList,recentlyVoted);
		result.hideLeftRightArrows(true);
		if(replacement) removeLastOnStack();
		changeFragment(result, true);
		buttonState(2);
	}
	
	protected void goToRanking(boolean replacement){
		FragmentRank rank = new FragmentRank();
		if(replacement) removeLastOnStack();
		changeFragment(rank, true);
		buttonState(3);
	}
	
	/**
	 * Objectives is fullscreen. changeFragment already hides the header and footer when the stack
	 * is not empty, so this explicit code 20 also covers an empty stack.
	 */
	public void goToAwards(String profileID, int containerID){
		Objectives objectives = new Objectives();
		objectives.setObjectives(profileID,containerID);
		changeFragment(objectives, true);
		buttonState(20);
	}
	
	public void goToInbox(){
		Inbox inbox = new Inbox();
		changeFragment(inbox, true);
		buttonState(20);
	}
	
	/**
	 * activeTab selects the profile's initial tab; code 4 highlights the profile tab.
	 */
	protected void goToProfile(String profileID,int activeTab){
		FragmentProfile profile = new FragmentProfile();
		profile.setFragmentProfile(profileID,activeTab);
		changeFragment(profile, true);
		buttonState(4);
	}
	
	/**
	 * Returns the top entry without removing it, or null when the stack is empty.
	 */
	protected Fragment getLastInStack(){
		Fragment last = null;
		if(!fragmentStack.isEmpty())last = fragmentStack.get(fragmentStack.size()-1);
		return last;
	}
	
	/**
	 * Pops the top entry from fragmentStack; an empty stack is left as it is.
	 */
	@SuppressLint("Recycle")
	private void removeLastOnStack(){
		if(!fragmentStack.isEmpty()){
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			Fragment f = fragmentStack.get(fragmentStack.size()-1);
			fragmentStack.removeElementAt(fragmentStack.size()-1);
			t.remove(f);
		}
	}
	
	/**
	 * Notifications, Inbox and Objectives count as fullscreen, meaning the header and footer are
	 * hidden; changeFragment uses this to choose code 20 or 21.
	 */
	private boolean isFullscreen(Fragment f){
		boolean status = false;
		if(f instanceof Notifications){
			status = true;
		}else if(f instanceof Inbox){
			status = true;
		}else if(f instanceof Objectives){
			status = true;
		}
		return status;
	}
	
	/**
	 * Swaps the fragment in main_fragment and keeps fragmentStack in step. A null fragment means
	 * back: the top entry is removed and the one beneath it is shown. Otherwise the new fragment
	 * is pushed.
	 */
	public void changeFragment(Fragment myNewFragment,boolean addToStack){
    	FragmentTransaction t = getSupportFragmentManager().beginTransaction();
    	// The fragment placed in onCreate is not recorded, so the first navigation lands here: it
    	// only replaces and records, and leaves the header and footer as they are.
    	if(fragmentStack.isEmpty()){
    		t.replace(R.id.main_fragment, myNewFragment);
    		fragmentStack.add(myNewFragment);
    		t.commit();
    	}else{
    		// 200 matches no case in buttonState, so header and footer stay as they are unless a
    		// branch below picks 20 (hide) or 21 (show).
    		int button = 200;
    		if(myNewFragment == null){
    			// going back: show the previous fragment on the stack
    			Fragment now = fragmentStack.peek();
        		Fragment to;
        		// Example: for stack [Home, Rank], back shows Home. With a single entry a new
        		// FragmentVote is used, but backStackOneIfMore only calls this with two or more.
        		if(fragmentStack.size() > 1){
        			to = fragmentStack.get(fragmentStack.size()-2);				
        		}else{
        			to = new FragmentVote();
        		}
        		
        		// All four branches remove the current fragment and replace the container the same
        		// way; they differ only in the code, 21 for a normal target and 20 for a
        		// fullscreen one.
        		if(!isFullscreen(now)){
        			if(!isFullscreen(to)){							// Normal to Normal
	        			t.remove(now);
	        			t.replace(R.id.main_fragment, to);
	        			button = 21;
        			}else{
        				t.remove(now);								// Normal to Fullscreen
	        			t.replace(R.id.main_fragment, to);
        				button = 20;
        			}
        		}else{			
        			if(!isFullscreen(to)){							// Fullscreen to Normal
        				t.remove(now);
	        			t.replace(R.id.main_fragment, to);
	        			button = 21;	
        			}else{
        				t.remove(now);								// Fullscreen to Fullscreen
	        			t.replace(R.id.main_fragment, to);
        				button = 20;
        			}
        		}
    			// The old top is popped, so the fragment beneath becomes top again without being
    			// pushed twice.
    			removeLastOnStack();
    		}else{
    			Fragment now = fragmentStack.peek();
    			Fragment to = myNewFragment;
        		if(!isFullscreen(now)){
        			if(!isFullscreen(to)){							// Normal to Normal
	        			t.remove(now);
	        			t.replace(R.id.main_fragment, to);
	        			button = 21;
        			}else{
        				t.remove(now);								// Normal to Fullscreen
	        			t.replace(R.id.main_fragment, to);
        				button = 20;
        			}
        		}else{			
        			if(!isFullscreen(to)){							// Fullscreen to Normal
        				t.remove(now);
	        			t.replace(R.id.main_fragment, to);
	        			button = 21;	
        			}else{
        				t.remove(now);								// Fullscreen to Fullscreen
	        			t.replace(R.id.main_fragment, to);
        				button = 20;
        			}
        		}
        		
        		// keep the stack bounded by dropping the oldest fragment
        		if(fragmentStack.size() > 7){
        			// With eight entries, pushing a ninth drops index 0 first, so the stack never
        			// holds more than eight.
        			Fragment f = fragmentStack.get(0);
        			fragmentStack.remove(0);
        			t.remove(f);	
        		}
				fragmentStack.add(myNewFragment);		
    		}
    		// The header code is applied only after the commit, and only on this non-empty path.
    		t.commit();
    		buttonState(button);
    	}
	}
	private void printStack(){
	}
	/**
	 * Clears fragmentStack and queues removal of its fragments; the next changeFragment then takes
	 * the empty-stack path and simply replaces the container.
	 */
	@SuppressLint("Recycle")
	public void resetStack(){
		if(fragmentStack.size() > 0){
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			for(int i = 0; i < fragmentStack.size(); i++ ){
				Fragment f = fragmentStack.get(i);
				fragmentStack.removeElementAt(i);
				t.remove(f);
			}
		}
		fragmentStack.clear();
		fragmentStack.trimToSize();
	}
	
    /**
     * Returns true when the back press is consumed: a side menu is open (nothing popped), or there
     * were two or more entries and the top one was popped. It returns false only when the menus
     * are closed and there is at most one entry, which onKeyDown turns into the exit prompt.
     */
    public boolean backStackOneIfMore(){
    	printStack();
    	boolean isThereOneMore = true;
    	if(!(submenusOpen)) {
    		if(fragmentStack.size() > 1){
    			changeFragment(null,false);
    		}else{
    			isThereOneMore = false;
    		}
    	}
    	return isThereOneMore;
    }
    
    public void toggleList(){
		sm.toggle();		
    }
	
	public void toggleList2(){
		sm.showSecondaryMenu();
	}
	
	/**
	 * Toggles the sliding menu and then swaps the center fragment.
	 */
	public void changeFragmentFromList(Fragment myNewFragment){
		sm.toggle();
		changeFragment(myNewFragment,false);
	}
	
	/**
	 * Asks the fragment manager, not the stack, so it also finds the fragment placed in onCreate
	 * that was never pushed.
	 */
	public Fragment getActualFragmentActive(){
		Fragment tnow = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
		return tnow;
	}
	
	public void setFullScreenStatus(int st){
		full_screen_on = st;
	}
	
	/**
	 * Code 4000 is handled whatever the result code, and casts the shown fragment to
	 * FragmentResult to clear its awards. The remaining codes act only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		if(requestCode == 4000){
			FragmentResult nq = (FragmentResult) getSupportFragmentManager().findFragmentById(R.id.main_fragment);
		    nq.cleanAwards();
		   
		}
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == CAMERA_REQUEST_FRAG_PROFILE || requestCode == SELECT_PICTURE_FRAG_PROFILE || requestCode == GOOGLE_IMAGES_FRAG_PROFILE){
				   FragmentProfile nq = (FragmentProfile) getSupportFragmentManager().findFragmentById(R.id.main_fragment);
				   nq.onActivityProfileResult(requestCode, resultCode, data);
			}
			if(requestCode == EXIT_APP){
	    		   finish();
	    	}
			// Codes above 5000 go to MyApp.share, if it is set.
			if(requestCode > 5000){
				if(MyApp.share != null) MyApp.share.onActivityResult(requestCode, resultCode, data);    		
	    	}
			
		}
	}
	
	/**
	 * Opens ContactsList in invite mode with a single list; exceptions are only printed.
	 */
	public void contactListInvite(Activity a){
		try{
			Intent i = new Intent();
			i.setClass(a, ContactsList.class);
			i.putExtra("TWO_LISTS", false);
			i.putExtra("INVITE", true);
			startActivity(i);
		}catch(RuntimeException e){
    		e.printStackTrace();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}
	
	/**
	 * A request_code of -1 starts the list plainly from this activity. Any other value starts it
	 * for a result from a, always with DIRECT as the code.
	 */
	public void contactsList(Activity a,boolean two_lists,int request_code,Bundle ex){
		try{
			Intent i = new Intent();
			i.setClass(a, ContactsList.class);
			i.putExtra("TWO_LISTS", two_lists);
			i.putExtra("other", ex);
			if(request_code == -1){
				startActivity(i);
			}else{
				a.startActivityForResult(i, DIRECT);
			}
		}catch(RuntimeException e){
    		e.printStackTrace();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		
	}
	
	/**
	 * mode 0 takes a photo, 1 picks from the gallery and 2 runs the image search; any other mode
	 * does nothing. Camera and gallery are started from this activity, so their results return to
	 * onActivityResult here, and a is only used as the context for the search.
	 */
	public void galleryCameraIntent(Activity a,int modes,int camera_code,int gallery_code,int google_code,boolean google_auto_search,String searchFor){
		switch(modes){
		
		case 0: // camera
				// The photo goes to external storage under QD/ as QD_ plus the current
				// milliseconds. Its Uri is kept in MyApp so the result handler can find the file.
				String fileName = "QD_"+System.currentTimeMillis()+".jpg";
				File directory = new File(Environment.getExternalStorageDirectory()+"/QD/");
				directory.mkdirs();	
				File f = new File(directory, fileName);
				Uri _imageUri = Uri.fromFile(f);//create a file to write bitmap data
				
				
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, _imageUri);
				MyApp.setImgUri(_imageUri);
				startActivityForResult(cameraIntent, camera_code); 
			break;
		case 1: // gallery
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(Intent.createChooser(intent,"Select Picture"), gallery_code);
			 
			break;
		case 2: // google images
			Intent google = new Intent();
			google.setClass(a, APICGoogleSearch.class);
			google.putExtra("autoSearch", google_auto_search);
			if(google_auto_search)google.putExtra("autoSearchString",searchFor);
			startActivityForResult(google, google_code);
		break;
		
		}
	}
	
	/**
	 * An OK result from Register under EXIT_APP finishes this activity in onActivityResult.
	 */
	public void registerWindow(){
		Intent intent = new Intent();
	    intent.setClass(MainActivity.this,Register.class );
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivityForResult(intent,EXIT_APP);
	}
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Only the first back event of a press is handled, and it is always consumed. A
	        // fullscreen notifications view first gets the header and footer back.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	        	if(full_screen_on == 1){
	        		buttonState(21);
	        		full_screen_on = 0;
	        	}
	        	if(!backStackOneIfMore())askForExit();
	        	return true;
	        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * "Yes" finishes the activity and opens the home screen; "No" only closes the dialog.
	 */
	public void askForExit(){
		AlertDialog.Builder qalert = new AlertDialog.Builder(MainActivity.this);
		qalert.setTitle(getString(R.string.app_name)).setMessage(R.string.ask_for_exit_messege).setPositiveButton(R.string.ask_for_exit_yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				MainActivity.this.finish();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);		
			}
		}).setNegativeButton(R.string.ask_for_exit_no, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){				
			}
		});
		qalert.setIcon(R.drawable.ic_launcher);
		qalert.show();
	}
               
    private void checkPreferences(){
	   	 // The user counts as logged in only when both the id and the token preferences exist and
	   	 // neither is empty.
	   	 if(MyApp.checkValuePreferences(MainActivity.this, MyApplication.P_USED_ID) && MyApp.checkValuePreferences(MainActivity.this, MyApplication.P_TOKEN)){
	    		MyApp.setAccessToken(MyApp.readPreferences(MainActivity.this, MyApplication.P_TOKEN,MyApplication.USER_DETAILS));
	    		MyApp.setMyId(MyApp.readPreferences(MainActivity.this, MyApplication.P_USED_ID,MyApplication.USER_DETAILS));
	    		if( MyApp.getMyId().equals("") || MyApp.getAccessToken().equals("")) MyApp.setLogedStatus(false); else 	MyApp.setLogedStatus(true);
	    }else MyApp.setLogedStatus(false);
  }
    
    
   
	@Override
	public void afterLoading(APIConnection apiConnection) {	
	}

	@Override
	public void beforeLoading(APIConnection apiConnection) {	
	}
	
	/**
	 * Launch counter in preferences: an empty value becomes "0", values 0 to 5 go up by one each
	 * start, and at 6 the dialog shows without counting up. Example: the first start writes 0, the
	 * seventh reaches 6, and the eighth shows the dialog. It keeps showing on each start until a
	 * button is chosen. Rate and never write 8, which is above 7 and ends the prompts; later
	 * writes 0 and starts the count again.
	 */
	protected void ratePopup(){// 8 is the final value
		String r = MyApp.readPreferences(MainActivity.this, "rate", "RATE");
				if(r.equals(""))
					MyApp.writePreferences(MainActivity.this, "rate", "0", "RATE");
				else if(Integer.valueOf(r) <= 7){
					if(Integer.valueOf(r) == 6){
						final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
						alert.setIcon(R.drawable.ic_launcher);
						alert.setMessage(getString(R.string.loc_review_app_message)).setTitle(getString(R.string.loc_review_app_title));
						alert.setPositiveButton(getString(R.string.loc_review_app_valorar), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MyApp.writePreferences(MainActivity.this, "rate", "8", "RATE");
								Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getPackageName()));
								startActivity(goToMarket);
				            }
				        });
						alert.setNeutralButton(getString(R.string.loc_review_app_later), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MyApp.writePreferences(MainActivity.this, "rate", "0", "RATE");
				            }
				        });
						alert.setNegativeButton(getString(R.string.loc_review_app_never), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MyApp.writePreferences(MainActivity.this, "rate", "8", "RATE");
				            }
				        });
						alert.show();

					}else MyApp.writePreferences(MainActivity.this, "rate", String.valueOf(Integer.valueOf(r)+1), "RATE");
				}
					
	}

	
	
	/**
	 * Lets the back key pop fragments again once the menu closes.
	 */
	@Override
	public void onClose() {
		submenusOpen = false;
	}

	/**
	 * While a menu is open, backStackOneIfMore leaves the stack alone.
	 */
	@Override
	public void onOpen() {
		submenusOpen = true;
		
	}

	/**
	 * Replies are not saved to the database by this activity.
	 */
	@Override
	public void saveOnDbDOM(APIConnection apiConnection, long time,
			long savedFor, String url) {
		
	}

	
	
}
