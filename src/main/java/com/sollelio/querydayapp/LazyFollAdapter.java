/*
 * Backs a list of users held in one JSONArray. The row layout is picked only when a view is first
 * inflated, so setProfile and is_search_mode must be set before rows are drawn; recycled views
 * keep their layout. Each bind loads the avatar, shows the name, hides the follow button on the
 * current user's own row and picks the follow icon from "followed_by_me". Follow and ignore taps
 * go to the LazyFollAdapterInterface given to setMyInterface, along with the position and the
 * whole array. Avatar and name taps open a profile through MyApp.goProfile.
 */
package com.sollelio.querydayapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollelio.querydayapp.helpers.ImageLoader;
import com.sollelio.querydayapp.interfaces.LazyFollAdapterInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyFollAdapter extends BaseAdapter {
    
    private Activity activity;
    private ImageLoader imageLoader;
    private LayoutInflater inflater=null;
    private MyApplication MyApp;
    private JSONArray listArray;
    /**
     * Set by the constructors; the three-argument one always leaves it false.
     */
    public boolean is_search_mode = false;
    /**
     * Index 0 is the not-followed icon and index 1 the followed one, as in follBtnSuggest below.
     */
    private int[] follBtn = {R.drawable.profile_follow_off,R.drawable.profile_follow_on};
    /**
     * Used instead of follBtn when the adapter is in search mode.
     */
    private int[] follBtnSuggest = {R.drawable.plus_blanco,R.drawable.invite_tick_blue};
    private JSONObject json = null;
    /**
     * Checked before is_search_mode when choosing a layout.
     */
    boolean profile = false;
    
    /**
     * Null until setMyInterface is called; follow and ignore taps call it without a check.
     */
    private LazyFollAdapterInterface mInterface;

    public LazyFollAdapter(Activity act, Context context,JSONArray jsonArray) {
    	
    	if(act != null){
	        MyApp = (MyApplication)act.getApplicationContext();
	        activity = act;
	        listArray = jsonArray;
	        inflater = (LayoutInflater)activity.
	        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        imageLoader = MyApplication.getImageLoader();
	        is_search_mode = false;
    	}
    }
    
    /**
     * baseFragment is not kept by the adapter.
     */
    public LazyFollAdapter(Activity act, Context context,JSONArray jsonArray, boolean search_mode, BaseFragment baseFragment) {
    	if(act != null){
	        MyApp = (MyApplication)act.getApplicationContext();
	        activity = act;
	        listArray = jsonArray;
	        inflater = (LayoutInflater)activity.
	        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        is_search_mode = search_mode;
	        imageLoader = MyApplication.getImageLoader();
    	}
        
    }
    
    public void setProfile(boolean profile){
    	
    	this.profile = profile;
    }
    
    public void removeStatic(){
    	
        inflater = null;
    	imageLoader = null;
    	MyApp = null;
    	activity = null;
    	
    }
    
    public void setMyInterface(LazyFollAdapterInterface mInterface){
    	
    	this.mInterface = mInterface;
    	
    }
    
    /**
     * Listeners read listArray when tapped, so after this call they see rows of the new array at
     * the same positions.
     */
    public void updateData(JSONArray jsonArray){
    	
    	listArray = jsonArray;
    	this.notifyDataSetChanged();
    }
    
    public int getCount() {
        return listArray != null ? listArray.length() : 0;
    }
 
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
 
    public View getView(final int position, View convertView, ViewGroup parent) {
        
    	FollViewHolder vh;
    	
         if (convertView == null) {
    		
        	// profile wins over search mode: a profile adapter always gets row_profile, whatever
        	// is_search_mode is.
        	if (profile){
        		convertView = inflater.inflate(R.layout.row_profile, null);
        		vh = new  FollViewHolder();
        	}
        	else if (!is_search_mode){
        		convertView = inflater.inflate(R.layout.row_left_users, null);
        		vh = new  FollViewHolder();
        	}
        	    
        	else{
        		convertView = inflater.inflate(R.layout.row_left_users_sugested, null);
        		vh = new  FollViewHolder();
        		// Only the suggested layout has an ignore view; vh.ignore stays null for the other
        		// two layouts.
        		vh.ignore = (ImageView)convertView.findViewById(R.id.row_profile_ignore);
        	}
		
        	vh.img=(ImageView)convertView.findViewById(R.id.row_profile_img);
            vh.name=(TextView)convertView.findViewById(R.id.row_profile_name);
            vh.foll=(ImageView)convertView.findViewById(R.id.row_profile_follow);
            
            convertView.setTag(vh);
         }else{
        	 
        	 vh = (FollViewHolder)convertView.getTag();
         }
        
        
        // Reapplied on every bind, so recycled views always get the same padding.
        vh.img.setPadding(3, 3, 3, 3);
        
		try {
			
			json = listArray.getJSONObject(position);
			
	         // The follow button is hidden only on the row whose "id" equals the current user's
	         // id; if "id" is missing, getString throws and the avatar below is not loaded.
	         if (MyApp.getMyId().equals(listArray.getJSONObject(position).getString("id"))){
	        	  
	        	  vh.foll.setVisibility(View.GONE);
	         }else{
	        	 
	        	  vh.foll.setVisibility(View.VISIBLE);
	         } 
			
	         // The avatar view is tagged with the same id that load_image receives just below.
	         vh.img.setTag(MyApp.getJsonString(json, "id"));
			 MyApp.load_image(	activity, 
	        				imageLoader,
	        				vh.img, 
	        				MyApp.getJsonString(json, "id"), 
	        				MyApplication.API_URL_SERVER + MyApp.getJsonString(json, "avatar"),
	        				0, 
	        				true
	        				);
			
	        
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}catch (Exception e){
			
			e.printStackTrace();
		}
		
		// This listener opens the profile by id, from the menu as the name does in search mode.
		// Outside search mode it is replaced further down.
		vh.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
					JSONObject miid = listArray.getJSONObject(position);
					MyApp.goProfile(activity, true,
							miid.getString("id"), 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}
		});
        
        if (!is_search_mode){
        	
	        // Only "true" or "1" counts as followed; anything else, including a missing key, shows
	        // follBtn[0].
	        if(!MyApp.getJsonString(json, "followed_by_me").equals("true") && !MyApp.getJsonString(json, "followed_by_me").equals("1")){
	        	vh.foll.setImageResource(follBtn[0]);
	        }else{
	        	vh.foll.setImageResource(follBtn[1]);
	        }
        }else{
        	
        	// The same rule as above, using the search-mode icons.
        	if(!MyApp.getJsonString(json, "followed_by_me").equals("true") && !MyApp.getJsonString(json, "followed_by_me").equals("1")){
        		vh.foll.setImageResource(follBtnSuggest[0]);
	        }else{
	        	vh.foll.setImageResource(follBtnSuggest[1]);
	        }
        }
        
        if (!is_search_mode){
	        vh.name.setText(MyApp.getJsonString(json, "fullname"));
	        
			vh.foll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Outside search mode, follow taps go to userFollowForApiConnection; in search
					// mode they go to userFollowCallback.
					mInterface.userFollowForApiConnection(position, listArray);
				}
			});
	        
			vh.img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String id;
					try {
						id = listArray.getJSONObject(position).getString("id");
						// The profile flag only decides the second argument to goProfile: false
						// for profile lists and true for others.
						if(profile){
							MyApp.goProfile(activity,false,id,1);
						}else{
							MyApp.goProfile(activity,true,id,1);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			// Same target as the avatar listener above, so both the name and the image open the
			// same profile.
			vh.name.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String id;
					try {
						id = listArray.getJSONObject(position).getString("id");
						if(profile){
							MyApp.goProfile(activity,false,id,1);
						}else{
							MyApp.goProfile(activity,true,id,1);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
        }else{
        	
        	vh.foll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The handler gets the position and the live array, so it can read the tapped
					// row itself.
					mInterface.userFollowCallback(position, listArray);
				}
			});
        	
        	// Only reached in search mode, the one branch where the suggested layout set
        	// vh.ignore.
        	vh.ignore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					mInterface.userIgnoreCallback(position, listArray);
					
				}
			});
        	
        	vh.name.setText(MyApp.getJsonString(json, "fullname"));
        	
        	vh.name.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String id;
					try {
						id = listArray.getJSONObject(position).getString("id");
						// Search-mode name taps always pass true, whatever profile is set to.
						MyApp.goProfile(activity,true,id,1);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

        }
        
        return convertView;
    }
}
