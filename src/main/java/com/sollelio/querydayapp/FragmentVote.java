/*
 * Shows one query with two choices, lets the user vote on it, and moves through a list of query
 * ids with the arrow buttons. onStart picks the source: a preset query is shown at once, a preset
 * id list fetches the query at its cursor, and otherwise the user's query list is fetched first
 * and then its first query. Every server reply returns through onDataArrivalDOM, which finds the
 * request by comparing it with the connection fields and updates this_query, queries_id_list, the
 * cache or the screen. An already answered query, or a fresh vote, sends the user on to the result
 * screen. setFragmentVote must be called before the fragment starts, because onStart reads the
 * fields it sets.
 */
package com.sollelio.querydayapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.sollelio.querydayapp.dom.AnswerQuery;
import com.sollelio.querydayapp.dom.Query;
import com.sollelio.querydayapp.dom.QueryIdList;
import com.sollelio.querydayapp.helpers.ImageLoader;
import com.sollelio.querydayapp.helpers.MyDbHelper;
import com.sollelio.querydayapp.social.ShareDialog;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own views and to its own server requests, passing itself to every APIConnection
 * it creates.
 */
public class FragmentVote extends BaseFragment {

	/**
	 * Kept across onCreateView calls: it is inflated only when null, and onDestroyView sets it
	 * back to null.
	 */
	private View vi;
	private Button answer_a, answer_b, unknown, moreInfo;
	private ImageView favorite, photo_profile, next, back;
	private ImageView answer_img_a, answer_img_b;
	/**
	 * 0 or 1, flipped by the unknown button and sent as "anonymous" with a vote; reset to 0 once a
	 * vote reply arrives.
	 */
	private int unknownMode = 0;
	/**
	 * 0 while the more-info panel is hidden, 1 while it is shown.
	 */
	private int moreInfoMode = 0;
	
	/**
	 * The query on screen, replaced by each query or favorite reply; most click handlers read it
	 * directly.
	 */
	private Query this_query;
	/**
	 * Holds the ids to browse and the cursor actualPosition that the arrows, the prefetch and the
	 * arrow visibility all read.
	 */
	private QueryIdList queries_id_list;
	/**
	 * Each field keeps only the latest request of its kind, so a reply from an earlier instance
	 * matches no branch in onDataArrivalDOM.
	 */
	private APIConnection APICAnswerQuery,   APICcustomQuery, APICmyQueries, APICNextquery;
	private APIConnection APIShare, APICFavorite, APICSkip, APICDelete, APICExpired, APICAbusive, APICBad;
	private APIConnectionPiwik Piwik;
	private MyApplication MyApp;
	private Bundle savedInstanceVote;
	private ShareDialog shareDialog;
	
	boolean customQuery = false;
	boolean revote = false;
	boolean newQuery = false;
	boolean fav = false;
	boolean hideArrows=false;
	
	/**
	 * Shared loader taken from MyApplication and set to null again in onDestroy and onDestroyView.
	 */
	public ImageLoader imageLoader;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    //We save the instance to support some share options.
		this.savedInstanceVote=savedInstanceState;
		
		// Empties the container before inflating, so any views still in it are dropped first.
		if (container != null) {					container.removeAllViews();				}
		if (vi == null) {							vi = inflater.inflate(R.layout.vote, container, false);}
		MyApp = (MyApplication) getActivity().getApplicationContext();
		
		unknown 	= (Button) 	vi.findViewById(R.id.vote_btn_unknown);
		moreInfo 	= (Button) 	vi.findViewById(R.id.vote_btn_info);
		answer_a 	= (Button) 	vi.findViewById(R.id.vote_btn_answer_a);
		answer_b 	= (Button) 	vi.findViewById(R.id.vote_btn_answer_b);
		favorite 	= (ImageView) 	vi.findViewById(R.id.vote_btn_favorite);
		photo_profile 	= (ImageView)	vi.findViewById(R.id.vote_profile_photo);
		back 		= (ImageView) 		vi.findViewById(R.id.vote_arrow_left);
		next 		= (ImageView) 		vi.findViewById(R.id.vote_arrow_right);
		answer_img_a = (ImageView) vi.findViewById(R.id.vote_img_answer_a);
		answer_img_b = (ImageView) vi.findViewById(R.id.vote_img_answer_b);
		
		// Every clickable view routes to onClick below, which tells them apart by view id.
		vi.findViewById(R.id.vote_thumb_a).setOnClickListener(this);
		vi.findViewById(R.id.vote_thumb_b).setOnClickListener(this);
		vi.findViewById(R.id.vote_alert).setOnClickListener(this);
		vi.findViewById(R.id.vote_url).setOnClickListener(this);
		vi.findViewById(R.id.vote_share).setOnClickListener(this);
		vi.findViewById(R.id.vote_name).setOnClickListener(this);
		
