/*
 * Shows the result screen for one query: the answer percentages and pie image, the asker, a
 * country map and a panel of followed or following users split by the side they voted, with a
 * paged comment list under a shared header. A QueryIdList given through setFragmentResult decides
 * which query id is fetched, and the arrow taps move its position and fetch again. Each server
 * call goes through an APIConnection kept in a field, and onDataArrivalDOM and onDataArrival pick
 * their branch by comparing the incoming connection with those fields, so a reply from a
 * connection that has since been replaced matches no branch. printValues fills the header from
 * this_query and hands its comment list to the nested adapter, whose like, unlike and delete taps
 * come back through CommentsLikeInterface.
 */
package com.sollelio.querydayapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollelio.querydayapp.dom.Award;
import com.sollelio.querydayapp.dom.Comment;
import com.sollelio.querydayapp.dom.Query;
import com.sollelio.querydayapp.dom.QueryIdList;
import com.sollelio.querydayapp.helpers.HelperWebView;
import com.sollelio.querydayapp.helpers.ImageLoader;
import com.sollelio.querydayapp.helpers.MyDbHelper;
import com.sollelio.querydayapp.interfaces.CommentsLikeInterface;
import com.sollelio.querydayapp.social.ShareDialog;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose lifecycle drives the flow: setFragmentResult has to run before onStart, because
 * onStart reads this_query, queries_id_list and recently_voted; onCreateView inflates vi and
 * lv_header only when those fields are still null, and the header views it finds are reused by
 * every later method.
 */
@SuppressLint("SetJavaScriptEnabled")
public class FragmentResult extends BaseFragment implements CommentsLikeInterface {
    /**
     * Filled in onStart after a fresh vote and read by printValues instead of yourvote when the
     * user is not logged in; while it is still empty, an unregistered user gets the side B
     * display, because only "A" counts as side A.
     */
    private String answer_no_registered = ""; // What the user had put when he was not registered

	private ListView lv; // List view of comments
	private LazyCommentAdapter CommentAdapter; // Custom adapter for comment list
	/**
	 * Set from this_query.comments in printValues and given to the adapter by reference, so pages
	 * appended by addData also land in this_query.comments.
	 */
	List<Comment> commentList;
	private TextView comments_number; // Comments number
	private EditText commentBox; // Comment input box
	private Button commentBtn,  more_info, revote; // Comment Button
	private LinearLayout llout_a, llout_b; // Layout for thumbs in center
	private TextView answer_a_cent, answer_b_cent; // Layout for percentages in cake center
	private ImageView answer_a_img, answer_b_img, answer_middle, back, photo, next, favorite; // Imageviews. Back is LEFT arrow, next is RIGHT arrow
	private ProgressBar bar; // Progress bar from webview
	boolean registered;
	/**
	 * Bundle received in onActivityCreated, kept only to be handed to ShareDialog when the share
	 * button is tapped.
	 */
	private Bundle savedInstanceVote; // Save for voting
	public ImageLoader imageLoader; // ImageLoader
	private ShareDialog shareDialog; // Dialog to share on FB
	private MyApplication MyApp; // Main Application
	/**
	 * Not null only between onStart after a fresh vote and the next printValues, which moves it
	 * onto this_query.awards and sets it back to null.
	 */
	public List<Award> my_awards; // Awards list
	Query this_query; // Query with the results of this
	View lv_header; // ListView header
	private int lvPos = 0; // Last position shown in the ListView
	/**
	 * One field per kind of request; each is replaced when that request is made again, and the
	 * data callbacks route replies by reference equality with these fields.
	 */
	private APIConnection APICcustomQuery, APICFavorite, APICCommentQuery, APICDeleteComment, APICAbusive, APICBad, APIShare, APICDelete, APICExpired, apiCNextPageComment, apiCCountry, apiCUser, APICBandosFollowers, APICBandosFollowing;
	/**
	 * Baseline gap between the root view height and the result container height, from
	 * getAlturaHeaders; zero means not measured yet, and the layout listener subtracts it so that
	 * only extra shrinking counts as the keyboard.
	 */
	int alturaHeaders = 0;
	View vi; // Layout of this FragmentResult
	QueryIdList queries_id_list; // Queries id list
	private APIConnectionPiwik Piwik; // Piwik API connection
	/**
	 * Cleared by printValues, so the keyboard listener only starts changing the button state once
	 * a result has been drawn.
	 */
	private boolean start_up = true; // On start for the FIRST time avoid keyboard alert
	/**
	 * Flipped on each tap of the info button; true while the extra-info panel is visible.
	 */
	private boolean moreInfoMode = false; // Status of the more information button
	/**
	 * Starts true so scrolling cannot ask for a page before printValues sets it false; it also
	 * stays true once no pages are left, which stops onScroll from asking again.
	 */
	boolean lookingForMore = true; // True while a page of comments is being loaded
	/**
	 * Set in printValues from can_revote == 1; decides whether the revote tap opens the vote
	 * screen or shows a dialog.
	 */
	boolean canRevote = false;
	// Country chooser in info
	private String[] items;
	/**
	 * items holds the names for the country dialog, and countryArray holds the country objects;
	 * countryDialog maps item index which to countryArray entry which-1, with index 0 meaning the
	 * whole world.
	 */
	private JSONArray countryArray;
	// Map country chooser
	private String countryChoosenName, countryChoosenImg, countryChoosenCode;
	/**
	 * Assigned only when the map panel is opened; setWebView needs it, and onDestroyView destroys
	 * it.
	 */
	private HelperWebView wv; // Map WebView
	private APIConnection apiCFollowUser;
	/**
	 * Set through setFragmentResult; onStart then keeps the passed query's awards and vote before
	 * fetching again, and printValues clears it after deciding on the follow popup.
	 */
	private boolean recently_voted = false;
	/**
	 * When true, setArrows hides both arrows and the revote tap goes through goVoteHideArrows.
	 */
	private boolean hideArrows = false;
	
