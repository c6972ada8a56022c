/*
 * Shows one user's objectives in three switchable panels: a ranking list, a performance breakdown
 * and an awards grid. onStart either requests each data set from the server or replays a copy
 * cached on the fragment. onDataArrival tells the responses apart by which APIConnection instance
 * they came from, caches them and passes them to the matching adapter or to printPerformance.
 * setObjectives has to run before onStart: otherwise user_id stays empty in every request URL, and
 * container 0 matches no panel.
 */
package com.sollelio.querydayapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollelio.querydayapp.helpers.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Objectives extends BaseFragment {

	/**
	 * Root view, inflated only when null. onDestroyView clears it, so a view made again is a fresh
	 * inflation.
	 */
	private View v;
	private MyApplication MyApp;
	/**
	 * onDataArrival compares responses by reference against these fields. Each request method
	 * assigns a new connection before executing, so only the latest request of each kind is
	 * recognised.
	 */
	private APIConnection APICAwards,
						  APICPerformance,
						  APICRanking;

	/**
	 * Sends a request to setMyApp.setPiwikUrl("/window/performance/") after performance data
	 * arrives. Its response is not routed through onDataArrival.
	 */
	private APIConnectionPiwik APIPir;

	private GridAdapter ga;
	/**
	 * Cached awards array. It outlives the view because onDestroyView does not clear it, so a view
	 * made again skips the awards request.
	 */
	JSONArray gridJson;

	private GridView grid_award;

	private Button chooser_performance,
				   chooser_awards,
				   chooser_ranking;

	private LinearLayout container_awards;
	
	/**
	 * Selected panel: 1 is ranking, 2 is performance and 3 is awards. Any other value leaves the
	 * panels as the layout inflates them.
	 */
	private int container = 0;
	
	/**
	 * Its result is shown but not cached, so rankArray still holds the followers list.
	 */
	private APIConnection APICRankingFollowing;

	private TextView performance_name, 
	 				 performance_percent;

	private ProgressBar performance_progress;

	/**
	 * Cached performance object, reused by onStart instead of a new request.
	 */
	JSONObject performancejSon;
	
	private LinearLayout container_close;

	JSONArray rankArray;
	
	private RankingAdapter rankingadapter;
	
	private ListView lv;
	
	/**
	 * First visible ranking row, saved in onPause and restored in onStart when the cached list is
	 * refilled.
	 */
	private int lvPos = 0;
	
	/**
	 * Profile id inserted into every request URL and compared with each ranking row's id to
	 * highlight that row.
	 */
	private String user_id = "";
  
	/**
	 * Unhooks both adapters and drops the root view so no list keeps stale rows. The cached JSON
	 * fields stay, so the next view can be filled without new requests.
	 */
	@Override
	public void onDestroyView() {
		
		lv.setAdapter(null);
		
		// Nulls the adapter's activity, inflater, image loader and app references. The list is
		// detached first, so getView is no longer called on it.
		rankingadapter.removeStatic();
		
		rankingadapter = null;
		
		ga = null;
		
		grid_award.setAdapter(null);
		
		v = null;

		super.onDestroyView();
	}
	
	
	/**
	 * Only stores the values. They take effect at the next onStart, which builds the URLs from
	 * user_id and selects the panel from containerID.
	 */
	public void setObjectives(String profileID, int containerID) {
		
		
	  user_id = profileID;
	  
	  container = containerID;
	  
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 

		// Clears whatever the parent already shows before this fragment's view is returned.
		if (container != null) { 
			
			container.removeAllViews(); 
			
		}
		
		if (v == null) {
			 
		  v = inflater.inflate(R.layout.objectives, container, false); 
		}
		
    MyApp = (MyApplication) getActivity().getApplicationContext();
    
    grid_award = (GridView) v.findViewById(R.id.objectives_awards_main_grid);
    
    chooser_performance = (Button) v.findViewById(R.id.objectives_chooser_performance);
    
    chooser_awards = (Button) v.findViewById(R.id.objectives_chooser_awards);
    
    chooser_ranking = (Button) v.findViewById(R.id.objectives_chooser_ranking);
    
    // The dropdown gets its listener here, while the chooser buttons get theirs in
    // onActivityCreated. Clicks on all of them go to onClick below.
    v.findViewById(R.id.objectives_ranking_dropdown_chooser).setOnClickListener(this);
   	   
    container_awards = (LinearLayout) v.findViewById(R.id.objectives_container_awards);
    
	container_close = (LinearLayout) v.findViewById(R.id.objectives_close_ll);    
    
    lv = (ListView) v.findViewById(R.id.objectives_ranking_list);
    
   performance_name = ((TextView) v.findViewById(R.id.objectives_performance_main_name)); 
    
  performance_percent = ((TextView) v.findViewById(R.id.objectives_performance_main_points));
  
  performance_progress = ((ProgressBar) v.findViewById(R.id.objectives_performance_main_progressbar));	   
    
		
		// Starts with a null array, so in onStart rankingadapter.array is null and a cached
		// ranking is always copied into a new view's list.
		rankingadapter = new RankingAdapter(getActivity(), null);
		
		lv.setAdapter(rankingadapter);
		
		ga = new GridAdapter(getActivity());
		
		grid_award.setAdapter(ga);

		return v;
	}

	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MyApp.changeButtonState(getActivity(), 20);
		
		chooser_awards.setOnClickListener(this);
		
		chooser_performance.setOnClickListener(this);
		
		chooser_ranking.setOnClickListener(this);
		
		container_close.setOnClickListener(this);

	}

	/**
	 * Saves the scroll position before the fragment stops, for onStart to restore.
	 */
	@Override
	public void onPause() {
		
		lvPos = lv.getFirstVisiblePosition();
		
		super.onPause();
	}
	
	/**
	 * Each of the three data sets is either requested, when nothing is cached, or redrawn from the
	 * cache. Awards and performance are redrawn on every start.
	 */
	@Override
	public void onStart() {
		
		super.onStart();
		
		
		if (gridJson == null) {
			
			getAwards();
			
		} else {
			
			ga.update(gridJson);
		}
		
		if (performancejSon == null) {
			
			getPerformance();
						
		} else {
			
			printPerformance(performancejSon);
		}
		
		// Only the followers ranking is cached in rankArray. A view made again shows it with the
		// scroll position saved in onPause; a kept view keeps the list it shows.
		if (rankArray == null) {
			
			getFollowersRanking();
			
		} else if (rankingadapter.array == null) {
			
			rankingadapter.updateList(rankArray);
			
			lv.setSelection(lvPos);
		}

		// Reapplies the panel chosen by setObjectives or by the last chooser click, because
		// setButtonsAndContainers stores its argument in container.
		setButtonsAndContainers(container);
		
	}

	/**
	 * Response code 0 is treated as no connection and only shows a dialog. Otherwise
	 * onDataArrivalStatus decides whether the data is used. Each branch then caches and renders
	 * the result of the request it matches.
	 */
	@Override
	public void onDataArrival(APIConnection apiConnection, JSONObject jason, JSONArray jasonArray, int httpResponseCode) {
		super.onDataArrival( apiConnection, jason, jasonArray, httpResponseCode);
		if ( httpResponseCode == 0 ) {
			MyApp.showDialog( getActivity() , 0, 0, " ", getResources().getString(R.string.no_internet_connection) )
			.show();			
		} else {
			boolean work = onDataArrivalStatus();

			if (work) {

	
					if ( apiConnection == APICAwards ) {
						
						gridJson = jasonArray;
						ga.update(jasonArray);
						
						
					} else if ( apiConnection == APICPerformance ) {
						
						performancejSon = jason;
						printPerformance(jason);
						
						// Performance is the only response that triggers a follow-up request, sent
						// after the panel is filled.
						APIPir = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/window/performance/"), getActivity());
						APIPir.execute();
						
						
					} else if ( apiConnection == APICRanking ) {
						
					  // Both ranking branches also relabel the dropdown, so the header names
					  // whichever list is now shown.
					  rankArray = jasonArray;
						((TextView) v.findViewById(R.id.objectives_ranking_drop_name)).setText(getString(R.string.followers));
						((TextView) v.findViewById(R.id.objectives_ranking_asi_comparas)).setText(getString(R.string.loc_asi_te_comparas_con_tus));
						
						rankingadapter.updateList(jasonArray);
						
					} else if ( apiConnection == APICRankingFollowing ) {
						
						((TextView) v.findViewById(R.id.objectives_ranking_drop_name)).setText(getString(R.string.profile_following));
						((TextView) v.findViewById(R.id.objectives_ranking_asi_comparas)).setText(getString(R.string.loc_asi_te_comparas_con_tus));
						
						// Not stored in rankArray, so after the view is made again the followers
						// list is shown in its place.
						rankingadapter.updateList(jasonArray);
						
						
					}
				
				
			}
		}
	}
	
	@Override
	public void beforeLoading(APIConnection api) {
		super.beforeLoading(api);
	}
	
	@Override
	public void afterLoading(APIConnection api) {
		super.afterLoading(api);
	}

	/**
	 * The chooser buttons pass the same numbers that setButtonsAndContainers and the container
	 * field use. Both close ids lead to the same fragment switch.
	 */
	@Override
	public void onClick(View cv) {

		switch ( cv.getId() ) { 
		case R.id.objectives_close:
		case R.id.objectives_close_ll:
			
			MyApp.switchFragment(getActivity(), null, false);
			
			break;
			
		case R.id.objectives_chooser_ranking:
			
			setButtonsAndContainers(1);
			
			break;
		case R.id.objectives_chooser_performance:

			setButtonsAndContainers(2);
			
			break;
		case R.id.objectives_chooser_awards:
			
			setButtonsAndContainers(3);
			
			break;
			
		case R.id.objectives_ranking_dropdown_chooser:
			
			chooseRanking();
			
			break;
		default:
		}
	}
	
	/**
	 * Fills six categories the same way: a points label, a count label, and a bar whose max and
	 * progress come from the JSON. Each number has ".0" removed before Integer.valueOf, for
	 * example "45.0" becomes "45". A value that still is not an integer throws
	 * NumberFormatException, which nothing here catches.
	 */
	private void printPerformance(JSONObject jason) {
		
		TextView pstar = ((TextView) v.findViewById(R.id.performance_star_points)), 
				 nstar = ((TextView) v.findViewById(R.id.performance_star_number));
		
		ProgressBar progstar = ((ProgressBar) v.findViewById(R.id.performance_star_progressbar)); 
		
		pstar.setText(MyApp.getJsonString(jason, "star_points").replace(".0", "") +" "+getString(R.string.loc_points));
		// setMax runs before setProgress in each block because ProgressBar clamps progress to the
		// current max. Setting progress first could cut it to the old maximum.
		progstar.setMax(Integer.valueOf(MyApp.getJsonString(jason, "max_star_points").replace(".0", "")));
		progstar.setProgress( Integer.valueOf(MyApp.getJsonString(jason, "star_points").replace(".0", "")));
		nstar.setText(MyApp.getJsonString(jason, "star").replace(".0", ""));
		
		TextView pleader = ((TextView) v.findViewById(R.id.performance_leader_point)), 
				 nleader = ((TextView) v.findViewById(R.id.performance_leader_number));
		
		ProgressBar progleader = ((ProgressBar) v.findViewById(R.id.performance_leader_progressbar)); 
		
		pleader.setText(MyApp.getJsonString(jason, "lider_points").replace(".0", "")+" "+getString(R.string.loc_points));
		progleader.setMax(Integer.valueOf(MyApp.getJsonString(jason, "max_lider_points").replace(".0", "")));
		nleader.setText(MyApp.getJsonString(jason, "lider").replace(".0", ""));
		progleader.setProgress(Integer.valueOf(MyApp.getJsonString(jason, "lider_points").replace(".0", "")));

		TextView pinter = ((TextView) v.findViewById(R.id.performance_interesting_points)), 
				 ninter = ((TextView) v.findViewById(R.id.performance_interesting_number));
		
		ProgressBar proginter = ((ProgressBar) v.findViewById(R.id.performance_interesting_progressbar)); 
		
		pinter.setText(MyApp.getJsonString(jason, "interesting_points").replace(".0", "")+" "+getString(R.string.loc_points));
		proginter.setMax(Integer.valueOf(MyApp.getJsonString(jason, "max_interesting_points").replace(".0", "")));
		ninter.setText(MyApp.getJsonString(jason, "interesting").replace(".0", ""));
		proginter.setProgress(Integer.valueOf(MyApp.getJsonString(jason, "interesting_points").replace(".0", "")));
	
		TextView ppol = ((TextView) v.findViewById(R.id.performance_polemic_points)), 
				 npol = ((TextView) v.findViewById(R.id.performance_polemic_number));
		
		ProgressBar progpol = ((ProgressBar) v.findViewById(R.id.performance_polemic_progressbar)); 
		
		ppol.setText(MyApp.getJsonString(jason, "polemic_points").replace(".0", "")+" "+getString(R.string.loc_points));
		progpol.setMax(Integer.valueOf(MyApp.getJsonString(jason, "max_polemic_points").replace(".0", "")));
		npol.setText(MyApp.getJsonString(jason, "polemic").replace(".0", ""));
		progpol.setProgress(Integer.valueOf(MyApp.getJsonString(jason, "polemic_points").replace(".0", "")));
	
		TextView psoc = ((TextView) v.findViewById(R.id.performance_social_points)), 
				 nsoc = ((TextView) v.findViewById(R.id.performance_social_number));
		
		ProgressBar progsoc = ((ProgressBar) v.findViewById(R.id.performance_social_progressbar)); 
		
		psoc.setText(MyApp.getJsonString(jason, "social_points").replace(".0", "")+" "+getString(R.string.loc_points));
		progsoc.setMax(Integer.valueOf(MyApp.getJsonString(jason, "max_social_points").replace(".0", "")));
		nsoc.setText(MyApp.getJsonString(jason, "social").replace(".0", ""));
		progsoc.setProgress(Integer.valueOf(MyApp.getJsonString(jason, "social_points").replace(".0", "")));
	
		TextView pfam = ((TextView) v.findViewById(R.id.performance_famous_points)), 
				 nfam = ((TextView) v.findViewById(R.id.performance_famous_number));
		
		ProgressBar progfam = ((ProgressBar) v.findViewById(R.id.performance_famous_progressbar)); 
		
		pfam.setText(MyApp.getJsonString(jason, "famous_points").replace(".0", "")+" "+getString(R.string.loc_points));
		progfam.setMax(Integer.valueOf(MyApp.getJsonString(jason, "max_famous_points").replace(".0", "")));
		nfam.setText(MyApp.getJsonString(jason, "famous").replace(".0", ""));
		progfam.setProgress(Integer.valueOf(MyApp.getJsonString(jason, "famous_points").replace(".0", "")));
		

	// overall performance index: total points against the sum of all maximums
		performance_percent.setText(MyApp.getJsonString(jason, "total_points").replace(".0", "")+" "+getString(R.string.loc_points));
		// Example: maxima of 100, 50, 80, 70, 60 and 40 give a max of 400, so total_points of 250
		// fills 62.5% of the bar.
		performance_progress.setMax(Integer.valueOf(MyApp.getJsonString(jason, "max_star_points").replace(".0", ""))+
								    Integer.valueOf(MyApp.getJsonString(jason, "max_lider_points").replace(".0", ""))+
								    Integer.valueOf(MyApp.getJsonString(jason, "max_interesting_points").replace(".0", ""))+
								    Integer.valueOf(MyApp.getJsonString(jason, "max_polemic_points").replace(".0", ""))+
								    Integer.valueOf(MyApp.getJsonString(jason, "max_social_points").replace(".0", ""))+
								    Integer.valueOf(MyApp.getJsonString(jason, "max_famous_points").replace(".0", "")));
		performance_progress.setProgress(Integer.valueOf(MyApp.getJsonString(jason, "total_points").replace(".0", "")));
		performance_name.setText(MyApp.getJsonString(jason, "rank_name"));
	}
	

	/**
	 * Shows exactly one of the three panels and gives its chooser button the "on" drawable and
	 * white text. The other two buttons get the "off" drawable and the vote_btn_bg colour. Any
	 * value other than 1, 2 or 3 changes nothing on screen but is still stored.
	 */
	private void setButtonsAndContainers(int container){
		
		// Stored so that onStart can restore the same panel later.
		this.container = container;
		
		int txt_off = getResources().getColor(R.color.vote_btn_bg), 
			txt_on = Color.WHITE,
			btn_on = R.drawable.btn_on_no_radius,
			btn_off = R.drawable.btn_off_no_radius;
	
		if (container == 1) {
    	
    	v.findViewById(R.id.objectives_container_ranking).setVisibility(View.VISIBLE);
    	
    	v.findViewById(R.id.objectives_container_performance).setVisibility(View.GONE);
    	
    	container_awards.setVisibility(View.GONE);
    	
    	
    	chooser_ranking.setBackgroundResource(btn_on);
    	
    	chooser_ranking.setTextColor(txt_on);
    	
    	chooser_awards.setBackgroundResource(btn_off);
    	
    	chooser_awards.setTextColor(txt_off);
    	
    	chooser_performance.setBackgroundResource(btn_off);
    	
    	chooser_performance.setTextColor(txt_off);
    	
    } else if (container == 2) {
    	
    	v.findViewById(R.id.objectives_container_ranking).setVisibility(View.GONE);
    	
    	container_awards.setVisibility(View.GONE);
    	
    	v.findViewById(R.id.objectives_container_performance).setVisibility(View.VISIBLE);
   	

    	chooser_ranking.setBackgroundResource(btn_off);
    	
    	chooser_ranking.setTextColor(txt_off);
    	
    	chooser_awards.setBackgroundResource(btn_off);
    	
    	chooser_awards.setTextColor(txt_off);
    	
    	chooser_performance.setBackgroundResource(btn_on);
    	
    	chooser_performance.setTextColor(txt_on);
    	
    } else if (container == 3){
    	
    	v.findViewById(R.id.objectives_container_ranking).setVisibility(View.GONE);
    	
    	v.findViewById(R.id.objectives_container_performance).setVisibility(View.GONE);

    	container_awards.setVisibility(View.VISIBLE);
    	
    	
    	chooser_ranking.setBackgroundResource(btn_off);
    	
    	chooser_ranking.setTextColor(txt_off);
    	
    	chooser_awards.setBackgroundResource(btn_on);
    	
    	chooser_awards.setTextColor(txt_on);
    	
    	chooser_performance.setBackgroundResource(btn_off);
    	
    	chooser_performance.setTextColor(txt_off);
    }
	

	}
	
	/**
	 * Lets the user pick which ranking list to load. The dialog's item index follows the order of
	 * items: 0 loads followers and 1 loads following.
	 */
	private void chooseRanking(){
	      
		String[] items = new String[] { getString(R.string.followers),
        		            			getString(R.string.profile_following) };

        AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity());
        
        qalert.setTitle(getString(R.string.choose_option));
        
        qalert.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	if (which == 0) {

            		getFollowersRanking();
            		
            		
            	} else if (which == 1) {
            		
            		getFollowingRanking();
            		
            	}
              

            
             }

           });


        qalert.show();
		
  
	}
	
	/**
	 * GET /user/{user_id}/awards/. The field is reassigned before execute so onDataArrival can
	 * match this response to the awards branch.
	 */
	private void getAwards(){
		
		APICAwards = new APIConnection(
			     Objectives.this,
				 getActivity(), 
				 APIConnection.APIConnectionMethod.GET,
				 null, 
				 MyApplication.API_URL + "/user/" + user_id + "/awards/" ,
				 getActivity(),
				 "",
				 60 );
			APICAwards.execute();
		
	}
	
	private void getPerformance(){
		
		APICPerformance = new APIConnection(
			     Objectives.this,
				 getActivity(), 
				 APIConnection.APIConnectionMethod.GET,
				 null, 
				 MyApplication.API_URL + "/user/" + user_id + "/performance/" ,
				 getActivity(),
				 "",
				 60 );
			APICPerformance.execute();
		
	}
	
	/**
	 * GET /user/{user_id}/ranking/followers/. Its result is the one cached in rankArray.
	 */
	private void getFollowersRanking(){
		
		APICRanking = new APIConnection(
			     Objectives.this,
				 getActivity(), 
				 APIConnection.APIConnectionMethod.GET,
				 null, 
				 MyApplication.API_URL + "/user/" + user_id + "/ranking/followers/" ,
				 getActivity(),
				 "",
				 300 );
			APICRanking.execute();
		
	}
	
	private void getFollowingRanking(){
		

		// GET /user/{user_id}/ranking/following/. It is routed to its own branch, which shows the
		// list without caching it.
		APICRankingFollowing = new APIConnection(
			     Objectives.this,
				 getActivity(), 
				 APIConnection.APIConnectionMethod.GET,
				 null, 
				 MyApplication.API_URL + "/user/" + user_id + "/ranking/following/" ,
				 getActivity(),
				 "",
				 300 );
			APICRankingFollowing.execute();
		
	}
	
	/**
	 * Binds the awards array straight from JSON: one cell per element, showing the icon, the award
	 * name and the "name" field. Tapping an icon opens the Awards activity with that award's
	 * fields.
	 */
	private class GridAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		private ImageLoader imageLoader;

		/**
		 * One list, one map and one intent are shared by every cell. Each tap clears and refills
		 * them, so the extra always holds exactly one award.
		 */
		private ArrayList<HashMap<String, String>> awards_list = new ArrayList<HashMap<String,String>>();

		private Activity activity;

		private JSONArray mJasonArray;

		private Intent intent;
		
		private HashMap<String, String> award = new HashMap<String, String>();

		
		public GridAdapter(Activity a) {

			activity = a;
			imageLoader = MyApplication.getImageLoader();
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			intent = new Intent();

		}

		/**
		 * Replaces the whole array and redraws the grid. A null array gives an empty grid through
		 * getCount.
		 */
		public void update(JSONArray jarray) {

			mJasonArray = jarray;

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			return ( mJasonArray != null ? mJasonArray.length() : 0 );
		}

		@Override
		public Object getItem(int position) {

			// Returns null for every position. Cells read mJasonArray directly instead.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;

			if (convertView == null) {

				vi = inflater.inflate( R.layout.objectives_awards_item,
						parent, false);

			}

			ImageView img = ((ImageView) vi.findViewById(R.id.objectives_awards_icon));
			
			TextView name = ((TextView) vi.findViewById(R.id.objectives_awards_name));
			
			TextView info = ((TextView) vi.findViewById(R.id.objectives_awards_info));
			
			try {

				// If the element is not an object, the exception is caught below. A recycled cell
				// then keeps the content of its previous award.
				final JSONObject json = mJasonArray.getJSONObject(position);

				String logo = MyApp.getJsonString(json, "award_icon");
				
				String mname = MyApp.getJsonString(json, "award_name");
				
				String minfo = MyApp.getJsonString(json, "name");
				
				// The icon URL is API_URL_SERVER with the award_icon path appended.
				MyApp.load_image(activity, imageLoader,
						img, 
						null, MyApplication.API_URL_SERVER
								+ logo, 0, false); 

				name.setText(mname);
				
				info.setText(minfo);
				
				// A new listener is set on each bind. It captures this position's JSON object, so
				// a recycled cell opens the award it currently shows.
				img.setOnClickListener( new View.OnClickListener() {
						
					@Override
					public void onClick(View v) {
							
						// Only awards with a user level other than "0" or empty open the detail
						// screen. Taps on other icons do nothing.
						if (!MyApp.getJsonString(json, "award_level_for_user").equals("0") && !MyApp.getJsonString(json, "award_level_for_user").equals("")) {

						try {

							// Any missing key makes getString throw before startActivity, so a
							// partial award is never sent.
							awards_list.clear();
							
							award.clear();
							
							award.put("name", json.getString("name"));
							
							award.put("award_name", json.getString("award_name"));
							
							award.put("award_icon",json.getString("award_icon"));
							
							award.put( "award_level_for_user",json.getString("award_level_for_user"));
							
							award.put( "award_votes_in_this_category", json.getString("award_votes_in_this_category"));
							
							award.put("category_name",json.getString("category_name"));
							
							award.put("category_image",json.getString("category_image"));
							
							award.put("award_level_for_user",json.getString("award_level_for_user"));

							awards_list.add(award);

							intent.setClass( activity, Awards.class);
							
							intent.putExtra("awards_list", awards_list);
							
							// NEW_TASK is added because the start goes through the stored activity
							// reference.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							activity.startActivity(intent);
								
						} catch (JSONException e) {

							e.printStackTrace();
							}
							
						}
							
					}

				});
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return vi;

		}

	}
	
	/**
	 * Binds ranking rows with a view holder. The first four positions show star drawables, and
	 * later rows show their 1-based place. The row whose id equals user_id gets the blue_notif
	 * background; every other row gets white.
	 */
	protected class RankingAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = null;
		public ImageLoader imageLoader;
		MyApplication MyApp;
		Activity activity;
		/**
		 * Read by onStart to tell whether a new view's list still needs the cached ranking.
		 */
		private JSONArray array;
		private Resources res;
		/**
		 * Indexed by position 0 to 3, matching the position<4 check in getView.
		 */
		int[] starr = new int[] { R.drawable.ranking_star_1,
								  R.drawable.ranking_star_2,
								  R.drawable.ranking_star_3,
								  R.drawable.ranking_star_4 };
		
		public RankingAdapter(Activity a, JSONArray ajason) {
			array = ajason;
			activity = a;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = MyApplication.getImageLoader();
			MyApp =  (MyApplication) activity.getApplicationContext();
		}
		
		/**
		 * After this, getView would fail on the nulled inflater. onDestroyView calls it only after
		 * detaching the list.
		 */
		protected void removeStatic() {
			inflater = null;
			imageLoader = null;
			MyApp = null;
			activity = null;
		}
		
		/**
		 * Swaps the data and redraws. Callers pass either the cached followers array or a fresh
		 * response.
		 */
		public void updateList(JSONArray data) {
			array = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (array != null ? array.length() : 0);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Empty defaults stay in place when reading the row fails, so the row shows blank text
			// and a bar at 0.
			String id = "", 
				   name = "", 
				   img = "",
				   r_name = "",
				   m_points = "",
				   points = "";

			View vi = convertView;
			
			RankingHolder rh;
			
			// A new row builds its holder and stores it as the tag. A recycled row takes the
			// holder back from the tag, which skips the findViewById calls.
			if (convertView == null) {

				vi = inflater.inflate(R.layout.row_ranking_users, null, false);
				
				rh = new RankingHolder();

				rh.name = (TextView) vi.findViewById(R.id.row_ranking_name);

				rh.r_name = (TextView) vi
						.findViewById(R.id.row_ranking_rank_name);

				rh.progressbar = (ProgressBar) vi
						.findViewById(R.id.row_ranking_progress);

				rh.percent = (TextView) vi
						.findViewById(R.id.row_ranking_percent);
				
				rh.pprofile = (ImageView) vi.findViewById(R.id.row_rank_photo);
				
				rh.star = (ImageView) vi.findViewById(R.id.row_rank_star);
				
				rh.text4 = (TextView) vi.findViewById(R.id.row_rank_star_number);
				
				rh.container = (LinearLayout) vi.findViewById(R.id.row_rank_llout_container);
				
				vi.setTag(rh);
	
				// Resources are taken from the activity when a row is first inflated and then
				// reused for every row.
				res = activity.getResources();
				
			} else {
				rh = (RankingHolder) vi.getTag();
			}
			
			try {
				JSONObject json = array.getJSONObject(position);

				id = MyApp.getJsonString(json, "id");

				name = MyApp.getJsonString(json, "fullname");
				
				img = MyApp.getJsonString(json, "avatar");

				m_points = MyApp.getJsonString(json, "max_points");
				
				points = MyApp.getJsonString(json, "points_total");
				
				r_name = MyApp.getJsonString(json, "performance_rank_name");
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The string comparison highlights the row that belongs to the profile being shown.
			if (id.equals(user_id)) {
				
				rh.container.setBackgroundColor(res.getColor(R.color.blue_notif));
				
			} else {
				
				rh.container.setBackgroundColor(res.getColor(R.color.white));				
			}

			// For example, position 0 shows ranking_star_1 and hides the number, while position 5
			// hides the star and shows "6". INVISIBLE keeps the star's space so the columns stay
			// aligned.
			if (position<4) {
				
				rh.star.setImageResource(starr[position]);
				
				rh.star.setVisibility(View.VISIBLE);
				
				rh.text4.setVisibility(View.GONE);
				
			} else {
				
				rh.star.setVisibility(View.INVISIBLE);
				
				rh.text4.setVisibility(View.VISIBLE);
				
				rh.text4.setText(String.valueOf(position+1));
				
			}
			
			// The id is set as the photo's tag and also passed to load_image.
			rh.pprofile.setTag(id);

			MyApp.load_image( activity, imageLoader, rh.pprofile, id,
					MyApplication.API_URL_SERVER + img, 0, true);

			// The click handler reads array again when the row is tapped, so it uses whatever list
			// the adapter holds at that time. A JSON error makes the tap do nothing.
			rh.container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {

						JSONObject miid = array.getJSONObject(position);
						
						MyApp.goProfile(getActivity(), false,
								miid.getString("id"), 1);
					} catch (JSONException e1) {
					}
				}
			});
			
			
			rh.name.setText(name);
			
			// points is shown as it came from the JSON, without the ".0" removal used in
			// printPerformance.
			rh.percent.setText(points +" "+getString(R.string.loc_points));
			
			rh.r_name.setText(r_name);
			
			// The maximum is set only when points is non-empty. A row without points shows an
			// empty bar.
			if (!points.equals("")) {
				
				rh.progressbar.setMax(Integer.valueOf(m_points));
			}
			
			// A non-empty points value with an empty or non-integer max_points makes
			// Integer.valueOf throw on the line above, and nothing here catches it.
			rh.progressbar.setProgress(points.equals("") ? 0 : Integer.valueOf(points));
			
			return vi;
		}

	}
	
	/**
	 * Holds one ranking row's child views so they are looked up once per inflated row.
	 */
	public class RankingHolder {
		
		public TextView name,
				        r_name,
				        percent, 
				        text4;
		
		public LinearLayout container;
		
		public ProgressBar progressbar;
		
		public ImageView pprofile,
		                 star;
		
	}
	
}
