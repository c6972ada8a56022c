/*
 * Shows the awards passed in the launching Intent one at a time, each with its icon, title, name
 * and level, plus buttons to share it on Facebook, Twitter and WhatsApp. printValues draws the
 * entry at position and then advances position, so nextOrExit (run by the close button or the back
 * key) either draws the next entry or finishes. When the "vote" extra was true, finishing returns
 * result code 4000. Each new award hides the share ticks and clears the share flags, and a tick
 * appears once the matching share call is done.
 */
package com.sollelio.querydayapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.sollelio.querydayapp.helpers.ImageLoader;
import com.sollelio.querydayapp.social.ShareDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class Awards extends BaseActivity{
	    
	private MyApplication MyApp;
	
	/**
	 * Award maps read from the "awards_list" extra; the keys used are award_icon,
	 * award_votes_in_this_category, category_name, award_level_for_user, award_name and name.
	 */
	private ArrayList<HashMap<String, String>> mArray;
	/**
	 * Index of the next award to draw, not the one on screen: after the first draw it is already
	 * 1.
	 */
	private int position = 0;
	private ImageLoader imageloader;
	private String share_string;
	private ImageView tick_facebook, tick_twitter, tick_whatsapp;
	/**
	 * These flags stop repeat shares of the current award; WhatsApp has no flag, so it can be
	 * shared again.
	 */
	private boolean fb_shared = false, t_shared = false;		

	private Bundle savedInstance; 

	/**
	 * Read from the "vote" extra; when true, finishing sets result code 4000 for the caller.
	 */
	public boolean vote = false;
	
	private ShareDialog shareDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goals);
		
		savedInstance = savedInstanceState;
      
		MyApp = (MyApplication) getApplicationContext();
		imageloader = MyApplication.getImageLoader();

		tick_facebook = (ImageView) findViewById(R.id.new_award_share_facebook_tick);
		tick_twitter = (ImageView) findViewById(R.id.new_award_share_twitter_tick);
		tick_whatsapp = (ImageView) findViewById(R.id.new_award_share_whatsapp_tick);
		
		findViewById(R.id.new_award_close).setOnClickListener(this);
		
		findViewById(R.id.new_award_share_facebook).setOnClickListener(this);
		findViewById(R.id.new_award_share_twitter).setOnClickListener(this);
		findViewById(R.id.new_award_share_whatsapp).setOnClickListener(this);
		
		// getExtras is dereferenced directly, so the launching Intent has to carry extras.
		vote = getIntent().getExtras().getBoolean("vote", false); 

		mArray = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("awards_list");

		// With no list the activity ends at once, without showing anything.
		if(mArray != null)
			printValues();
		else
			finish();
	}

	
	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.new_award_close:
			nextOrExit();
			break;
		case R.id.new_award_share_facebook:
			if(!fb_shared)
				shareFacebook();
			break;
		case R.id.new_award_share_twitter:
			if(!t_shared)
				shareTwitter();
			break;
		case R.id.new_award_share_whatsapp:
			shareWhatsapp();					
			break;
		default:
			break;
		}
	}
	
	/**
	 * position already points past the award on screen, so comparing it with size decides. With 2
	 * awards, the first close sees 1 < 2 and draws the second, making position 2; the next close
	 * finishes.
	 */
	private void nextOrExit(){
		if(position < mArray.size())
			printValues();	
		else{
			if(vote){
				setResult(4000, null);
			}
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The back button shows the next award before leaving
		if (keyCode == KeyEvent.KEYCODE_BACK &&  event.getRepeatCount() == 0){
			nextOrExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
	}

	private void printValues(){
		final HashMap<String, String> award = mArray.get(position);
		
		// The icon URL is the server base URL joined with the award_icon path.
		MyApp.load_image(this, imageloader, (ImageView) findViewById(R.id.new_award_icon), null, MyApplication.API_URL_SERVER + award.get("award_icon"), 0, false);
		
		((TextView) findViewById(R.id.new_award_title)).setText(String.format(getString(R.string.loc_votos_de), award.get("award_votes_in_this_category"), award.get("category_name") ));
	
		String s= "";;
		// A level of "0" shows the name alone; any other level is appended, so level 3 gives "Name
		// x3".
		if(award.get("award_level_for_user").equals("0")){
			s = "";
		} else {
			s = " x"+award.get("award_level_for_user");
		}
		((TextView) findViewById(R.id.new_award_name)).setText(award.get("award_name")+s);
		
		// One localized text, filled with the user name, vote count and award name, is shared by
		// all three share paths.
		share_string = String.format(getString(R.string.loc_logro_compartir), award.get("name"), award.get("award_votes_in_this_category"), award.get("award_name"));
		
		// Reset so that each new award can be shared again on every network.
		fb_shared = false;
		t_shared = false;
		
		tick_facebook.setVisibility(View.INVISIBLE);
		tick_twitter.setVisibility(View.INVISIBLE);	
		tick_whatsapp.setVisibility(View.INVISIBLE);
		
		position++;
	}
	
	
	private void shareFacebookFinished(){
		tick_facebook.setVisibility(View.VISIBLE);
		fb_shared = true;
	}
	private void shareTwitterFinished(){
		tick_twitter.setVisibility(View.VISIBLE);
		t_shared = true;
	}
	private void shareWhatsappFinished(){
		tick_whatsapp.setVisibility(View.VISIBLE);
	}
	private void shareFacebook(){			
		// A new ShareDialog is built on each press and kept in the field, so onActivityResult and
		// the permission request in the callback reach it.
		shareDialog = new ShareDialog(null, this, share_string, "", savedInstance, null, getFbCallBack(), true);
	}
	private void shareTwitter(){
		// If Twitter is not installed nothing happens; otherwise the tick is set as soon as the
		// chooser starts, not after a confirmed post.
		if(ShareDialog.isPackageInstalled("com.twitter.android", getApplicationContext())){			 			 
			Intent waIntent = new Intent(Intent.ACTION_SEND); 
			waIntent.setType("text/plain").setPackage("com.twitter.android");        	
			waIntent.putExtra(Intent.EXTRA_TEXT,  share_string );
			startActivity(Intent.createChooser(waIntent, (getResources().getText(R.string.choose_option))));
			shareTwitterFinished();
		}
	}
	private void shareWhatsapp(){
		if(ShareDialog.isPackageInstalled("com.whatsapp", getApplicationContext())){			 			 
			Intent waIntent = new Intent(Intent.ACTION_SEND); 
			waIntent.setType("text/plain").setPackage("com.whatsapp").putExtra("chat", true);        		        	
			waIntent.putExtra(Intent.EXTRA_TEXT,  share_string );
			startActivity(waIntent);
			shareWhatsappFinished();
		} 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results with request codes above 5000 go to the share dialog; super
		// still runs first, so request code 2 finishes the activity.
		if (resultCode == RESULT_OK && requestCode > 5000 && shareDialog != null) {
			shareDialog.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	private Request.Callback getFbCallBack(){
		return new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();  
				// Error code 200 asks for permissions; other errors set no tick and show nothing.
				if (error != null) {
					if(error.getErrorCode() == 200)
						shareDialog.askForPermissions();
				} else{
					shareFacebookFinished();
				}
			}
		};
	}


 }