	/**
	 * Loads the next comment page when the last row of the list comes into view.
	 */
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the header row: with 10 comments loaded, firstVisibleItem 4
            // plus visibleItemCount 7 gives 11, which equals the total of 11 and triggers a load.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if((lastInScreen == totalItemCount) && lookingForMore == false){
            	// The flag is raised before the request so that the many scroll callbacks that
            	// follow do not send the same page again; the DOM callback lowers it when the page
            	// arrives.
            	lookingForMore = true;
                // When no pages are left the flag stays raised, so later scrolls do nothing.
                if(this_query.hasMoreComments() == true){
                    // Asks for page comment_page + 1; for example, with comment_page 2 the URL
                    // ends in /comments/page/3/.
                    apiCNextPageComment = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
                    		MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/comments/page/"+String.valueOf(this_query.comment_page+1)+"/", getActivity(),"",60);
                    apiCNextPageComment.execute();
                }
            }
		}
	};

    /**
     * Finds the widgets, registers the click targets that live in vi, and installs the keyboard
     * listener and an empty comment adapter. Header widgets are looked up in lv_header, because
     * the header is added as the first row of the list.
     */
    @SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Empties the container first so that views from an earlier inflation are not left stacked
		// in it.
		if (container != null) container.removeAllViews();
        if (vi == null) vi = inflater.inflate(R.layout.result, container, false);
        if (lv_header == null) lv_header = getActivity().getLayoutInflater().inflate(R.layout.result_header, null, false);
		lv = (ListView) vi.findViewById(R.id.result_cake_list_comments);
		// The header becomes list position 0, so comments start at position 1; the comments tap in
		// onClick relies on this.
		lv.addHeaderView(lv_header);
		MyApp = (MyApplication) getActivity().getApplicationContext();
		imageLoader = MyApplication.getImageLoader();
		// Get results elements
		llout_a = (LinearLayout) lv_header.findViewById(R.id.result_llout_thumb_a_center);
		llout_b = (LinearLayout) lv_header.findViewById(R.id.result_llout_thumb_b_center);
		answer_a_cent = (TextView) lv_header.findViewById(R.id.result_cake_number_answer_a);
		answer_b_cent = (TextView) lv_header.findViewById(R.id.result_cake_number_answer_b);
		comments_number = (TextView) lv_header.findViewById(R.id.result_cake_number_comments);
		photo = (ImageView) lv_header.findViewById(R.id.result_cake_photo);
		favorite = (ImageView) lv_header.findViewById(R.id.result_cake_favorite);
		answer_a_img = (ImageView) lv_header.findViewById(R.id.result_cake_img_answer_a);
		answer_b_img = (ImageView) lv_header.findViewById(R.id.result_cake_img_answer_b);
		back = (ImageView) lv_header.findViewById(R.id.result_arrow_left);
		next = (ImageView) lv_header.findViewById(R.id.result_arrow_right);
		answer_middle = (ImageView) lv_header.findViewById(R.id.result_cake_img_answer_middle);
		bar = (ProgressBar) lv_header.findViewById(R.id.result_web_progressbar);
		// Comment elements
		commentBox = (EditText) vi.findViewById(R.id.result_comment_msg);
		commentBtn = (Button) vi.findViewById(R.id.result_comment_btn);
		revote = (Button) vi.findViewById(R.id.result_cake_vote);
		more_info = (Button) lv_header.findViewById(R.id.result_btn_info);
		// Set popups click events
		vi.findViewById(R.id.result_bandos_dropdown_chooser).setOnClickListener(this);
		vi.findViewById(R.id.result_bandos_volver).setOnClickListener(this);
		vi.findViewById(R.id.result_cake_img_comments).setOnClickListener(this);
		vi.findViewById(R.id.result_back_map).setOnClickListener(this);
		vi.findViewById(R.id.result_web_country_linear).setOnClickListener(this);
		vi.findViewById(R.id.result_arrow_left3).setOnClickListener(this);
		lv.setOnScrollListener(scrollListener); // Set lisener for comments
		
		// The remaining votes are refreshed only for a logged-in user.
		if(MyApp.getLogedStatus() == true) MyApp.updateVotesLeft(getActivity());
		// Detect keyboard
		final View activityRootView = vi.findViewById(R.id.result_container);
		// Watches every layout pass to tell whether the soft keyboard is open, by how much the
		// result container is shorter than the root view.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (alturaHeaders == 0) alturaHeaders = getAlturaHeaders(); // Results printed before the first layout measured no baseline: take it now
				// For example, root 1920, container 1100 and baseline 180 give 640, which is above
				// 100, so state 22 is passed; a difference of 100 or less passes 23.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight() - alturaHeaders; // Check if keyboard opens
				if(start_up == false){ // On start avoid showing the change btn
					if (heightDiff > 100){
						MyApp.changeButtonState(getActivity(), 22);
					}else{
						MyApp.changeButtonState(getActivity(), 23);
					}
				}
			}
		});
		
		// Created with no data; printValues hands it the comment list later.
		CommentAdapter = new LazyCommentAdapter(getActivity());
    	CommentAdapter.setInterface(this); // Set communication with this fragment, for when the user likes a comment
		lv.setAdapter(CommentAdapter);
        return vi;
	}

    /**
     * Runs after onCreateView, so the widget fields are already set; it keeps the saved state for
     * sharing and sends the header click targets to onClick.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "InflateParams" })
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	savedInstanceVote = savedInstanceState;
		super.onActivityCreated(savedInstanceState);
		MyApp = (MyApplication) getActivity().getApplicationContext();
        imageLoader = MyApplication.getImageLoader();
        registered = MyApp.getLogedStatus();
        // Set click listener
        lv_header.findViewById(R.id.result_alert).setOnClickListener(this);
        lv_header.findViewById(R.id.result_cake_map).setOnClickListener(this);
		lv_header.findViewById(R.id.result_cake_share).setOnClickListener(this);
		lv_header.findViewById(R.id.result_cake_comments).setOnClickListener(this);
		lv_header.findViewById(R.id.result_cake_number_comments).setOnClickListener(this);
		lv_header.findViewById(R.id.result_cake_bandos).setOnClickListener(this);
		lv_header.findViewById(R.id.result_arrow_right2).setOnClickListener(this);
		lv_header.findViewById(R.id.result_cake_bandos_img_answer_middle).setOnClickListener(this);
		lv_header.findViewById(R.id.result_cake_bandos_img_answer_a).setOnClickListener(this);
		lv_header.findViewById(R.id.result_cake_bandos_img_answer_b).setOnClickListener(this);
		next.setOnClickListener(this);
		lv_header.findViewById(R.id.result_arrow_left2).setOnClickListener(this);
		back.setOnClickListener(this);
		lv_header.findViewById(R.id.result_url).setOnClickListener(this);
		answer_a_img.setOnClickListener(this);
		answer_b_img.setOnClickListener(this);
		answer_middle.setOnClickListener(this); // On middle click
		photo.setOnClickListener(this);
		commentBtn.setOnClickListener(this);
		favorite.setOnClickListener(this);
		more_info.setOnClickListener(this);
		revote.setOnClickListener(this);
	}

	@Override
	public void onPause() {
		lvPos = lv.getFirstVisiblePosition(); // Save LV scroll position
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (lv.getAdapter() == null) lv.setAdapter(CommentAdapter); // Reset adapter to show comments, if el adapter is null for some reason
		if(this_query != null){ // Just voted? viene from voting!
			if(recently_voted == true){
				 my_awards = this_query.awards; // Update awards IF the query is RECENTLY voted
				 answer_no_registered = this_query.yourvote; // The side just chosen, shown to a user who is not registered
				// The fetched query arrives in onDataArrivalDOM, which calls printValues, and that
				// is where my_awards is moved onto the new query.
				getQuery(queries_id_list.actualPosition); // Get new query from API
			} else{
				printValues();
			}	
		}else{ // No query yet: get it from the API
			getQuery(queries_id_list.actualPosition);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	}
	
	/**
	 * Releases the views, the web view and the adapter's references. The two cake images are
	 * cleared through getView() before super.onDestroyView(), and each removeAllViews is wrapped
	 * so that the field is set to null even if the call throws.
	 */
	@Override
	public void onDestroyView() {
		photo				= null;
		answer_a_img		= null;
		answer_b_img		= null;
		answer_middle 		= null;
		// The web view exists only if the map was opened; it is emptied, detached from its chrome
		// client and destroyed.
		if(wv != null){
			wv.removeAllViews();
			wv.setWebChromeClient(null);
			wv.destroy();
			wv 					= null;
		}
		((ImageView) getView().findViewById(R.id.result_cake_img_answer_middle)).setImageBitmap(null);
		((ImageView) getView().findViewById(R.id.result_cake_img_answer)).setImageBitmap(null);
		imageLoader 		= null;
		// The scroll listener is removed before the adapter goes, so no late scroll can start a
		// page request.
		lv.setOnScrollListener(null);
		CommentAdapter.removeStatic();
		CommentAdapter 	= null;
		lv.setAdapter(null);
		try{
			((ViewGroup) lv_header).removeAllViews();
			lv_header = null;
		}catch(Exception e){
			lv_header = null;
		}
        try{
        	((ViewGroup) vi).removeAllViews();
        	vi = null;
        }catch(Exception e){
        	vi = null;
        }
	    super.onDestroyView();
	}
	
	@Override
	public void onResume(){
		super.onResume(); 
	}
	
	/**
	 * All three values must be set before the fragment starts; recentlyVoted true makes onStart
	 * keep the query's awards and vote and then fetch the query again.
	 */
	public void setFragmentResult(Query this_query, QueryIdList queriesList, boolean recentlyVoted){
		this.this_query = this_query;
		queries_id_list = queriesList;
		this.recently_voted = recentlyVoted;
	}
	
	/**
	 * Takes effect at the next setArrows call and at the next revote tap.
	 */
	public void hideLeftRightArrows(boolean hide){
		hideArrows = hide;
	}
	
	/**
	 * Fetches the query whose id sits at pos in queries_id_list; the reply is handled in
	 * onDataArrivalDOM under APICcustomQuery, and saveOnDbDOM caches it when called with that
	 * connection.
	 */
	private void getQuery(int pos){
		APICcustomQuery = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
				MyApplication.API_URL+"/query/"+queries_id_list.getIdFromPosToString(pos)+"/", getActivity(),"", 30);
    	APICcustomQuery.execute();
	}
	
	/**
	 * Measured after the header is filled and on the first layout; the keyboard listener uses it
	 * as its baseline.
	 */
	private int getAlturaHeaders(){
		final View activityRootView = vi.findViewById(R.id.result_container);
		return activityRootView.getRootView().getHeight() - activityRootView.getHeight();
	}
	
	/**
	 * A logged-in user's country comes from the minimal user endpoint and is applied in
	 * onDataArrival; anyone else gets the first item and the world map at once. Both callers fill
	 * items first.
	 */
	private void getUserCountryForMap(){
		if(MyApp.getLogedStatus() == true){
		    apiCUser = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
		    		MyApplication.API_URL+"/user/minimal/", getActivity(),null, 3600);
		    apiCUser.execute();
		}else{
			try{
				((ImageView) vi.findViewById(R.id.result_country_img)).setImageResource(R.drawable.query_globe_off);
				TextView txt = (TextView) vi.findViewById(R.id.result_web_country_name);
				txt.setText(items[0]);
				setWebView("world");
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Handles every click target registered in onCreateView and onActivityCreated, by view id. The
     * map, bandos and two back cases switch between the cake, map and bandos header panels by
     * setting one visible and the other two gone, and they also toggle the matching back bar in
     * vi.
     */
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.result_back_map: // BACK FROM MAP
			vi.findViewById(R.id.result_back_map_container).setVisibility(View.GONE);
			lv_header.findViewById(R.id.result_map_container).setVisibility(View.GONE);
			lv_header.findViewById(R.id.result_cake_container).setVisibility(View.VISIBLE);
			lv_header.findViewById(R.id.result_header_bandos_container).setVisibility(View.GONE);
			break;
		case R.id.result_web_country_linear: // COUNTRY CHOOSER
			countryDialog();
			break;
		case R.id.result_bandos_dropdown_chooser: // DROP DOWN CHOOSER
			bandosChooser();
			break;
		case R.id.result_bandos_volver: // BACK TO RESULT
			vi.findViewById(R.id.result_back_bandos_container).setVisibility(View.GONE);
			lv_header.findViewById(R.id.result_map_container).setVisibility(View.GONE);
			lv_header.findViewById(R.id.result_cake_container).setVisibility(View.VISIBLE);
			lv_header.findViewById(R.id.result_header_bandos_container).setVisibility(View.GONE);
			break;
		case R.id.result_cake_map: // MAP
	    	// The web view is looked up and set up again on each opening of the map.
	    	wv = (HelperWebView) lv_header.findViewById(R.id.result_webview);
	    	try{
                wv.setWebChromeClient(new WebChromeClient() {
	              @Override
	              public void onProgressChanged(WebView view, int progress) {
		        	  // Each callback resets the bar to 0 and then adds the reported progress, so
		        	  // the bar shows that value directly; it is hidden at 100.
		        	  bar.setProgress(0);
		        	  bar.setVisibility(View.VISIBLE);
		              // The activity may be gone when a late progress call arrives, so nothing is
		              // updated then.
		              if(getActivity() != null){
			              getActivity().setProgress(progress * 1000);
			              bar.incrementProgressBy(progress);
			              if (progress == 100) {
			                  bar.setVisibility(View.GONE);
			              }
		              }
	              }
		          });
	      		}catch(NullPointerException e){
	      			
	      		}catch(Exception e){
			
	      		}
            WebSettings settings = wv.getSettings();
	        settings.setDefaultTextEncodingName("utf-8");
	        settings.setBuiltInZoomControls(false);
	        settings.setSaveFormData(false);
	        settings.setJavaScriptEnabled(true);
	        settings.setUserAgentString("Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_7; en-us) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Safari/530.17");
	        settings.setPluginsEnabled(true);
	        settings.setSupportMultipleWindows(false);
	        settings.setLoadsImagesAutomatically(true);
	        settings.setDomStorageEnabled(true);
	        wv.setHorizontalScrollBarEnabled(false); // Disable horizontal scroll bar
            // The country list comes from the app-wide copy when there is one; otherwise it is
            // fetched, and onDataArrival stores it and goes on to getUserCountryForMap.
            if(MyApp.getCountryMapArray() != null){
            	countryArray = MyApp.getCountryMapArray();
        		items = MyApp.extractCountryNames(countryArray);
            	getUserCountryForMap();
            }else{
				apiCCountry = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
						MyApplication.API_URL+"/map/countries/", getActivity(),null, 3600);
		    	apiCCountry.execute();
            }
			vi.findViewById(R.id.result_back_map_container).setVisibility(View.VISIBLE);
			lv_header.findViewById(R.id.result_map_container).setVisibility(View.VISIBLE);
			lv_header.findViewById(R.id.result_cake_container).setVisibility(View.GONE);
			lv_header.findViewById(R.id.result_header_bandos_container).setVisibility(View.GONE);
			break;
		case R.id.result_arrow_right: // LOAD NEW RESULT
		case R.id.result_arrow_right2:
			if(queries_id_list.hasMoreQueries() == false){ // Si no tiene mas queries muestra el circulo y desactiva el arrow right
				// The position is set to the list size, one past the last index, and the
				// end-of-list view is shown instead of a fetch; for example, with 5 ids the
				// position becomes 5.
				queries_id_list.actualPosition = queries_id_list.id_list.size();
				vi.findViewById(R.id.no_hay_mas).setVisibility(View.VISIBLE);
				vi.findViewById(R.id.no_hay_mas_2).setVisibility(View.GONE);
				next.setVisibility(View.INVISIBLE);
				back.setVisibility(View.VISIBLE);
			}else{
				vi.findViewById(R.id.no_hay_mas_2).setVisibility(View.VISIBLE);
				// The position moves forward before the fetch, so getQuery reads the new one.
				queries_id_list.addPositionArray();
				getQuery(queries_id_list.actualPosition);
			}
			break;
		case R.id.result_arrow_left: // LOAD NEW RESULT
		case R.id.result_arrow_left2:
		case R.id.result_arrow_left3:
			// Does nothing on the first query.
			if(queries_id_list.isFirstQuery() == false){
				queries_id_list.backPositionArray();
				getQuery(queries_id_list.actualPosition);
				vi.findViewById(R.id.no_hay_mas).setVisibility(View.GONE);
				vi.findViewById(R.id.no_hay_mas_2).setVisibility(View.GONE);
			}
			break;
		case R.id.result_cake_img_answer_a: // GO FULLSCREEN
		case R.id.result_cake_bandos_img_answer_a:
			try {
				// Image paths are relative; the server base is put in front of both the small and
				// the big version.
				MyApp.showBitmapToFullScreen(getActivity(), MyApplication.API_URL_SERVER+this_query.choiceA_image, MyApplication.API_URL_SERVER+this_query.choiceA_image_big, imageLoader);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.result_cake_img_answer_b:
		case R.id.result_cake_bandos_img_answer_b:
			try {
				MyApp.showBitmapToFullScreen(getActivity(), MyApplication.API_URL_SERVER+this_query.choiceB_image, MyApplication.API_URL_SERVER+this_query.choiceB_image_big, imageLoader);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.result_cake_img_answer_middle: // HOT QUERIES!
		case R.id.result_cake_bandos_img_answer_middle:
			try {
				MyApp.showBitmapToFullScreen(getActivity(), MyApplication.API_URL_SERVER+this_query.image, MyApplication.API_URL_SERVER+this_query.image_big, imageLoader);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.result_cake_bandos: // BANDOS WINDOW
			vi.findViewById(R.id.result_back_bandos_container).setVisibility(View.VISIBLE);
			lv_header.findViewById(R.id.result_map_container).setVisibility(View.GONE);
			lv_header.findViewById(R.id.result_cake_container).setVisibility(View.GONE);
			lv_header.findViewById(R.id.result_header_bandos_container).setVisibility(View.VISIBLE);
			// The answer images and the followers' votes are loaded each time the panel opens;
			// bandosChooser can switch it to following.
			loadBandosAnswersImages();
			getFollowersBandos();
			break;
		case R.id.result_cake_img_comments: // COMMENTS
		case R.id.result_cake_number_comments:
		case R.id.result_cake_comments:
			// Compares the shown count text, so on a query with no comments the tap is ignored.
			if(comments_number.getText().toString().equals("0")) break;
			lv.post(new Runnable() { // Force autoscroll
			    @Override
			    public void run() {
			        // Posted so that it runs after pending layout; position 1 is the first comment
			        // below the header, and 0 is used when the list is empty.
			        lv.setSelection((lv.getCount() > 0) ? 1 : 0);
			    }
			});
			break;
		case R.id.result_cake_vote: // REVOTE
			// The server's can_revote decides; otherwise a dialog explains that revoting isn't
			// possible.
			if(canRevote == true){
				if(hideArrows == true){
					MyApp.goVoteHideArrows(getActivity(), true, false, this_query, queries_id_list, true, false);
				}else{
					MyApp.goVote(getActivity(), true, false, this_query, queries_id_list, true, false);
				}
			} else {
				MyApp.showDialog(getActivity(), 0, 0, "Ups...", getActivity().getResources().getString(R.string.no_revotar)).show();
			}
			break;
		case R.id.result_btn_info: // INFO
			// Switches the info panel and the button colours; bringToFront keeps the panel above
			// the views next to it.
			if(moreInfoMode == false){
				more_info.setBackgroundResource(R.drawable.vote_btn_bg_on);
				more_info.setTextColor(Color.WHITE);
				((LinearLayout) lv_header.findViewById(R.id.result_llout_more_info)).setVisibility(View.VISIBLE);
				((LinearLayout) lv_header.findViewById(R.id.result_llout_more_info)).bringToFront();
				moreInfoMode = true;
			}else{
				more_info.setTextColor(getResources().getColor(R.color.vote_btn_bg));
				more_info.setBackgroundResource(R.drawable.vote_btn_bg_off);
				((LinearLayout) lv_header.findViewById(R.id.result_llout_more_info)).setVisibility(View.GONE);
				moreInfoMode = false;
			}
			break;
		case R.id.result_cake_share: // SHARE
			// Shares only when getIdFromPos returns something other than -1 for the current
			// position.
			if(queries_id_list.getIdFromPos(queries_id_list.actualPosition) != -1){
				shareDialog = new ShareDialog(FragmentResult.this, getActivity(), this_query.title, this_query.q_url, savedInstanceVote, vi.findViewById(R.id.vote_share), getFbCallBack(), false);
				// The dialog is handed to MyApp; the Facebook callback clears it again after a
				// successful post.
				MyApp.setshare(shareDialog);
			}
			break;
		case R.id.result_cake_photo: // PROFILE
        	MyApp.goProfile(getActivity(), false, String.valueOf(this_query.owner.id), 1);
			break;
		case R.id.result_comment_btn: // COMMENT
			try {
				// Rejects empty text and text that is exactly one space.
				if(commentBox.length() > 0 && !commentBox.getText().toString().equals(" ")){
					// Builds a LIKE clause that matches every cached URL containing this query's
					// comment page path, so all stored pages are dropped before the new comment is
					// posted.
					String arg = " like '%"+MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/comments/page%'";
					MyApp.getMyDbHelper().removeJsonContain(arg); // Borra todos los jsons de las comentarios de los results
					JSONObject jo = new JSONObject();
					jo.put("query_id", String.valueOf(this_query.id));
					jo.put("message", commentBox.getText().toString());
					// The reply is handled in onDataArrivalDOM, which puts the new comment at the
					// top and fetches the query again.
					APICCommentQuery = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.POST, jo,
							MyApplication.API_URL+"/query/comment/", getActivity(),"");
			    	APICCommentQuery.execute();
			    	// The box is emptied as soon as the request starts.
			    	commentBox.setText("");
				}
			} catch (Exception e) {
				
			}
			break;
		case R.id.result_url:
			// Only a query with a non-empty url opens the in-app web view, with the title passed
			// as the question.
			if(!this_query.url.equals("")){
				Intent i = new Intent();
				i.setClass(getActivity(), MyWebView.class);
				i.putExtra("LINKEDIN", false);
				i.putExtra("URL", this_query.url);
				i.putExtra("QUESTION", this_query.title);
				startActivity(i);
			}
			break;
		case R.id.result_cake_favorite: // FAVORITE
			String f;
			// Sends the opposite of the current flag, 0 to unmark and 1 to mark; the reply then
			// updates this_query, the cache and the star.
			if(this_query.is_favorite){
				f = "0";
			}else{
				f = "1";
			}
			try {
				APICFavorite = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
		    		    MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/mark/favorite/"+f+"/", getActivity(),"");
		    	APICFavorite.execute();				
			} catch (Exception e) {
				
			}
			break;
        case R.id.result_alert: // BADQUERY
        	badQuery();
          break;
		default:
			break;
		}	
	}
    	
    /**
     * Index 0 loads the followers' votes and index 1 the following; both replies go through one
     * branch of onDataArrivalDOM, which also sets the dropdown label.
     */
    private void bandosChooser(){
		String[] items = {getString(R.string.followers), getString(R.string.profile_following)};
		AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity());
		qalert.setTitle(getString(R.string.choose_option));
		qalert.setItems(items,new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	if(which == 0){
        		getFollowersBandos();
        	}else if(which == 1){
        		getFollowingBandos();
        	}
        }
        	});
		qalert.show();
	}
    
    /**
     * Reply has votesA and votesB arrays and is drawn by printBandosList.
     */
    private void getFollowersBandos(){
    	APICBandosFollowers = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
		    	MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/votes_followers/", getActivity(),"", 60);
	    APICBandosFollowers.execute();	
    }
    
    private void getFollowingBandos(){
    	APICBandosFollowing = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
		    	MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/votes_following/", getActivity(),"", 60);
	    APICBandosFollowing.execute();	
    }
    
	/**
	 * Item 0 picks the world map; any other item which reads countryArray entry which-1, so
	 * choosing item 3 uses entry 2's name, small icon and code. The chosen name and code then set
	 * the label and reload the map.
	 */
	private void countryDialog(){
	    AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity());
		qalert.setTitle("Country")
		       .setItems(items, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   ImageView cimg = (ImageView) vi.findViewById(R.id.result_country_img);
		        	   TextView ctxt = (TextView) vi.findViewById(R.id.result_web_country_name);
		        	   try{
		        		   if(which == 0){ // Costumer choice to select WORLD
		        			   countryChoosenName = items[0];
		        			   countryChoosenCode = "world";
		        			   cimg.setImageResource(R.drawable.query_globe_off);
		        		   }else{
		        			   try {
				        		   countryChoosenName = countryArray.getJSONObject(which-1).getString("name");
				        		   countryChoosenImg = countryArray.getJSONObject(which-1).getString("icon_small");
				        		   countryChoosenCode = countryArray.getJSONObject(which-1).getString("code");
				        		   MyApp.load_image(getActivity(), imageLoader, cimg, null, MyApplication.API_URL_SERVER+countryChoosenImg, 0, false);
		        			   } catch (JSONException e) {
									e.printStackTrace();
			        		   }
		        		   }
		        		   ctxt.setText(countryChoosenName);
		        		   setWebView(countryChoosenCode);
		        	   }catch(NullPointerException e){}
		           }
		    });
		qalert.show();
	}
	
	/**
	 * Loads the map page for the query at the current position and the given country code; wv must
	 * already be set, which only happens once the map panel has been opened.
	 */
	private void setWebView(String countryCode){	
    	wv.loadUrl(MyApplication.API_URL_SERVER+"/query/"+queries_id_list.getIdFromPosToString(queries_id_list.actualPosition)+"/map/"+countryCode);
	}
	
	/**
	 * Option order matters: indexes 0 to 2 are abusive, wrong category and expired, and index 3,
	 * delete, is added only when the current user owns the query. Reports 0 and 1 need a login;
	 * expired goes straight to the server, and delete goes after a confirmation.
	 */
	private void badQuery(){
		List<String> items = new ArrayList<String>();
		items.add(getString(R.string.denaunce));
		items.add(getString(R.string.rong_category));
		items.add(getString(R.string.loc_has_expired_query));
		// The owner id is turned into a string and compared with MyApp.getMyId().
		if(String.valueOf(this_query.owner.id).equals(MyApp.getMyId())){
			items.add(getString(R.string.loc_delete_query));
		}
	    AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity());
	    qalert.setTitle(getString(R.string.choose_option));
		qalert.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					if(MyApp.getLogedStatus() == false){
						MyApp.showRegisterLoginWindow(getActivity());
					}else{
				    	APICAbusive = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
					    		MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/mark/abusive/", getActivity(),"");
				    	APICAbusive.execute();				
						// The toast and the tracking event go out as soon as the request starts;
						// onDataArrivalDOM shows another toast when it succeeds.
						Toast.makeText(getActivity(), "Abusive request sent", Toast.LENGTH_LONG).show();
						Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/event/report_abusive_query/Q"+String.valueOf(this_query.id)), getActivity());
				    	Piwik.execute();
					}
				}else if(which == 1){
					if(MyApp.getLogedStatus() == false){
						MyApp.showRegisterLoginWindow(getActivity());
					}else{
				    	APICBad = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
					    		MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/mark/wrong_category/", getActivity(),"");
				    	APICBad.execute();
						Toast.makeText(getActivity(), "Bad category request sent", Toast.LENGTH_LONG).show();
				    	Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/window/report_wrong_category/Q"+String.valueOf(this_query.id)), getActivity());
				    	Piwik.execute();
					}
				}else if(which == 2){
			    	APICExpired = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
				    		MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/mark/expired/1", getActivity(),"");
			    	APICExpired.execute();				
				}else if(which == 3){ // Eliminar Query
					// Delete asks for confirmation first, and only the positive button sends the
					// request; cancel does nothing.
					AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity());
					qalert.setTitle(getString(R.string.loc_delete_query));
					qalert.setMessage(getString(R.string.loc_estas_seguro));
					qalert.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					    	APICDelete = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
						    		MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/delete/", getActivity(),"");
					    	APICDelete.execute();				
						}
					});
					qalert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					qalert.show();
				}
           }
       });
		qalert.show();
	}

    /**
     * Gives the adapter the list by reference, then measures the header gap again now that the
     * header holds the new content.
     */
    private void setCommentList(){
		CommentAdapter.updateData(commentList);
		alturaHeaders = getAlturaHeaders(); // Get the height of the header elements
	}
	
	/**
	 * hideArrows wins over everything; otherwise the left arrows are hidden on the first query and
	 * the right ones when isNoMoreQueriesWindow() is true, for both the header copies and the
	 * back/next fields.
	 */
	private void setArrows(){
		if(hideArrows == true){
			back.setVisibility(View.INVISIBLE);
			next.setVisibility(View.INVISIBLE);
		}else{
			if(queries_id_list.isFirstQuery() == true){
				((ImageView) lv_header.findViewById(R.id.result_arrow_left2)).setVisibility(View.INVISIBLE);
				back.setVisibility(View.INVISIBLE);
			}else{
				((ImageView) lv_header.findViewById(R.id.result_arrow_left2)).setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);
			}
			if(queries_id_list.isNoMoreQueriesWindow() == true){ // Es el ultimo query mostrado
				((ImageView) lv_header.findViewById(R.id.result_arrow_right2)).setVisibility(View.INVISIBLE);
				next.setVisibility(View.INVISIBLE);
			}else{
				((ImageView) lv_header.findViewById(R.id.result_arrow_right2)).setVisibility(View.VISIBLE);
				next.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * answer 1 is side A and 2 is side B; any other value changes nothing. With center true the
	 * thumb inside the cake is shown, which is used for text-only and single-image queries; with
	 * false, the chosen image side's thumb container is shown and the other hidden. The bandos
	 * thumb for that side is shown in both modes.
	 */
	private void leftRightThumb(int answer, boolean center){
		if(center == true){
			if(answer == 1){
				llout_a.setVisibility(View.VISIBLE);
				lv_header.findViewById(R.id.result_bandos_llout_thumb_a).setVisibility(View.VISIBLE);
			}
			if(answer == 2){
				llout_b.setVisibility(View.VISIBLE);
				lv_header.findViewById(R.id.result_bandos_llout_thumb_b).setVisibility(View.VISIBLE);
			}
		}else{
			if(answer == 1){
				lv_header.findViewById(R.id.result_bandos_llout_thumb_a).setVisibility(View.VISIBLE);
				lv_header.findViewById(R.id.result_cake_thumb_a_container).setVisibility(View.VISIBLE);
				lv_header.findViewById(R.id.result_cake_thumb_b_container).setVisibility(View.INVISIBLE);
			}
			if(answer == 2){
				lv_header.findViewById(R.id.result_bandos_llout_thumb_b).setVisibility(View.VISIBLE);
				lv_header.findViewById(R.id.result_cake_thumb_a_container).setVisibility(View.INVISIBLE);
				lv_header.findViewById(R.id.result_cake_thumb_b_container).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Called at the start of printValues so that images from the previous query do not stay
	 * visible when paging to a query of another type.
	 */
	private void resetImg(){ // Make everything invisible
		answer_b_img.setVisibility(View.INVISIBLE);
		answer_a_img.setVisibility(View.INVISIBLE);
		answer_middle.setVisibility(View.INVISIBLE);
		((ImageView) lv_header.findViewById(R.id.result_cake_bandos_img_answer_middle)).setVisibility(View.INVISIBLE);
		((ImageView) lv_header.findViewById(R.id.result_cake_bandos_img_answer_a)).setVisibility(View.INVISIBLE);
		((ImageView) lv_header.findViewById(R.id.result_cake_bandos_img_answer_b)).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Hides every thumb so that leftRightThumb can show just the one for the current vote.
	 */
	private void resetThumbs(){
		lv_header.findViewById(R.id.result_cake_thumb_b_container).setVisibility(View.INVISIBLE);
		lv_header.findViewById(R.id.result_cake_thumb_a_container).setVisibility(View.INVISIBLE);
		llout_a.setVisibility(View.GONE);
		llout_b.setVisibility(View.GONE);
		((LinearLayout)lv_header.findViewById(R.id.result_bandos_llout_thumb_a)).setVisibility(View.INVISIBLE);
		((LinearLayout)lv_header.findViewById(R.id.result_bandos_llout_thumb_b)).setVisibility(View.INVISIBLE);
	}

	/**
	 * Only the main query reply is cached: this_query is turned back into JSON and stored under
	 * url with expiry time + savedFor, so time 1000 and savedFor 30 store 1030. For other
	 * connections the helper is just opened and closed.
	 */
	@Override
	public void saveOnDbDOM(APIConnection apiConnection, long time, long savedFor, String url) {
		MyDbHelper mdb = new MyDbHelper(getActivity().getApplicationContext());		
    	if(apiConnection == APICcustomQuery){
    		String s = MyApp.gson.toJson(this_query);
    		mdb.insertJson(url, s, time, savedFor, time+savedFor);    		
    	}
    	mdb.closeIfOpen();
	}

	@Override
	public void onDataArrivalDOM(APIConnection apiConnection, Reader reader, int HttpResponseCode) {
		// The branches run only when onDataArrivalStatus() is true after checkHttpStatus has seen
		// the response code.
		checkHttpStatus(HttpResponseCode, reader);	
		if(onDataArrivalStatus() == true){
			if (apiConnection == APICcustomQuery){
	            this_query = MyApp.gson.fromJson(reader, Query.class);
	        	// An empty yourvote means the user has not voted, so the vote screen opens instead
	        	// of the results.
	        	if(this_query.yourvote.equals("")){
	        		MyApp.goVote(getActivity(), true, false, this_query, queries_id_list, false, false);
	        	}else{
	        		printValues();
	        	}
	        }else if(apiConnection == apiCNextPageComment){ // LOAD MORE COMENTS
	        	// Lowered first so that the next scroll to the bottom can ask for another page.
	        	lookingForMore = false;
	    		JsonArray jo = new JsonParser().parse(reader).getAsJsonArray();
	    		for (JsonElement element : jo) {
	    			Comment c = MyApp.gson.fromJson(element, Comment.class);
	    			CommentAdapter.addData(c);
	    		}
	    		// Moves the page counter that the next page URL is built from.
	    		this_query.addPageToCommetsCount();
	    	}else if(apiConnection == APICCommentQuery){ // A new comment has arrived! then clean DB
	    		JsonParser jp = new JsonParser();
	    		JsonObject jason = jp.parse(reader).getAsJsonObject();
	    		CommentAdapter.addFirst(MyApp.gson.fromJson(jason, Comment.class)); // Add Comment result to comment list
	        	// The cached query is removed and then fetched again, so the stored copy also
	        	// holds the new comment.
	        	MyApp.getMyDbHelper().removeJson(MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/"); // Remove DB of this result
	        	APICcustomQuery = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
	    				MyApplication.API_URL+"/query/"+queries_id_list.getIdFromPosToString(queries_id_list.actualPosition)+"/", getActivity(),"", 30);
		    	APICcustomQuery.execute(); // Rebuild DB on DOM
		    	Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/event/new_comment/" + MyApp.getMyId()), getActivity());
				Piwik.execute();
	    	}else if(apiConnection == APICFavorite){
	    		// The reply is the whole updated query; it replaces this_query and the cached copy
	    		// before the star is redrawn.
	    		this_query = MyApp.gson.fromJson(reader, Query.class);
	    		MyApp.getMyDbHelper().updateJson(MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/", MyApp.gson.toJson(this_query));
				favorite.setBackgroundResource(this_query.is_favorite ?  R.drawable.result_star_on : R.drawable.result_star_off);
        		Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/event/new_favorite/"), getActivity());
                Piwik.execute();
	    	}else if(apiConnection == APICBad){
	    		Toast.makeText(getActivity(), getResources().getString(R.string.flag_denaunce), Toast.LENGTH_SHORT).show();
	    	}else if(apiConnection == APICAbusive){
	    		Toast.makeText(getActivity(), getResources().getString(R.string.flag_wrong), Toast.LENGTH_SHORT).show();
	    	}else if(apiConnection == APICExpired){
	    		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.loc_expired_query_realizada),
	    				Toast.LENGTH_LONG).show();
	    	}else if(apiConnection == APICDelete){
	    		// Removes the cached query and the user's own-query list, then goes back to the
	    		// vote screen.
	    		MyApp.getMyDbHelper().removeJson(MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/");
	    		MyApp.getMyDbHelper().removeJson(MyApplication.API_URL+"/user/myqueries/");
	    		MyApp.goVote(getActivity(), true, false);
	    		Toast.makeText(getActivity().getApplicationContext(), getString(R.string.loc_query_successfully_deleted),
	    				Toast.LENGTH_LONG).show();
	    	}else if(apiConnection == APIShare){
	    		try {
					// Update status after the share
	    			 MainActivity fca = (MainActivity) getActivity();
					 fca.updateStatus();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch(Exception e){
					e.printStackTrace();
				}
	    	}else if (apiConnection == APICBandosFollowers || apiConnection == APICBandosFollowing){
	    		JsonParser jp = new JsonParser();
	    		JsonObject jason = jp.parse(reader).getAsJsonObject();
	    		JsonArray votes_a = jason.getAsJsonArray("votesA");
	    		JsonArray votes_b = jason.getAsJsonArray("votesB");
	    		printBandosList(votes_a, votes_b);
	    		if(apiConnection == APICBandosFollowers){
	    			((TextView) vi.findViewById(R.id.result_bandos_drop_name)).setText(getString(R.string.followers));
	    		}else{
	    			((TextView) vi.findViewById(R.id.result_bandos_drop_name)).setText(getString(R.string.profile_following));
	    		}
	    	}
		}
	}
	
	/**
	 * Handles the org.json replies used by the map: the country list and the user's own country.
	 */
	@Override
	public void onDataArrival(APIConnection apiConnection, JSONObject jason, JSONArray jasonArray, int httpResponseCode) {
		super.onDataArrival(apiConnection, jason, jasonArray, httpResponseCode);
		if(onDataArrivalStatus() == true){
			if (apiConnection == apiCCountry){ // Get json array of available countries and fill the menu 
            	// Stored app-wide so that a later map opening skips the fetch, and kept here for
            	// the dialog.
            	MyApp.setCountryMapArray(jasonArray);
            	countryArray = jasonArray;
        		items = MyApp.extractCountryNames(jasonArray);
        		getUserCountryForMap();
            }else if(apiConnection == apiCUser){ // Show the user's country on the map
            	ImageView cimg = (ImageView) vi.findViewById(R.id.result_country_img);
            	TextView ctxt = (TextView) vi.findViewById(R.id.result_web_country_name);
            	try{
            		// Linear search for the entry whose code equals the user's country_code; with
            		// no match, the label, flag and map stay as they were.
            		for(int i = 0; i < countryArray.length(); i++){
            			if(countryArray.getJSONObject(i).getString("code").equals(MyApp.getJsonString(jason, "country_code"))){
            				try {
            				ctxt.setText(countryArray.getJSONObject(i).getString("name"));
            				MyApp.load_image(getActivity(), imageLoader, cimg, null, MyApplication.API_URL_SERVER+countryArray.getJSONObject(i).getString("icon_small"), 0, false);	
    		           		setWebView(MyApp.getJsonString(jason, "country_code"));
            				} catch (JSONException e) {
								e.printStackTrace();
							}
            			}
            		}
            	}catch(NullPointerException e){
            		
            	}catch(JSONException e){
            		
            	}
            }
		}
    }
	
    /**
     * The base class's loading hooks run only for connections whose prog_msg is not null; the
     * others load without them.
     */
    @Override
	public void beforeLoading(APIConnection apiConnection) {
    	if(apiConnection.prog_msg != null){
    		super.beforeLoading(apiConnection);
    	}
    }
    
    @Override
	public void afterLoading(APIConnection apiConnection) {
    	if(apiConnection.prog_msg != null){
    		super.afterLoading(apiConnection);
    	}
    }
    
    /**
     * Uses the same colouring rule as printValues, but for the bandos panel and based on yourvote
     * alone: A gets the green colour on image A, and any other value gets the blue colour on image
     * B. A single-image query loads only the middle image; a text-only one loads nothing.
     */
    private void loadBandosAnswersImages(){
		int green;
		int blue;
    	if(!this_query.choiceA_image.equals("")){ // VOTACION CON IMAGENES
    		if(this_query.yourvote.equals("A")){ // Si votaste A el A es verde y B normal
    			green = getActivity().getResources().getColor(R.color.green);
    			MyApp.load_image(getActivity(), imageLoader, (ImageView)lv_header.findViewById(R.id.result_cake_bandos_img_answer_a), null, MyApplication.API_URL_SERVER+this_query.choiceA_image, green, true);
    			MyApp.load_image(getActivity(), imageLoader, (ImageView)lv_header.findViewById(R.id.result_cake_bandos_img_answer_b), null, MyApplication.API_URL_SERVER+this_query.choiceB_image, 0, true);
    		}else{
    			blue = getActivity().getResources().getColor(R.color.percentage);
    			MyApp.load_image(getActivity(), imageLoader, (ImageView)lv_header.findViewById(R.id.result_cake_bandos_img_answer_a), null, MyApplication.API_URL_SERVER+this_query.choiceA_image, 0, true);
        		MyApp.load_image(getActivity(), imageLoader, (ImageView)lv_header.findViewById(R.id.result_cake_bandos_img_answer_b), null, MyApplication.API_URL_SERVER+this_query.choiceB_image, blue, true);
    		}
    	}else if(!this_query.image.equals("")){ // PREGUNTA CALIENTE
    		MyApp.load_image(getActivity(), imageLoader, (ImageView)lv_header.findViewById(R.id.result_cake_bandos_img_answer_middle), null, MyApplication.API_URL_SERVER+this_query.image, 0, true);
    	}
    }
	
	/**
	 * Draws the whole header from this_query after each new query, or when coming back to one that
	 * is already loaded; it starts by resetting arrows, thumbs and images so that nothing from the
	 * previous query is left.
	 */
	protected void printValues() {	
		setArrows();
		resetThumbs();
		resetImg();
		
		start_up = false;
		
		if(recently_voted == true){
			// After a fresh vote, offers to follow the asker unless the user already does or is
			// the asker.
			if(this_query.owner.followed_by_me == 0 && !String.valueOf(this_query.owner.id).equals(MyApp.getMyId())){
				showFollowPopup();
			}	
			recently_voted = false;
		}
		
		((TextView)lv_header.findViewById(R.id.result_question)).setText(this_query.title); // Title at top
		((TextView)lv_header.findViewById(R.id.result_bandos_query)).setText(this_query.title); // Title in bandos
		((TextView)lv_header.findViewById(R.id.result_web_query_name)).setText(this_query.title); // Title in map
		((TextView) lv_header.findViewById(R.id.result_cake_name)).setText(this_query.owner.fullname+"\n"+this_query.timeago);
		// Replaces the text set just above with the name, the asked string and the time, with the
		// bold span covering the name's length.
		MyApp.setBoldSpan(((TextView)lv_header.findViewById(R.id.result_cake_name)), this_query.owner.fullname + " " +
		getResources().getString(R.string.home_he_asked) + "\n" + this_query.timeago, 0, this_query.owner.fullname.length());
		answer_a_cent.setText(String.valueOf(this_query.choiceA_vote_percent).replace(".0", "")+"%");
		((TextView)lv_header.findViewById(R.id.result_cake_bandos_number_answer_a)).setText(String.valueOf(this_query.choiceA_vote_percent).replace(".0", "")+"%");
		((TextView) lv_header.findViewById(R.id.result_cake_txt_answer_a)).setText(this_query.choiceA_name);
		((TextView)lv_header.findViewById(R.id.result_cake_bandos_txt_answer_a)).setText(this_query.choiceA_name);
		((TextView) lv_header.findViewById(R.id.result_web_answer_a)).setText(this_query.choiceA_name);
		answer_b_cent.setText(String.valueOf(this_query.choiceB_vote_percent).replace(".0", "")+"%");
		((TextView)lv_header.findViewById(R.id.result_cake_bandos_number_answer_b)).setText(String.valueOf(this_query.choiceB_vote_percent).replace(".0", "")+"%");
		((TextView)  lv_header.findViewById(R.id.result_cake_txt_answer_b)).setText(this_query.choiceB_name);
		((TextView) lv_header.findViewById(R.id.result_cake_bandos_txt_answer_b)).setText(this_query.choiceB_name);
		((TextView) lv_header.findViewById(R.id.result_web_answer_b)).setText(this_query.choiceB_name);
		
		String mchoice = this_query.yourvote;
		((TextView) lv_header.findViewById(R.id.result_category)).setText(this_query.categories_labels);
		// A logged-out user's side comes from answer_no_registered instead of the server's
		// yourvote.
		if(MyApp.getLogedStatus() == false){
			mchoice = answer_no_registered;
		}
		
		favorite.setBackgroundResource(this_query.is_favorite ?  R.drawable.result_star_on : R.drawable.result_star_off);
		((TextView)  lv_header.findViewById(R.id.result_url)).setText(this_query.url);
		((TextView)  lv_header.findViewById(R.id.result_cake_number_people)).setText(this_query.vote_count_range);
		// Any choice other than A, including an empty one, is drawn as side B.
		boolean heVotadoA = mchoice.equals("A");
	 	// The query kind comes from its images: a choiceA image means two images, otherwise a main
	 	// image means a single one, otherwise text only.
	 	if(!this_query.choiceA_image.equals("")){ // VOTACION CON IMAGENES
	 		int blue;
	 		int green;
    		if(heVotadoA){ // Si votaste A el A es verde y B normal
    			green = getActivity().getResources().getColor(R.color.green);
    			leftRightThumb(1, false);
    			MyApp.load_image(getActivity(), imageLoader, answer_a_img, null, MyApplication.API_URL_SERVER+this_query.choiceA_image, green, true);
    			MyApp.load_image(getActivity(), imageLoader, answer_b_img, null, MyApplication.API_URL_SERVER+this_query.choiceB_image, 0, true);
    		}else{
    			blue = getActivity().getResources().getColor(R.color.percentage);
    			leftRightThumb(2, false);
    			MyApp.load_image(getActivity(), imageLoader, answer_a_img, null, MyApplication.API_URL_SERVER+this_query.choiceA_image, 0, true);
        		MyApp.load_image(getActivity(), imageLoader, answer_b_img, null, MyApplication.API_URL_SERVER+this_query.choiceB_image, blue, true);
    		}
	 	}else if(!this_query.image.equals("")){ // PREGUNTA CALIENTE
	 		if(heVotadoA){
	 			leftRightThumb(1, true);
	 		}else{
	 			leftRightThumb(2, true);
	 		}
	 		MyApp.load_image(getActivity(), imageLoader, answer_middle, null, MyApplication.API_URL_SERVER+this_query.image, 0, true);
	 	}else{ // NO IMAGENES
	 		if(heVotadoA){
	 			leftRightThumb(1, true);
	 		}else{
	 			leftRightThumb(2, true);
	 		}
	 	}
	 	
	 	// Set author image
		MyApp.load_image(getActivity(), imageLoader, photo, null, MyApplication.API_URL_SERVER+this_query.owner.avatar, 0, true);
		
	 	// The adapter gets this_query's own list, and only then is paging allowed.
	 	commentList = this_query.comments;
    	comments_number.setText(String.valueOf(this_query.comment_count));
    	setCommentList(); // Go to ListAdapter. Comments elements
    	lookingForMore = false; // After setCommentList is possible to get more comments from api       	
		canRevote = this_query.can_revote == 1 ? true : false;
		if(canRevote){
			revote.setTextColor(getResources().getColor(R.color.vote_btn_bg));
		}else{
			revote.setTextColor(getResources().getColor(R.color.black));
		}

        // The drawable name comes from half of B's percent with integer division: 40 gives cake_20
        // and 41 also gives cake_20, while 25 and 75 use the names cake_2575 and cake_7525 instead
        // of cake_12 and cake_37.
        int cake_2 = this_query.choiceB_vote_percent/2;
    	if(this_query.choiceB_vote_percent == 25){
    		cake_2 = 2575;
    	}else if(this_query.choiceB_vote_percent == 75){
    		cake_2 = 7525;
    	}
    	 
 		// getIdentifier finds the drawable by name in the app package.
 		int rId = getResources().getIdentifier("cake_"+ String.valueOf(cake_2), "drawable", getActivity().getPackageName());
 		((ImageView) getView().findViewById(R.id.result_cake_img_answer)).setImageBitmap(imageLoader.decodeBitmapFromResource(getResources(), rId, 250, 250));	
		
 		// Coach marks are shown one per call: favorite first, and share on a later call once
 		// favorite's preference reads 1; each is marked as seen just before it is shown.
 		String overlay_helper_favorite = MyApp.readPreferences(getActivity(), "overlayhelper_result_favorite", "overlayhelper");
 		String overlay_helper_share = MyApp.readPreferences(getActivity(), "overlayhelper_result_share", "overlayhelper");
 		if(overlay_helper_favorite.equals("0") || overlay_helper_favorite.equals("")){
 			MainActivity main = (MainActivity) getActivity();
 			int h = main.findViewById(R.id.main_header).getHeight();
			// Placed from the main header height h: favorite at (15, h + 10) and share at (0, h/2
			// + h); with h 120 that gives (15, 130) and (0, 180).
			int [] int_pos = {15, h + 10};
 			MyApp.writePreferences(getActivity(), "overlayhelper_result_favorite", "1", "overlayhelper");
			MyApp.showOverlayHelper(getActivity(), lv_header.findViewById(R.id.result_cake_favorite), getString(R.string.loc_coach_favorite), int_pos, false, true);
 		}else if(overlay_helper_share.equals("0") || overlay_helper_share.equals("")){
 			MainActivity main = (MainActivity) getActivity();
			int h = main.findViewById(R.id.main_header).getHeight();
			int [] int_pos = {0, h/2 + h};
 			MyApp.writePreferences(getActivity(), "overlayhelper_result_share", "1", "overlayhelper");
			MyApp.showOverlayHelper(getActivity(), lv_header.findViewById(R.id.result_cake_share), getString(R.string.loc_coach_compartir), int_pos, true, true);
 		}

        Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/window/results/Q"+String.valueOf(this_query.id)), getActivity());
        Piwik.execute();
        
        if(my_awards != null){ // Set when the user just voted
        	this_query.awards = my_awards;
        	my_awards = null;
        }
 		
        // Each award becomes a map of seven string fields so that the list can travel in an
        // Intent; Awards is started for a result from the hosting activity.
        if(this_query.awards != null && this_query.awards.size() > 0){
			Intent intent = new Intent();
			ArrayList<HashMap<String, String >> awards_list = new ArrayList<HashMap<String,String>>();

				for(Award aw : this_query.awards){
					HashMap<String,String> award = new HashMap<String,String>();
					   award.put("name", aw.name);
					   award.put("award_name", aw.award_name);
					   award.put("award_icon", aw.award_icon);
					   award.put("award_level_for_user", aw.award_level_for_user);
					   award.put("award_votes_in_this_category", aw.award_votes_in_this_category);
					   award.put("category_name", aw.category_name);
					   award.put("category_image", aw.category_image);
						awards_list.add(award);
				}
			intent.setClass(getActivity(), Awards.class);
			intent.putExtra("awards_list", awards_list);
	        getActivity().startActivityForResult(intent, 4000);	
	        
        }
		
	}
	
	/**
	 * Empties the awards so they are not shown again; this_query.awards must not be null here.
	 */
	protected void cleanAwards() {
		this_query.awards.clear();
	}

	/**
	 * Builds one row per index up to the longer side, filling a side only while it still has a
	 * user; with 3 users on A and 1 on B, three rows are made and only the first has a B entry. An
	 * empty reply on both sides shows the nothing view instead.
	 */
	@SuppressLint("InflateParams")
	private void printBandosList(JsonArray bando_a, JsonArray bando_b){
    	LayoutInflater inflaterbandos = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	LinearLayout list = (LinearLayout) vi.findViewById(R.id.bandos_list_container);
		 list.removeAllViews();
		 int mayor;
		 if(bando_a.size() > bando_b.size()){
			 mayor = bando_a.size();
		 }else{
			 mayor = bando_b.size();
		 }
		 if(mayor == 0){
			 lv_header.findViewById(R.id.result_bandos_nothing).setVisibility(View.VISIBLE);
		 }else{
			 lv_header.findViewById(R.id.result_bandos_nothing).setVisibility(View.GONE);
		 }
	      View.OnClickListener onClick = new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	          	// The tag holds the user_id set on each name and image below.
	          	MyApp.goProfile(getActivity(), false, String.valueOf(v.getTag()), 1);
	          }
	      };
		 for (int i = 0; i < mayor; i++) {
			 View view = inflaterbandos.inflate(R.layout.row_bandos, null);
			 TextView a_name = (TextView) view.findViewById(R.id.row_bandos_name_a);
			 ImageView a_img = (ImageView) view.findViewById(R.id.row_bandos_img_a);
			 TextView b_name = (TextView) view.findViewById(R.id.row_bandos_name_b);
			 ImageView b_img = (ImageView) view.findViewById(R.id.row_bandos_img_b);

			 if(i < bando_a.size()){
				 JsonObject obj = bando_a.get(i).getAsJsonObject();
				 String id = obj.get("user_id").getAsString();
				 String name = obj.get("user_fullname").getAsString();
				 String img = obj.get("user_avatar").getAsString();
				 a_name.setText(name);
				 a_name.setTag(id);
				 a_img.setTag(obj.get("user_id").getAsString());
	    		 MyApp.load_image(getActivity(), imageLoader, a_img, obj.get("user_id").getAsString(), MyApplication.API_URL_SERVER+img, 0, true);
	             a_img.setOnClickListener(onClick);
	             a_name.setOnClickListener(onClick);
			 }
			 if(i < bando_b.size()){
				 JsonObject obj = bando_b.get(i).getAsJsonObject();
				 String id = obj.get("user_id").getAsString();
				 String name = obj.get("user_fullname").getAsString();
				 String img = obj.get("user_avatar").getAsString();
				 b_name.setText(name);
				 b_name.setTag(id);
				 b_img.setTag(obj.get("user_id").getAsString());
	    		 MyApp.load_image(getActivity(), imageLoader, b_img, obj.get("user_id").getAsString(), MyApplication.API_URL_SERVER+img, 0, true);
	             b_img.setOnClickListener(onClick);
	             b_name.setOnClickListener(onClick);
			 }
		     list.addView(view);
		 } 
    }
    
    /**
     * Offers to follow the asker; the title is set to a single space, and %n in the message is
     * replaced with the asker's full name.
     */
    private void showFollowPopup(){
        final Dialog dialog = new Dialog(getActivity(), R.style.SetdartDialog);
        dialog.setContentView(R.layout.popup);
        Button o = (Button) dialog.findViewById(R.id.popup_close);
        Button c = (Button) dialog.findViewById(R.id.popup_cancell);
        TextView t = (TextView) dialog.findViewById(R.id.popup_title);
        TextView m = (TextView) dialog.findViewById(R.id.popup_msg);
        t.setText(" ");
        m.setText(getResources().getString(R.string.loc_follow_after_vote).replace("%n", this_query.owner.fullname));
        c.setVisibility(View.VISIBLE);
        c.setText(getResources().getString(R.string.maybe_later));
        
        o.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			JSONObject follow = new JSONObject();
    			try {
					// The follow request posts the owner id and "1"; the dialog closes even if
					// building the JSON fails.
					follow.put("follow_this_user", String.valueOf(this_query.owner.id));
					follow.put("follow", "1");
					
			    	apiCFollowUser = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.POST, follow,
		    				MyApplication.API_URL+"/user/follow/", getActivity(), null);
			    	apiCFollowUser.execute();
				} catch (JSONException e) {
					e.printStackTrace();
				}
    			dialog.dismiss();
			}
		});
        
        c.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			dialog.dismiss();
			}
		});
        dialog.show();
    }
    
	/**
	 * Callback for the Facebook share post; error code 200 leads to a permission request through
	 * the share dialog, and other errors are ignored.
	 */
	private Request.Callback getFbCallBack(){
		return new Request.Callback(){
    		@Override
            public void onCompleted(Response response) {
            	FacebookRequestError error = response.getError();
            	if (error != null) {
            		if(error.getErrorCode() == 200){
            			shareDialog.askForPermissions();
            		}
            	} else {
                	Toast.makeText(getActivity().getApplicationContext(), "Published OK", Toast.LENGTH_LONG).show();
                	// Report the share to the API
                	if(MyApp.getLogedStatus() == true){
	                	JSONObject jo = new JSONObject();
	        			try {
	        				jo.put("query_id", String.valueOf(FragmentResult.this.this_query.id));
	        				jo.put("extra_info", "FACEBOOK");
	
	        				APIShare = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.POST, jo,
	        						MyApplication.API_URL_SERVER+"/user/social_share/", getActivity(),null);
	        		    	APIShare.execute();
	        			} catch (JSONException e) {
	        				e.printStackTrace();
	        			}
	                	
                	}
            		// Clears the dialog from MyApp only after a successful post.
            		MyApp.setshare(null);
            	}
			}
    	};
	}

	/**
	 * Marks the like locally and redraws at once, saves the query with its comments to the cache,
	 * and then sends the request on a connection with no callback.
	 */
	@Override
	public void meGusta(int position, List<Comment> comments) {
		Comment comment = comments.get(position);
		comment.my_rating = 1;
		comment.c_comment_rating += 1;
		CommentAdapter.updateData(comments);
		this_query.comments = comments;
		MyApp.getMyDbHelper().updateJson(MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/", MyApp.gson.toJson(this_query));
		APIConnection like = new APIConnection(APIConnection.APIConnectionMethod.GET, null,
    			MyApplication.API_URL+"/query/comment/"+String.valueOf(comment.id)+"/like/", getActivity());
    	like.execute();
	}

	/**
	 * Undoes the like locally, caches the query, redraws, and then requests the comment's /like/
	 * URL on a connection with no callback.
	 */
	@Override
	public void noMeGusta(int position, List<Comment> comments) {
		Comment comment = comments.get(position);
		comment.my_rating = 0;
		comment.c_comment_rating -= 1;
		this_query.comments = comments;
		MyApp.getMyDbHelper().updateJson(MyApplication.API_URL+"/query/"+String.valueOf(this_query.id)+"/", MyApp.gson.toJson(this_query));
		CommentAdapter.updateData(comments);
		APIConnection dislike = new APIConnection(APIConnection.APIConnectionMethod.GET, null,
    			MyApplication.API_URL+"/query/comment/"+String.valueOf(comment.id)+"/like/", getActivity());
    	dislike.execute();
	}

	/**
	 * Removes a comment after confirmation: the delete request is sent and the comment leaves the
	 * local list and the adapter straight away, without waiting for the reply.
	 */
	@Override
	public void eliminarComentario(int position, final List<Comment> comments) {
		final Comment comment = comments.get(position);
		AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity());
		qalert.setTitle(getString(R.string.loc_eliminar_comentario));
		qalert.setMessage(getString(R.string.loc_estas_seguro));
		qalert.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				APICDeleteComment = new APIConnection(FragmentResult.this, getActivity(), APIConnection.APIConnectionMethod.GET, null,
		    			MyApplication.API_URL+"/query/comment/"+String.valueOf(comment.id)+"/delete/", getActivity(),null);
				APICDeleteComment.execute();
				comments.remove(comment);
				FragmentResult.this.this_query.comments = comments;
				CommentAdapter.updateData(comments);
			}
		});
		qalert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		qalert.show();	
	}
	
	/**
	 * Row adapter over a list of Comment objects held by reference; each row wires its photo,
	 * delete and like taps using the position captured when the row is drawn.
	 */
	@SuppressLint("InflateParams")
	class LazyCommentAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Activity activity;
		private CommentsLikeInterface mInterface;
		private List<Comment> comments;
		private MyApplication MyApp;

	    public LazyCommentAdapter(Activity a) {
			if (a != null) {
		        activity = a;
		        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				MyApp = (MyApplication) a.getApplicationContext();
				// imageLoader here is the enclosing fragment's field, since the adapter declares
				// none of its own.
				imageLoader = MyApplication.getImageLoader();
			}
		}

		@Override
		public int getCount() {
			return (comments != null) ? comments.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position itself, not the Comment.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		public void setInterface(CommentsLikeInterface mInterface){
			this.mInterface = mInterface;
		}
		
		/**
		 * Drops the context references when the view is destroyed; getView cannot inflate rows
		 * after this.
		 */
		public void removeStatic(){
	        MyApp = null;
	        inflater = null;
			activity = null;
		}

		public void updateData(List<Comment> comments) {
			this.comments = comments;	
	        notifyDataSetChanged();
		}
		
		/**
		 * Appends to the list it holds, which printValues made this_query.comments; the list must
		 * not be null.
		 */
		public void addData(Comment comment) {
			comments.add(comment);	
	        notifyDataSetChanged();
		}
		
		/**
		 * Builds a new list with the comment first, so from then on the adapter no longer shares
		 * this_query.comments.
		 */
		public void addFirst(Comment comment) {
			List<Comment> n_comment = new ArrayList<Comment>();
			n_comment.add(comment);
			for(Comment c : comments){
				n_comment.add(c);
			}
			comments = n_comment;
			notifyDataSetChanged();
		}

	    @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	    	View vi = convertView;
	        // Rows are recycled, so every widget's state is set again below for each call.
	        if (convertView == null) {
	            vi = inflater.inflate(R.layout.row_comments, null);
	        }
	        TextView name = (TextView)vi.findViewById(R.id.row_comment_name);
	        TextView time = (TextView) vi.findViewById(R.id.row_comment_time);
	        TextView msg = (TextView)vi.findViewById(R.id.row_comment_title);
	        ImageView thumb = (ImageView)vi.findViewById(R.id.row_comment_thumb);
	        ImageView photo = (ImageView)vi.findViewById(R.id.row_comment_photo);
	        ImageView circulo = (ImageView)vi.findViewById(R.id.row_comment_circulo);
	        TextView megusta = (TextView) vi.findViewById(R.id.row_comment_like);
	        TextView megusta_numero = (TextView) vi.findViewById(R.id.row_comment_like_number);
	        ImageView delete = (ImageView) vi.findViewById(R.id.row_comment_delete);
	        // Hidden first; configBin shows it only for the user's own comments, and only once an
	        // interface is set.
	        delete.setVisibility(View.GONE);
	        Comment json = comments.get(position);
	        boolean b_megusta;
	        if(json.my_rating == 1){ // Tiene el me gusta
	        	b_megusta = true;
	        }else{ // No le ha dado al me gusta
	        	b_megusta = false;
	        }
	    	name.setText(json.user_name);
	        time.setText(json.timeago);
	        msg.setText(json.message);
	        // The thumb and circle colours follow his_vote: B blue, A green, anything else grey.
	        if(json.his_vote.equals("B")){
	        	thumb.setImageResource(R.drawable.result_thumb_blue);
	        }else if(json.his_vote.equals("A")){
	        	thumb.setImageResource(R.drawable.notif_list_small_green_thumb);
	        }else{
	        	thumb.setImageResource(R.drawable.result_thumb_gray);
	        }
	    	// Mostrar el bin
	    	if(mInterface != null){
		    	configBin(String.valueOf(json.user_id), delete);	
	    	}
	    	
	        if(json.his_vote.equals("B")){
	        	circulo.setImageResource(R.drawable.circulo_azul);
	        }else if(json.his_vote.equals("A")){
	        	circulo.setImageResource(R.drawable.circulo_verde);
	        }else{
	        	circulo.setImageResource(R.drawable.circulo_gris_anonimo);
	        }
	        if(b_megusta == true){
	        	megusta.setTextColor(getResources().getColor(R.color.vote_btn_bg));
	        }else{
	        	megusta.setTextColor(getResources().getColor(R.color.dark_gray));
	        }
	        		
	        // With zero likes the count is blanked and the thumb hidden.
	        if(json.c_comment_rating != 0){
	        	megusta_numero.setText(String.valueOf(json.c_comment_rating));
	        	thumb.setVisibility(View.VISIBLE);
	        }else{
	        	megusta_numero.setText("");
	        	thumb.setVisibility(View.INVISIBLE);
	        }

	    	photo.setTag(Integer.valueOf(json.user_id));
	        MyApp.load_image(activity, imageLoader, photo, Integer.valueOf(json.user_id), MyApplication.API_URL_SERVER+json.user_avatar, 0, true);
	        
	        photo.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Reads the list at tap time, so it uses whatever list the adapter holds then.
	            	MyApp.goProfile(getActivity(), false, String.valueOf(comments.get(position).user_id), 1);
	            }
	        });
	        
	        delete.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	mInterface.eliminarComentario(position, comments);
	            }
	        });
	        
	        // Holds the liked state from draw time; a tap calls noMeGusta if the comment was liked
	        // and meGusta if not, and both redraw the list so the value is refreshed.
	        final boolean b_b = b_megusta;
	        megusta.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	if(b_b){
	            		mInterface.noMeGusta(position, comments);
	            	}else{
	            		mInterface.meGusta(position, comments);
	            	}
	            }
	        });
	        return vi;
	    }
	    
	    /**
	     * Shows the delete view only when the comment's user id string equals MyApp.getMyId().
	     */
	    private void configBin(String id, View v){
	    	if(id.equals(MyApp.getMyId())){
		    	v.setVisibility(View.VISIBLE);
	    	}else{
		    	v.setVisibility(View.GONE);
	    	}
	    }
	}

}