		answer_a.setOnClickListener(this);
		answer_b.setOnClickListener(this);
		unknown.setOnClickListener(this);
		next.setOnClickListener(this);
		back.setOnClickListener(this);
		moreInfo.setOnClickListener(this);
		favorite.setOnClickListener(this);
		photo_profile.setOnClickListener(this);
		answer_img_a.setOnClickListener(this);
		answer_img_b.setOnClickListener(this);
		
		imageLoader =        MyApplication.getImageLoader();  // This is on MyApplication
		
		return vi;
	}
	
	
		
	/**
	 * Clears the preset state so that onStart fetches the user's query list instead of showing a
	 * given query.
	 */
	public void setFragmentVote(){
		//No custom query or id list: the query list is loaded from the server on start.
		customQuery=false;
		revote=false;
		newQuery=false;
		this_query = null;
 	   queries_id_list = null;
	}
	/**
	 * With a non-null this_query, onStart shows it without a fetch; with only an id list, the id
	 * at actualPosition is fetched. newQuery makes onActivityCreated show the published dialog
	 * once.
	 */
	public void setFragmentVote(Query this_query, QueryIdList queries_id_list, boolean revote, boolean newQuery){
		this.customQuery=true;
		this.revote = revote;
		this.newQuery = newQuery;
		this.this_query = this_query;
		this.queries_id_list = queries_id_list;

	}
	/**
	 * When true, printAllValues hides both arrows and answered queries open the result screen
	 * without arrows.
	 */
	public void hideLeftRightArrows( boolean hide ){
		this.hideArrows = hide;
	}
	
	
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState ){
		super.onActivityCreated(savedInstanceState);	
		if(newQuery){
		     AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		     alert.setTitle(getActivity().getString(R.string.new_query));
		     alert.setMessage(getActivity().getString(R.string.loc_query_publicada_correctamente));
		     alert.setPositiveButton(getActivity().getString(R.string.accept), new DialogInterface.OnClickListener() {          
		         public void onClick(DialogInterface dialog, int whichButton) {
		         }
		     });        
		     alert.setIcon(R.drawable.ic_launcher);
		     alert.show();
		     // Cleared after showing, so the dialog appears only once for each setFragmentVote
		     // call that sets it.
		     newQuery=false;
		}
		// Refreshes the location that writeJSONObj adds to a vote body.
		MyApp.updateMyLocation();
	}
	
	
	/**
	 * Returns whether a user who is not logged in may still vote. At a count of 0 it shows the
	 * limit dialog and the login window and returns false. Otherwise it spends one vote: a count
	 * of 3 becomes 2, is saved, and true is returned.
	 */
	private boolean setNoRegistratedVoteCount(){
		boolean voted=false;
		
		if(MyApp.getNoRegistratedVoteCount(getActivity())==0){
			MyApp.showDialog(getActivity(), 0, 0, "Ups..", getResources().getString(R.string.max_votes_no_registrated)).show();
			MyApp.showRegisterLoginWindow(getActivity());
		} else {
			int n=MyApp.getNoRegistratedVoteCount(getActivity());
			n=n-1;
			MyApp.setNoRegistratedVoteCount(n);
			// The count is stored as a string in preferences, so it survives a restart.
			MyApp.writePreferences(getActivity(), MyApplication.P_VOTES_COUNT, String.valueOf(n), "NO_REGISTRATED");
			voted=true;
		}
		
		return voted;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		MyApp.changeButtonState( getActivity() , 23);
		super.onResume();
	}
	@Override
	public void onDestroy() {	
		this.imageLoader=null;
		super.onDestroy();
	}
	@Override
	public void onDetach() {
		// Stops the running list, favorite and query fetches before the fragment loses its
		// activity.
		cancelRunningAsync();
		super.onDetach();
	}
	@Override
	public void onStart() {
		super.onStart();
		MyApp.changeButtonState( getActivity() , 2);
		// Cancels old fetches first, so a reply from an earlier start cannot overwrite what is
		// loaded below.
		cancelRunningAsync();
		// A preset query takes precedence over a preset id list, and a preset id list over
		// fetching the user's list.
		if( this_query!=null ){ //We have a custom query.
			printAllValues(this_query);
		} else if( queries_id_list != null ){
			getQuery(queries_id_list.getIdFromPos(queries_id_list.actualPosition));
		} else {
			iniciateQueryNotDefined();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		imageLoader=null;
		((ViewGroup) vi).removeAllViews();
		vi=null;
	}


	
	/**
	 * We just cancel all the async that running on this Fragment
	 */
	private void cancelRunningAsync(){
		// Only connections in the RUNNING state are cancelled. The vote, skip, report, prefetch
		// and share requests are not touched here.
		if (APICmyQueries != null && APICmyQueries.getStatus() == AsyncTask.Status.RUNNING){ APICmyQueries.cancel(true);	}
		if (APICFavorite != null && APICFavorite.getStatus() == AsyncTask.Status.RUNNING){ APICFavorite.cancel(true);	}
		if (APICcustomQuery != null && APICcustomQuery.getStatus() == AsyncTask.Status.RUNNING){ APICcustomQuery.cancel(true);	}
	}
	
	public void iniciateQueryNotDefined(){
		//We need to call this or check if there is a vote inside the JSON cached.
	    APICmyQueries = new APIConnection( this, this.getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/myqueries/", getActivity(), "", 10 );
        APICmyQueries.execute();
	}
	
	private void loadNextQuery(){
		// Prefetches the query two positions past the cursor: at actualPosition 3, the id at
		// position 5 is requested.
		if(queries_id_list.hasMoreQueriesLoadNext()){
			APICNextquery = new APIConnection( this, this.getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/query/"+queries_id_list.getIdFromPosToString(queries_id_list.actualPosition+2)+"/" , getActivity(), null, 60 );
	        APICNextquery.execute();
		}
	}
	
	private void getQuery( int go_to ){
		// Replaces APICcustomQuery with a new request, so only the newest query reply is matched
		// and shown.
		APICcustomQuery = new APIConnection( this, this.getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/query/"+String.valueOf(go_to)+"/" , getActivity(), "", 60 );
		APICcustomQuery.execute();
		// The prefetch starts right after the current query is requested.
		loadNextQuery();
	}
	
	private void goToNextLeft(){
		// Moves the cursor back before fetching. onClick calls this only when the current query is
		// not the first.
		queries_id_list.backPositionArray();
		getQuery (queries_id_list.getIdFromPos(queries_id_list.actualPosition) );
	}
	
	private void goToNextRight() {
		// The skip is reported only for logged-in users and uses the id of the query being left,
		// before the cursor moves.
		if( MyApp.getLogedStatus() ){//we sent server notification about the skip.
			try{
			APICSkip = new APIConnection( this, this.getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/skip/", getActivity(), null, 86400);
			APICSkip.execute();
			} catch(NullPointerException e){}
		}
		
		// If no query is left, nothing happens here. The right-arrow branch in onClick handles the
		// end of the list itself.
		if ( queries_id_list.hasMoreQueries() ){
            queries_id_list.addPositionArray();
            getQuery (queries_id_list.getIdFromPos(queries_id_list.actualPosition));
		}
	}
	

	/**
	 * mchoice is "A" or "B". Because of the short circuit, a logged-in user never spends a vote
	 * from the unregistered count.
	 */
	private void answer( String mchoice ) {
		if( MyApp.getLogedStatus() || setNoRegistratedVoteCount() ){
			// Stops a second tap from sending a second vote. Both data callbacks make the buttons
			// clickable again on any reply.
			setAnswersClickable(false);
			// Drops the cached copy of this query, so the next fetch returns its state after the
			// vote.
			MyApp.getMyDbHelper().removeJson(MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/");
			APICAnswerQuery = new APIConnection( this, this.getActivity(), APIConnection.APIConnectionMethod.POST, writeJSONObj(mchoice), MyApplication.API_URL+"/query/vote/", getActivity(), "");
			APICAnswerQuery.execute();
		}
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
			case  R.id.vote_profile_photo :
			case  R.id.vote_name :
				// Opens the owner's profile using the owner id of the query on screen.
				try{
					MyApp.changeButtonState( getActivity() , 10);
			         //Go to other profile
			         MyApp.goProfile(getActivity(), false, String.valueOf(this_query.owner.id), 1);
				} catch(NullPointerException e){e.printStackTrace();} 
				  catch(Exception e1){e1.printStackTrace();}
			break;
			
			case  R.id.vote_btn_favorite :
				// Works only when the id at the cursor is not -1. The path ends in "0" to unmark a
				// favorite and in "1" to mark one.
				if( queries_id_list.getIdFromPos(queries_id_list.actualPosition) != -1){
			         APICFavorite = new APIConnection( this, this.getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/mark/favorite/"+( fav ? "0" : "1" )+"/", getActivity(), "" );
			         APICFavorite.execute();
				}
			break;
			
			case  R.id.vote_share :
				if( queries_id_list.getIdFromPos(queries_id_list.actualPosition) != -1){
					// Kept in a field so the Facebook callback can ask for permissions through the
					// same dialog.
					shareDialog = new ShareDialog( this, getActivity(), this_query.title, this_query.q_url, savedInstanceVote, vi.findViewById(R.id.vote_share), getFbCallBack(), false );
					MyApp.setshare(shareDialog);
				}
			break;
			   
			case R.id.vote_url:
				// The link opens in MyWebView only when the query has a non-empty URL.
				if( !this_query.url.equals("")){
					Intent i = new Intent();
					i.setClass(getActivity(), MyWebView.class);
					i.putExtra("LINKEDIN", false);
					i.putExtra("URL", this_query.url);
					i.putExtra("QUESTION", this_query.title);
					startActivity(i);
				}
			break;
			
			case R.id.vote_btn_unknown :
				// The first tap explains the option and highlights the button, and the second tap
				// reverts it. The mode is sent as "anonymous" with the vote.
				if ( unknownMode == 0 ) {
					MyApp.showDialog(getActivity(), R.string.mask, R.string.query_unknown_popup, null, null).show();
					unknown.setBackgroundResource(R.drawable.vote_btn_bg_on);
					unknown.setTextColor(this.getActivity().getResources().getColor(R.color.white));
					unknownMode = 1;
				} else {
					unknown.setBackgroundResource(R.drawable.vote_btn_bg_off);
					unknown.setTextColor(this.getActivity().getResources().getColor(R.color.vote_btn_bg));
					unknownMode = 0;
				}
			break;
			case R.id.vote_btn_info :  
				if ( moreInfoMode == 0 ) {
					moreInfo.setBackgroundResource(R.drawable.vote_btn_bg_on);
				  	moreInfo.setTextColor(Color.WHITE);
				  	((LinearLayout) vi.findViewById(R.id.vote_llout_more_info)).setVisibility(View.VISIBLE);
				  	((LinearLayout) vi.findViewById(R.id.vote_llout_more_info)).bringToFront();
				  	moreInfoMode = 1;
				} else {
					moreInfo.setBackgroundResource(R.drawable.vote_btn_bg_off);
			  		moreInfo.setTextColor( getResources().getColor( R.color.vote_btn_bg) );
			  		((LinearLayout)vi.findViewById(R.id.vote_llout_more_info)).setVisibility(View.GONE);
			  		moreInfoMode = 0;
				}
		    break;
		    
		    case R.id.vote_img_answer_a:
					// The left image shows the query's global image in full screen when it has
					// one, otherwise choice A's large image.
					if ( this_query.image != null && !this_query.image.equals("") ) {
						try {
							MyApp.showBitmapToFullScreen(getActivity(), 
									MyApplication.API_URL_SERVER+this_query.image_big, 
									MyApplication.API_URL_SERVER+this_query.image_big, 
									imageLoader);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ( this_query.choiceA_image!=null && !this_query.choiceA_image.equals("") ) {
					try {
						MyApp.showBitmapToFullScreen(getActivity(), 
								MyApplication.API_URL_SERVER+this_query.choiceA_image_big, 
								MyApplication.API_URL_SERVER+this_query.choiceA_image_big, 
								imageLoader);
					} catch (Exception e) { }
				}
			break;
			case R.id.vote_img_answer_b:
					// The right image is visible only when both choices have images, as set in
					// printAllValues.
					try {
						MyApp.showBitmapToFullScreen(getActivity(), 
								MyApplication.API_URL_SERVER+this_query.choiceB_image_big, 
								MyApplication.API_URL_SERVER+this_query.choiceB_image_big, 
								imageLoader);
					} catch (Exception e) { }
				break;
			case  R.id.vote_alert :  
				badQuery();
			break;
			case  R.id.vote_thumb_a :
			case  R.id.vote_btn_answer_a :
				answer("A");
			break;
			case  R.id.vote_thumb_b :
			case  R.id.vote_btn_answer_b :
				answer("B");
			break;
			case  R.id.vote_arrow_right :
				 // At the end of the list, the cursor is put one past the last index: with 5 ids
				 // it becomes 5. The end message and the back arrow are shown and the next arrow
				 // is hidden.
				 if(!queries_id_list.hasMoreQueries()){
					 queries_id_list.actualPosition = queries_id_list.id_list.size();
					 vi.findViewById(R.id.no_hay_mas).setVisibility(View.VISIBLE);
					 next.setVisibility(View.INVISIBLE);
					 back.setVisibility(View.VISIBLE );
				 } else {
					goToNextRight();
				 }
			break;
			case  R.id.vote_arrow_left :
				// On the first query the left arrow does nothing. Otherwise it hides the end
				// message and steps back.
				if(!queries_id_list.isFirstQuery()){
					vi.findViewById(R.id.no_hay_mas).setVisibility(View.GONE);
					goToNextLeft();
				} 
			break;
		 }
	}

	@Override
	public void onDataArrival(APIConnection apiConnection, JSONObject jason, JSONArray jasonArray, int httpResponseCode) {
		super.onDataArrival(apiConnection, jason,jasonArray, httpResponseCode);
		// Any reply makes the answers clickable again, even one that fails the status check.
		setAnswersClickable(true);
		if(!onDataArrivalStatus()){
			hideDialog(apiConnection.prog_msg);
		}
	}
	
	@Override
	public void saveOnDbDOM(APIConnection apiConnection, long now, long savedFor, String url) {
		// Opens a new helper for each call and closes it at the end.
		MyDbHelper mdb = new MyDbHelper( getActivity().getApplicationContext() );
		// Stores the current field value, not the raw reply, under url, expiring at now plus
		// savedFor.
		if ( apiConnection == APICcustomQuery ){
			String json = MyApp.gson.toJson(this_query);
			mdb.insertJson(url, json, now, savedFor, now+savedFor);
		} else if ( apiConnection == APICmyQueries ){
			String json = MyApp.gson.toJson(queries_id_list);
			mdb.insertJson(url, json, now, savedFor, now+savedFor);
		}
		mdb.closeIfOpen();
	}
	
	@Override
	public void onDataArrivalDOM(APIConnection apiConnection, Reader reader, int HttpResponseCode) {
		// The HTTP status is checked before the reader is parsed below.
		checkHttpStatus( HttpResponseCode, reader);
		setAnswersClickable(true);
		
		if(!onDataArrivalStatus()){
			hideDialog(apiConnection.prog_msg);
		} else {
		// Branches match the connection by reference. A reply from an instance no longer held in
		// any field falls through all of them and is ignored.
		if ( apiConnection==APICcustomQuery ){
				this_query  = MyApp.gson.fromJson(reader, Query.class);
    			// A non-empty yourvote means the user has already answered, so the result screen
    			// opens instead of the voting view.
    			if( !this_query.yourvote.equals("") ){ // IF is voted...:  We go to the result layout... 
    				if(hideArrows){
    					MyApp.goResultHideArrows(getActivity(), true, this_query, queries_id_list, false);
    				} else {
    					MyApp.goResult(getActivity(), true, this_query, queries_id_list, false);
    				}
        		} else { 
        			printAllValues( this_query ); //No voted...
        		}
		        hideDialog("");
			} else if ( apiConnection == APICmyQueries ){
					queries_id_list = MyApp.gson.fromJson(reader, QueryIdList.class);
					//This is were we set the first actual query...
					queries_id_list.actualPosition=0;
					getQuery(queries_id_list.getIdFromPos(0));
			} else if ( apiConnection == APICAnswerQuery ){
				    AnswerQuery answer = MyApp.gson.fromJson(reader, AnswerQuery.class);
				    // Resets the anonymous toggle, so the next query starts out not anonymous.
				    unknownMode = 0;
				     
				    // Merges the server's awards and choice into the local query and clears
				    // can_revote before it goes to the result screen.
				    this_query.awards  = answer.awards;
				    this_query.yourvote = answer.choice;
				    this_query.can_revote = 0;
				    hideDialog("");
				    onResultBack();
			} else if ( apiConnection == APICNextquery) {
						Query query_tmp  = MyApp.gson.fromJson(reader, Query.class);
						boolean hayImagenA=false,hayImagenB=false,hayImagenGlobal=false;
						// Picks images by the same rule as printAllValues, but calls load_image
						// with no target view, so they are requested before the query is shown.
						hayImagenA = ( query_tmp.choiceA_image.equals("") ? false : true );
						hayImagenB = ( query_tmp.choiceB_image.equals("") ? false : true );
						hayImagenGlobal = ( query_tmp.image.equals("") ? false : true );
						if ( hayImagenA && hayImagenB ){
							MyApp.load_image( getActivity(), imageLoader, null, null, MyApplication.API_URL_SERVER+query_tmp.choiceA_image_big, 0, false, false, false );
							MyApp.load_image( getActivity(), imageLoader, null, null, MyApplication.API_URL_SERVER+query_tmp.choiceB_image_big, 0, false, false, false );
						} else if (hayImagenGlobal){
							MyApp.load_image(getActivity(), imageLoader, null, null, MyApplication.API_URL_SERVER+query_tmp.image_big, 0, false, false, false);
						}
						//Store next query.
						long now = System.currentTimeMillis();
					    // Stored under the prefetch URL, which has the same /query/<id>/ form that
					    // getQuery requests. It expires at now plus saved_for.
					    MyApp.getMyDbHelper().insertJson(APICNextquery.url, MyApp.gson.toJson(query_tmp), now, APICNextquery.saved_for, now+ APICNextquery.saved_for);
			} else 	if ( apiConnection == APICFavorite){
				   this_query  = MyApp.gson.fromJson(reader, Query.class);
				   // Updates the cached copy of the query, so a later load shows the new favorite
				   // state.
				   MyApp.getMyDbHelper().updateJson(MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/", MyApp.gson.toJson(this_query));
				   if (this_query.is_favorite) {
					   fav=true;
					   favorite.setBackgroundResource(R.drawable.result_star_on);
					   // The analytics event is sent only when the query becomes a favorite, not
					   // when it is unmarked.
					   Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,MyApp.setPiwikUrl("/window/new_favorite/Q"+String.valueOf(this_query.id)), getActivity());
					   Piwik.execute();
				   } else {
					   fav=false;
					   favorite.setBackgroundResource(R.drawable.result_star_off);
				   }
				   hideDialog("");
				   // Offers to share. Accepting clicks the share view in code, which runs the
				   // vote_share branch of onClick.
				   final Dialog dialog = new Dialog( getActivity(), R.style.SetdartDialog);
				   dialog.setContentView(R.layout.popup);
		        	
				    Button closeButton = (Button) dialog.findViewById(R.id.popup_close);
					Button cancelButton = (Button) dialog.findViewById(R.id.popup_cancell);
				    TextView title = (TextView) dialog.findViewById(R.id.popup_title);
				    TextView msg = (TextView) dialog.findViewById(R.id.popup_msg);
				    title.setText(" ");
				    msg.setText(getResources().getString(R.string.loc_has_marcado_favorito_deseas_compartir));
				    cancelButton.setVisibility(View.VISIBLE);
				    cancelButton.setText(getResources().getString(R.string.maybe_later));
				    closeButton.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	vi.findViewById(R.id.vote_share).performClick();
				        	dialog.dismiss();
				        }
				    });
				    cancelButton.setOnClickListener(new View.OnClickListener() {
				        public void onClick(View v) {
				        	dialog.dismiss();
				        }
				    });
				    dialog.show();
			} else 	if ( apiConnection == APICDelete){
				hideDialog("");
				// Removes the deleted query and the user's list from the cache before returning to
				// the vote screen, so neither is served stale.
				MyApp.getMyDbHelper().removeJson(MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/");
				MyApp.getMyDbHelper().removeJson(MyApplication.API_URL+"/user/myqueries/");
				MyApp.goVote(getActivity(), true, false);
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.loc_query_successfully_deleted), Toast.LENGTH_LONG).show();
			} else 	if ( apiConnection == APICExpired){
				hideDialog("");
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.loc_expired_query_realizada), Toast.LENGTH_LONG).show();
			} else 	if ( apiConnection == APICBad){
				hideDialog("");
				Toast.makeText(getActivity(), getResources().getString(R.string.flag_denaunce), Toast.LENGTH_SHORT).show();
			} else 	if ( apiConnection == APICAbusive){
				hideDialog("");
				Toast.makeText(getActivity(), getResources().getString(R.string.flag_wrong), Toast.LENGTH_SHORT).show();
			} else 	if ( apiConnection == APIShare){
				hideDialog("");
				try{
					((MainActivity) getActivity()).updateStatus();
					} 
				catch(NullPointerException e){
					e.printStackTrace();
				} 
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	
	}
	
	@Override
	public void beforeLoading(APIConnection apiConnection) {
		// Shows progress only for connections that carry a message. A connection whose prog_msg is
		// null loads without a progress display.
		if( apiConnection.prog_msg != null ){
			super.beforeLoading(apiConnection);
		}
	}
	
	@Override
	public void afterLoading(APIConnection apiConnection) { }
	
	/**
	* On result back. 
	*/
	protected void onResultBack(){
		// Refreshes the votes left, opens the result screen with the updated query, then records
		// the vote for analytics.
		MyApp.updateVotesLeft(getActivity());
		if(hideArrows){
			MyApp.goResultHideArrows(getActivity(), true, this_query, queries_id_list, true);
		} else {
			MyApp.goResult(getActivity(), true, this_query, queries_id_list, true);
		}
		Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,MyApp.setPiwikUrl("/event/vote/Q"+String.valueOf(this_query.id)), getActivity());
		Piwik.execute();
	}
	
	/**
	 * Fills the voting view from the given query. An exception in the first block skips the rest
	 * of that block, but the buttons and arrows block below still runs.
	 */
	private void printAllValues( Query jason ){
		
		boolean hayImagenA=false,hayImagenB=false,hayImagenGlobal=false;
		
		try{
		    photo_profile.setTag( String.valueOf(jason.getowner().id) );
		    MyApp.load_image( getActivity(), imageLoader, photo_profile, String.valueOf(jason.getowner().id), MyApplication.API_URL_SERVER+jason.getowner().avatar, 0 , true);
		    
		    MyApp.setBoldSpan(((TextView) vi.findViewById(R.id.vote_name))
		    		,jason.getowner().fullname +" "+ getResources().getString(R.string.home_he_asked) + "\n" + jason.timeago
		    		,0,jason.getowner().fullname.length());
		               
			((TextView) vi.findViewById(R.id.vote_question)).setText(jason.title);
			((TextView) vi.findViewById(R.id.vote_url)).setText(jason.url);
			((TextView) vi.findViewById(R.id.vote_category)).setText(jason.categories_labels);  
			
		
		    // With images for both choices, both image views are used. With only a global image,
		    // the second view is hidden. With neither, a default picture is shown.
		    hayImagenA = ( jason.choiceA_image.equals("") ? false : true );
	    	hayImagenB = ( jason.choiceB_image.equals("") ? false : true );
	    	hayImagenGlobal = ( jason.image.equals("") ? false : true );
	    	
	    	if ( hayImagenA && hayImagenB ){
	    		MyApp.load_image( getActivity(), imageLoader, answer_img_a, null, MyApplication.API_URL_SERVER+jason.choiceA_image_big, 0, false );
	    		MyApp.load_image( getActivity(), imageLoader, answer_img_b, null, MyApplication.API_URL_SERVER+jason.choiceB_image_big, 0, false );
	    		answer_img_b.setVisibility(View.VISIBLE);
	    	} else if (hayImagenGlobal){
	    		MyApp.load_image(getActivity(), imageLoader, answer_img_a, null, MyApplication.API_URL_SERVER+jason.image_big, 0, false);
	    		answer_img_b.setVisibility(View.GONE);
	    	} else {
	    		answer_img_a.setImageBitmap( imageLoader.decodeBitmapFromResource(getResources(), R.drawable.vote_qd_wall_black ,200, 200) );
	    		
	    		answer_img_b.setVisibility(View.GONE);
	    	}
		    
		} catch(Exception e) {	}
		
		boolean hayTextoA=false, hayTextoB=false;
	    try{
			hayTextoA = ( jason.choiceA_name.equals("") ? false : true );
			hayTextoB = ( jason.choiceB_name.equals("") ? false : true );
			// With text for both choices, text buttons are shown: medium ones beside images and
			// large ones without. Otherwise the thumb buttons replace them.
			if( hayTextoA && hayTextoB ){
	            if ( (hayImagenA && hayImagenB) || hayImagenGlobal ){
	            	setThumbSquareButton(false);
	            } else {
	            	setBigSquareButton();
	            }
	            //All this is if we have text on our buttons.
	            answer_a.setText(jason.choiceA_name);
	            answer_b.setText(jason.choiceB_name);
	            answer_a.setPadding(10, 10, 10, 10);
	            answer_b.setPadding(10, 10, 10, 10);
			
		    } else {
		    	setThumbSquareButton(true);
			    answer_a.setText("");
			    answer_b.setText("");
		    }
		    favorite.setBackgroundResource ( jason.is_favorite ? R.drawable.result_star_on : R.drawable.result_star_off );
		    fav = jason.is_favorite;
		    
     		if(hideArrows){
     			back.setVisibility(View.INVISIBLE );
     			next.setVisibility(View.INVISIBLE );
     		} else {
	    		// The back arrow is hidden on the first query.
	    		if (queries_id_list.isFirstQuery()) {
	    			back.setVisibility(View.INVISIBLE );
	    		} else {
	    			back.setVisibility(View.VISIBLE );
	    		}
	    		
	    		// With no ids, next is hidden. It is shown while actualPosition+1 is at most the
	    		// size (size 4, position 3 gives 4 <= 4), and in any other case it keeps its
	    		// current state.
	    		if ( queries_id_list.id_list.size() == 0 ) {
	    			next.setVisibility(View.INVISIBLE );
	    		} else if ( queries_id_list.actualPosition+1 <= queries_id_list.id_list.size() ) {
	    			next.setVisibility(View.VISIBLE );
	    		} 
     		}
		} catch(Exception e) {	}
					
		// Uses this_query.id, not the id of the query passed in.
		Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,MyApp.setPiwikUrl("/window/vote/Q"+String.valueOf(this_query.id)), getActivity());
		Piwik.execute();
	}

	/**
	 * true shows the thumb buttons in place of the text buttons. false shows medium green and blue
	 * text buttons and hides the thumbs.
	 */
	private void setThumbSquareButton( boolean isTextEmtpy ){
		if( isTextEmtpy ){
			answer_a.setVisibility(View.GONE);
    		answer_b.setVisibility(View.GONE);
    		vi.findViewById(R.id.vote_thumb_a).setVisibility(View.VISIBLE);
    		vi.findViewById(R.id.vote_thumb_b).setVisibility(View.VISIBLE);
		} else {
			answer_a.setVisibility(View.VISIBLE);
        	answer_b.setVisibility(View.VISIBLE);
        	vi.findViewById(R.id.vote_thumb_a).setVisibility(View.GONE);
    		vi.findViewById(R.id.vote_thumb_b).setVisibility(View.GONE);
    		answer_a.setBackgroundResource(R.drawable.nine_vote_bg_btn_mid_green);
    		answer_b.setBackgroundResource(R.drawable.nine_vote_bg_btn_mid_blue);
		}
	}

	/**
	 * Large green and blue text buttons, used when the choices have text but no images.
	 */
	private void setBigSquareButton(){
		vi.findViewById(R.id.vote_thumb_a).setVisibility(View.GONE);
    	vi.findViewById(R.id.vote_thumb_b).setVisibility(View.GONE);
    	answer_a.setVisibility(View.VISIBLE);
    	answer_b.setVisibility(View.VISIBLE);
    	answer_b.setBackgroundResource(R.drawable.nine_vote_bg_btn_blue);
		answer_a.setBackgroundResource(R.drawable.nine_vote_bg_btn_green);
	}
	
	/**
	 * Covers both the text buttons and the thumb buttons, since either set can be the one on
	 * screen.
	 */
	private void setAnswersClickable( boolean click ){
		answer_a.setClickable(click);
		answer_b.setClickable(click);
		vi.findViewById(R.id.vote_thumb_a).setClickable(click);
		vi.findViewById(R.id.vote_thumb_b).setClickable(click);
	}
	
	private void badQuery() {
		List<String> items = new ArrayList<String>();
		items.add(getString(R.string.denaunce));
		items.add(getString(R.string.rong_category));
		items.add(getString(R.string.loc_has_expired_query));
		// The delete option is added only when the current user owns the query, so index 3 exists
		// only for the owner.
		if ( (String.valueOf(this_query.owner.id).equals(MyApp.getMyId()))) {
			items.add(getString(R.string.loc_delete_query));
		}
		CharSequence[] bad = items.toArray(new String[items.size()]);
		AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity());
		qalert.setTitle(getString(R.string.choose_option));
		qalert.setItems(bad, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, final int which) {
				 // which matches the order the items were added: abusive, wrong category, expired,
				 // then delete.
				 if ( which == 0 ) {
						 APICAbusive = new APIConnection( FragmentVote.this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/mark/abusive/", getActivity(), ""); 
						 APICAbusive.execute();
						 
						 Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,MyApp.setPiwikUrl("/event/report_abusive_query/Q"+String.valueOf(this_query.id)), getActivity());
						 Piwik.execute();
				 } else if ( which == 1 ) {
					 APICBad = new APIConnection( FragmentVote.this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/mark/wrong_category/", getActivity(), ""); 
					 APICBad.execute();
					 Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,MyApp.setPiwikUrl("/window/report_wrong_category/Q"+String.valueOf(this_query.id)), getActivity());
					 Piwik.execute();
				 } else if ( which == 2 ) {
				   	 APICExpired = new APIConnection( FragmentVote.this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/mark/expired/1", getActivity(), ""); 
				  	 APICExpired.execute();
				 } else if ( which == 3 ) {
					// Deleting asks for confirmation, and only the accept button sends the delete
					// request.
					AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity());qalert.setTitle(getString(R.string.loc_delete_query));qalert.setMessage(getString(R.string.loc_estas_seguro));qalert.setPositiveButton(getString(R.string.accept),new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialogBox, int id) {
							 APICDelete = new APIConnection( FragmentVote.this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/delete/", getActivity(), ""); APICDelete.execute();}});qalert.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialogBox, int id) {}});qalert.show();
				 }
		     }  
		 });
		 qalert.show();
	}
	
	/**
	 * Builds the vote body: query id, choice and anonymous flag as strings, plus lat and lng as
	 * numbers when known.
	 */
	private JSONObject writeJSONObj( String ch ) {
		    JSONObject json = new JSONObject();
		    try {
			         json.put("query_id", String.valueOf(this_query.id));
			         json.put("choice", ch.toString());
			         json.put("anonymous", String.valueOf(unknownMode));
			         //The location is only sent when it is not -1
			         if( MyApp.getLatitude() != -1 ) { json.put("lat", Double.valueOf( String.format( "%.8f", MyApp.getLatitude() ).replace(",", ".")));	}
			         // String.format uses the default locale, which may write a decimal comma. The
			         // comma is replaced so Double.valueOf can parse it: 40.4168 becomes
			         // "40.41680000".
			         if( MyApp.getLongitude() != -1 ){ json.put("lng",Double.valueOf(String.format("%.8f", MyApp.getLongitude()).replace(",", ".")));	}
		    		} catch (JSONException e) {}
		    return json;
    	}
	
    private Request.Callback getFbCallBack() {
	  	 return new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();
				// An error with code 200 asks for permissions again, and any other error is
				// ignored.
				if (error != null) {
					if (error.getErrorCode() == 200) {
						shareDialog.askForPermissions();
					}
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "Published OK", Toast.LENGTH_LONG).show();
					// After a successful post, logged-in users also report the share to the
					// server, tagged "FACEBOOK".
					if( MyApp.getLogedStatus() ){
						  JSONObject jo = new JSONObject();
						  try {
							jo.put("query_id", String.valueOf(this_query.id));
							jo.put("extra_info","FACEBOOK");
							APIShare = new APIConnection( FragmentVote.this, getActivity(), APIConnection.APIConnectionMethod.POST, jo, MyApplication.API_URL_SERVER+"/user/social_share/", getActivity(), null);
							APIShare.execute();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Clears the stored share dialog only after a successful post.
					MyApp.setshare(null);
				}
			}
		 };
  	}
}
