/*
 * Backs a ranked list of queries. updateData stores two JSON arrays: the first supplies one row
 * per object, and the second is handed, whole, to the vote screen. getView reuses row views
 * through a RankViewHolder kept as each view's tag, then binds the row from listArray at that
 * position. Tapping the question area opens the vote screen with the tapped position, and tapping
 * the photo opens the author's profile. getView relies on the fields that removeStatic nulls, so
 * it must not run after removeStatic.
 */
package com.sollelio.querydayapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollelio.querydayapp.dom.QueryIdList;
import com.sollelio.querydayapp.helpers.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyAdapter extends BaseAdapter {
    
    private Activity activity;
    private ImageLoader imageLoader;
    /**
     * Each adapter has its own, so removeStatic on one adapter leaves the others able to inflate.
     */
    private LayoutInflater inflater=null;
    private MyApplication MyApp;
    /**
     * Rank badges for the first four rows, indexed directly by position 0 to 3.
     */
    int [] starr = {R.drawable.ranking_star_1,R.drawable.ranking_star_2,R.drawable.ranking_star_3,R.drawable.ranking_star_4};
    /**
     * Eleven images indexed by twice the star rating, so ratings from 0 to 5 in half steps map to
     * indexes 0 to 10.
     */
    int[] stars_drawable = {R.drawable.query_stars_0,R.drawable.query_stars_1,R.drawable.query_stars_2,R.drawable.query_stars_3,R.drawable.query_stars_4,R.drawable.query_stars_5,R.drawable.query_stars_6,R.drawable.query_stars_7,R.drawable.query_stars_8,R.drawable.query_stars_9,R.drawable.query_stars_10};
    JSONArray listArray;
    /**
     * Id list for the vote screen; it is never read for drawing rows.
     */
    JSONArray mjarray;
    /**
     * These three are fields, not locals, so if reading a row throws, they keep the values of the
     * row bound before it.
     */
    JSONObject json = null;

    String stars = "";
    String fire = "";

    /**
     * With a null act every field stays null; context is not used here.
     */
    public LazyAdapter(Activity act, Context context) {
    	
    	if(act != null){
	        MyApp = (MyApplication)act.getApplicationContext();
	        activity = act;
	        inflater = (LayoutInflater)activity.
	        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        imageLoader = MyApplication.getImageLoader();
    	}
    }
    
    public void removeStatic(){
    	
    	MyApp = null;
    	inflater = null;
    	activity = null;
    	imageLoader = null;
    	
    }
 
    public int getCount() {
        // listArray is null until the first updateData, so the list starts empty.
        return listArray != null ? listArray.length() : 0;
    }
 
    /**
     * Returns the position itself rather than the row's JSON object.
     */
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Both arrays are replaced together and the list redraws; click listeners read the fields at
     * tap time, so they see the new arrays.
     */
    public void updateData(JSONArray jsonArray,JSONArray jsonArray2){
    
    	listArray = jsonArray;
    	mjarray = jsonArray2;
    	this.notifyDataSetChanged();
    }
    public View getView(final int position, View convertView, ViewGroup parent) {
        
    	RankViewHolder vh;
    	
        // Only a fresh view needs inflating and lookups; a recycled one brings its holder in its
        // tag.
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.row_rank, null, false);
            
        	vh = new  RankViewHolder();
        	
        	vh.text=(TextView)convertView.findViewById(R.id.row_rank_name);
            vh.text2=(TextView)convertView.findViewById(R.id.row_rank_time);
            vh.text3=(TextView)convertView.findViewById(R.id.row_rank_title);
            vh.text4=(TextView)convertView.findViewById(R.id.row_rank_star_number);
            vh.pprofile=(ImageView)convertView.findViewById(R.id.row_rank_photo);
            vh.star = (ImageView)convertView.findViewById(R.id.row_rank_star);
            vh.istars = (ImageView)convertView.findViewById(R.id.row_rank_stars);
            vh.ifire = (ImageView)convertView.findViewById(R.id.row_rank_fire_img);
            vh.tfire = (TextView)convertView.findViewById(R.id.row_rank_fire_txt);
            vh.mquestion = (LinearLayout)convertView.findViewById(R.id.row_rank_llout_question);
            vh.container = (LinearLayout)convertView.findViewById(R.id.row_rank_llout_container);
        
            convertView.setTag(vh);
        }else{
        	
        	vh = (RankViewHolder)convertView.getTag();
        }
        
        // Stays empty if the row can't be read, which makes the bold span at the call below zero
        // characters long.
        String name = "";
        
        
		
		try {
			
			json = listArray.getJSONObject(position);
			name = MyApp.getJsonString(json, "user_fullname");
			stars = MyApp.getJsonString(json, "stars");
			fire = MyApp.getJsonString(json, "is_on_fire");
			
		} catch (JSONException e) {}
		
		
		// An empty "your_vote", which includes a missing key, highlights the row; both branches
		// set a colour because a recycled view keeps the old one.
		if (MyApp.getJsonString(json, "your_vote").equals("")){
			vh.container.setBackgroundColor(activity.getResources().getColor(R.color.blue_notif));
		}else{
			vh.container.setBackgroundColor(activity.getResources().getColor(R.color.white));
		}
		
		if(!stars.equals("")){
			// Example: stars "3.5" gives 7.0, so stars_drawable[7] is shown; "5" gives index 10,
			// the last image.
			double s = Double.valueOf(stars)*2;
	        vh.istars.setVisibility(View.VISIBLE);
			vh.istars.setImageResource(stars_drawable[(int)s]);
		}else{
			vh.istars.setVisibility(View.INVISIBLE);
		}
		
		// Only "0" and "1" change visibility; any other value leaves whatever a recycled view
		// showed before.
		if(fire.equals("0")){
			vh.tfire.setVisibility(View.GONE);
			vh.ifire.setVisibility(View.GONE);
		}
		if(fire.equals("1")){
			vh.ifire.setVisibility(View.VISIBLE);
		    vh.tfire.setVisibility(View.VISIBLE);
		}

  
        
        // Bolds characters 0 to name.length(), so only the name is bold and the appended phrase is
        // not.
        MyApp.setBoldSpan(vh.text,name + " " + 
        activity.getResources().getString(R.string.home_he_asked),0,name.length());

        vh.text2.setText(MyApp.getJsonString(json, "timeago"));
        vh.text3.setText(MyApp.getJsonString(json, "query_title"));
        
        // Example: position 2 shows starr[2] and hides the number; position 6 hides the badge and
        // shows "7".
        if (position < 4){
        	vh.star.setImageResource(starr[position]);
        	vh.star.setVisibility(View.VISIBLE);
        	vh.text4.setVisibility(View.GONE);
        }
        else{
        	vh.star.setVisibility(View.INVISIBLE);     	
        	vh.text4.setVisibility(View.VISIBLE);        	
        	vh.text4.setText(String.valueOf(position+1));
        }
        
        // A new listener is set on every bind, replacing the one a recycled view carried; the
        // final position ties it to this row.
        vh.mquestion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					
					// mjarray is wrapped under "id_list" with org.json and reparsed with Gson, so
					// QueryIdList is filled from that key.
					JsonObject jo = new JsonParser().parse(new JSONObject().put("id_list",mjarray).toString()).getAsJsonObject();
			        QueryIdList q = MyApp.gson.fromJson(jo,QueryIdList.class );
			        // Tells the vote screen which entry of the id list was tapped.
			        q.actualPosition = position;
					
					MyApp.goVote(activity, false, false, null, q, false, false);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
		});
        
		vh.pprofile.setOnClickListener(new View.OnClickListener() {

        	@Override
			public void onClick(View v) {
				try {
					JSONObject miid = listArray.getJSONObject(position);	
					MyApp.goProfile(activity, false, miid.getString("user_id"), 1);
					
				} catch (JSONException e) {}
			}
				
        });
        
        try {
        	
        	// The photo view is tagged with the same user id that load_image receives just below.
        	vh.pprofile.setTag(MyApp.getJsonString(listArray.getJSONObject(position), "user_id"));
        	
			// The avatar URL is API_URL_SERVER followed by the row's "user_avatar" value.
			MyApp.load_image(	activity,
								imageLoader,
			        			vh.pprofile,
			        			MyApp.getJsonString(listArray.getJSONObject(position), "user_id"),
			        			MyApplication.API_URL_SERVER + MyApp.getJsonString(json,"user_avatar"),
			        			0,
			        			true);

        	
		} catch (JSONException e) {	e.printStackTrace();}
        
        
        
        
        return convertView;
    }
}
