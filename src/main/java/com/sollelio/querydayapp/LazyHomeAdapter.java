/*
 * Turns a JSON array of activity entries into list rows, one row per entry, with the row's look
 * chosen by its action_type. getView reuses recycled rows through a ViewHolder kept in the view's
 * tag. It reads the entry's string fields into adapter-wide fields, then sets the header text,
 * query text, colors and icons from them. Tapping the avatar or the text area reads the entry
 * again by position and hands off to MyApp for navigation, while the delete icon calls the
 * interface given to setInterface. updateData swaps both the entry array and the optional id list
 * used when opening queries, then redraws.
 */
package com.sollelio.querydayapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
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
import com.sollelio.querydayapp.interfaces.FragmentProfileInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class LazyHomeAdapter extends BaseAdapter{
    
    private Activity activity; 
    private LayoutInflater inflater=null;
    private JSONArray listArray = null;
    /**
     * Optional query ids passed to the vote screen; when null, a tap opens a one-item list built
     * from the tapped row's query_id.
     */
    private JSONArray array_ids = null;
    /**
     * When true, getView shows the arrow and the second time label in place of the usual time
     * label.
     */
    public boolean inbox = false;
    private Resources res;
    private FragmentProfileInterface mInterface = null;
    
    /**
     * Eleven images indexed by twice the star rating, so ratings go in half steps from 0 to 5; for
     * example "3.5" maps to index 7.
     */
    int[] stars_drawable = {R.drawable.query_stars_0, R.drawable.query_stars_1, R.drawable.query_stars_2,  R.drawable.query_stars_3, R.drawable.query_stars_4,
    		R.drawable.query_stars_5, R.drawable.query_stars_6, R.drawable.query_stars_7,  R.drawable.query_stars_8, R.drawable.query_stars_9, R.drawable.query_stars_10};
    
    /**
     * getView overwrites these for each row it draws; they hold the values of the row being built,
     * not one value per row.
     */
    JSONObject json = null;
    String action="", query_title="", u_id="", u_name="", r_name="", choice="", choice_title="", timeago ="", value="", fire="", yourvote="", stars="";

    private ImageLoader imageLoader; 
    private MyApplication MyApp;
    private int green;
	private int blue;
    
    /**
     * With a null Activity, inflater, MyApp and the two colors stay unset and getView returns null
     * for every row.
     */
    public LazyHomeAdapter(Activity a, Context c, JSONArray list) {
        imageLoader=MyApplication.getImageLoader();
        if(a != null){
        	MyApp=(MyApplication)a.getApplicationContext();
        	activity = a;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
            green = activity.getResources().getColor(R.color.answer_green);
        	blue = activity.getResources().getColor(R.color.answer_blue);
        }
        listArray = list;
    }
    
    public int getCount() {
        // A null array gives an empty list.
        return (listArray != null) ?  listArray.length() : 0;
    }
 
    /**
     * Returns the position itself rather than the JSON entry.
     */
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    public void setInterface(FragmentProfileInterface miface) {
        this.mInterface = miface;
    }
    
    /**
     * Both arrays are replaced together, so passing null ids makes a tap open only the tapped
     * query.
     */
    public void updateData(JSONArray data, JSONArray array_ids){
    	listArray = data;
    	this.array_ids = array_ids;
        this.notifyDataSetChanged();
    }
    
    public void notifyDataChanged(){
    	this.notifyDataSetChanged();
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
        if(activity == null) 
        	return null;
        
        ViewHolder vh;
        
        // Lookups are done once per inflated row and cached in the holder; recycled rows take the
        // holder back from the tag.
        if(convertView==null) {
        	vh = new ViewHolder();
    		
        	convertView = inflater.inflate(R.layout.row_home, null, false);
        	
        	vh.vote = (TextView) convertView.findViewById(R.id.row_title_name);
        	vh.what = (TextView)convertView.findViewById(R.id.row_title_vote);
        	vh.time = (TextView) convertView.findViewById(R.id.row_title_time);
        	vh.query = (TextView) convertView.findViewById(R.id.row_title);
        	vh.pprofile = (ImageView) convertView.findViewById(R.id.row_icon);
        	vh.istar = (ImageView)convertView.findViewById(R.id.row_home_stars);
        	vh.tfire = (TextView)convertView.findViewById(R.id.row_home_fire_txt);
        	vh.ifire= (ImageView)convertView.findViewById(R.id.row_home_fire);
        	vh.delete= (ImageView)convertView.findViewById(R.id.row_home_delete);
        	vh.cont = (LinearLayout)convertView.findViewById(R.id.row_home_container);
        	vh.llout = (LinearLayout)convertView.findViewById(R.id.row_home_container_text);
	        
	        // res is set only when a row is inflated, which always happens before any recycled row
	        // reaches the code below.
	        res = activity.getResources();
        	
            convertView.setTag(vh);
            
        } else
        	vh = (ViewHolder) convertView.getTag();
        
        // Hidden first so that only QUERY rows that pass configBin show it again.
        vh.delete.setVisibility(View.GONE);
        
        // Reads every field the row needs up front; the branches below only compare these strings.
        try {
			json = listArray.getJSONObject(position);
			action = MyApp.getJsonString(json, "action_type"); query_title = MyApp.getJsonString(json, "query_title"); 
			u_id = MyApp.getJsonString(json, "user_id"); u_name = MyApp.getJsonString(json, "user_fullname"); r_name = MyApp.getJsonString(json, "receiver_fullname");
			choice = MyApp.getJsonString(json, "choice"); yourvote = MyApp.getJsonString(json, "your_vote"); 
			choice_title = MyApp.getJsonString(json, "choice_title");
			timeago = MyApp.getJsonString(json, "timeago"); value= MyApp.getJsonString(json, "value"); stars= MyApp.getJsonString(json, "stars");
			fire= MyApp.getJsonString(json, "is_on_fire");
        
		} catch (JSONException e) {
			e.printStackTrace();
		}

        // Inbox mode swaps which time label is used and shows the arrow.
        if(inbox){
        	ImageView fle = (ImageView)convertView.findViewById(R.id.row_home_flecha);
        	fle.setVisibility(View.VISIBLE);
        	
        	vh.time.setVisibility(View.GONE);
        	
        	TextView t2 = (TextView) convertView.findViewById(R.id.row_title_time2);
        	t2.setText(timeago);
        	t2.setVisibility(View.VISIBLE);
        }
        
        // Tags the avatar with the user id that is also handed to load_image together with the
        // avatar URL.
        vh.pprofile.setTag(u_id);
        MyApp.load_image(activity, imageLoader, vh.pprofile, u_id, MyApplication.API_URL_SERVER+MyApp.getJsonString(json, "user_avatar"), 0, true);
    	
        // An empty your_vote highlights the row in the notification color; any other value gives a
        // white background.
        if(yourvote.equals(""))
        	vh.cont.setBackgroundColor(res.getColor(R.color.blue_notif));
        else
        	vh.cont.setBackgroundColor(res.getColor(R.color.white));
        
        // For example stars "4" doubles to 8 and shows query_stars_8.
        if(!stars.equals("")){
        	double double_stars = Double.valueOf(stars);
        	double_stars = double_stars*2;
        	vh.istar.setVisibility(View.VISIBLE);
        	vh.istar.setImageResource(stars_drawable[(int)double_stars]);
        }else{
        	// A recycled row may still show the stars of a rated row.
        	vh.istar.setVisibility(View.GONE);
        }

        // Only "0" and "1" change the fire views; any other value leaves their visibility as it
        // was.
        if(fire.equals("0")){
        	vh.tfire.setVisibility(View.GONE);
        	vh.ifire.setVisibility(View.GONE);
        }
        
		if(fire.equals("1")){
			vh.ifire.setVisibility(View.VISIBLE);
        	vh.tfire.setVisibility(View.VISIBLE);
        }
        
        // Reset to the normal face because only FOLLOWING rows set bold and row views are reused.
        vh.query.setTypeface(Typeface.DEFAULT);
        
        // For the user's own actions the header starts with the localized "you" text, so the bold
        // span covers that string's length; for others the name is prefixed and the span covers
        // the name's length.
        if(action.equals("FOLLOWING")){
        	
        	if(value.equals("1")){
        		if(MyApp.my_id.equals(u_id)){
					MyApp.setBoldSpan(vh.vote, res.getString(R.string.home_you_follow), 0, res.getString(R.string.you).length());
        			vh.query.setText(r_name);
        			vh.what.setText("");
        		}
        		else{
        			MyApp.setBoldSpan(vh.vote, u_name+ " " +res.getString(R.string.home_he_follows), 0, u_name.length());
        			vh.query.setText(r_name);
        			vh.what.setText("");
        		}
        	}
        	else{
        		if(MyApp.my_id.equals(u_id)){
					MyApp.setBoldSpan(vh.vote, res.getString(R.string.home_you_dont_follow), 0, res.getString(R.string.you).length());
        			vh.query.setText(r_name);
        			vh.what.setText("");
        		}
        		else{
        			MyApp.setBoldSpan(vh.vote, u_name+ " " +res.getString(R.string.home_he_dosnt_follow), 0, u_name.length());
        			vh.query.setText(r_name);
        			vh.what.setText("");
        		}
        	}

        	// Bolds the followed person's name shown in the query line.
        	vh.query.setTypeface(null, Typeface.BOLD);
    	}
    	
        else if(action.equals("QUERY")){
        	vh.what.setText("");
        	
        	// The delete icon can only appear when an interface has been set.
        	if(mInterface != null){
				configBin(u_id, vh.delete);
				
		    }
        	
        	if(MyApp.my_id.equals(u_id)){
	    		vh.query.setText(query_title);
				MyApp.setBoldSpan(vh.vote, res.getString(R.string.home_you_asked), 0, res.getString(R.string.you).length());
        	}
    		else{
				MyApp.setBoldSpan(vh.vote, u_name+ " " +res.getString(R.string.home_he_asked), 0, u_name.length());
        		vh.query.setText(query_title);
    		}
    	} 
        else if(action.equals("SENDQUERY")){
        	vh.what.setText("");
			MyApp.setBoldSpan(vh.vote, u_name+ " " + res.getString(R.string.home_he_send_query), 0, u_name.length());
    		vh.query.setText(query_title);
    	}
        else if(action.equals("VOTE")){
    		// Colors the choice text by the side picked, A green and B blue.
    		if(choice.equals("A"))
         		vh.what.setTextColor(green);
         	else if(choice.equals("B"))
         		vh.what.setTextColor(blue);

    		if(MyApp.my_id.equals(u_id)){
    			vh.what.setText(choice_title);
        		vh.query.setText(query_title);
					MyApp.setBoldSpan(vh.vote, res.getString(R.string.home_you_voted), 0, res.getString(R.string.you).length());
        	}
        	else{
				MyApp.setBoldSpan(vh.vote, u_name+ " " +res.getString(R.string.home_he_voted), 0, u_name.length());
        		vh.what.setText(choice_title);
        		vh.query.setText(query_title);
        	}
    	}
        else if(action.equals("FAVORITE")){
        	vh.what.setText("");
        	if(choice.equals("A"))
         		vh.what.setTextColor(green);
         	else if(choice.equals("B"))
         		vh.what.setTextColor(blue);
        	
        	vh.what.setText(choice_title);
        	
        	if(MyApp.my_id.equals(u_id)){

				// This "asked" header stays only when value is neither "1" nor "0"; either of
				// those replaces it with the favorite text.
				MyApp.setBoldSpan(vh.vote, res.getString(R.string.home_you_asked), 0, res.getString(R.string.you).length());
				if(value.toString().equals("1"))
					MyApp.setBoldSpan(vh.vote, res.getString(R.string.home_you_marked_as_favorite), 0, res.getString(R.string.you).length());
				else if(value.toString().equals("0"))
					MyApp.setBoldSpan(vh.vote, res.getString(R.string.home_you_unmarked_as_favorite), 0, res.getString(R.string.you).length());
        	}
        	else{
        		// Same rule as above, with the other user's name in bold.
        		MyApp.setBoldSpan(vh.vote, u_name+ " " +res.getString(R.string.home_he_asked), 0, u_name.length());

				if(value.toString().equals("1"))
					MyApp.setBoldSpan(vh.vote, u_name+ " " + res.getString(R.string.home_he_marked_as_favorite), 0, u_name.length());
				else if(value.toString().equals("0"))
					MyApp.setBoldSpan(vh.vote, u_name+ " " +res.getString(R.string.home_he_unmarked_as_favorite), 0, u_name.length());
			}
    		
        	vh.query.setText(query_title);
    	}
        else if(action.equals("COMMENT")){
        	vh.what.setText("");
        	if(MyApp.my_id.equals(u_id))
				MyApp.setBoldSpan(vh.vote, res.getString(R.string.home_you_commented), 0, res.getString(R.string.you).length());
        	else
        		MyApp.setBoldSpan(vh.vote, u_name+ " " +res.getString(R.string.home_he_commented), 0, u_name.length());
        	
    		vh.query.setText(query_title);
    	}
        else if(action.equals("FRIEND_JOINED")){
        	vh.what.setText("");
			MyApp.setBoldSpan(vh.vote, u_name+ " " + res.getString(R.string.home_he_has_joined), 0, u_name.length());
			vh.query.setText("");
    	}
        
        vh.time.setText(timeago);
        
        // The listener keeps the position and reads user_id from listArray at click time.
        vh.pprofile.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View v) {
            	try {
    				JSONObject miid = listArray.getJSONObject(position);
    	        	MyApp.goProfile(activity, false, miid.getString("user_id"), 1);
    	        	
    			} catch (JSONException e) {
    			} 
            }
        });
        
        // FOLLOWING and FRIEND_JOINED open the current user's own profile; query-related types,
        // VOTES_REACHED included, open the vote screen.
        vh.llout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try {
            		JSONObject maction = listArray.getJSONObject(position);
            		String sa = MyApp.getJsonString(maction, "action_type");
            		String query_id = MyApp.getJsonString(maction, "query_id");
            		
            		if(sa.equals("FOLLOWING") || sa.equals("FRIEND_JOINED")){
            			MyApp.goProfile(activity, false, MyApp.my_id, 1);
            		}
            		else if(sa.equals("VOTE") || sa.equals("COMMENT") || sa.equals("FAVORITE") || sa.equals("QUERY")
            		|| sa.equals("SENDQUERY") || sa.equals("VOTES_REACHED")){
            			// Without an id list the tapped query_id must parse as an integer to build
            			// the single-entry list.
            			if(array_ids == null){
            				QueryIdList list=new QueryIdList();
							list.addToList(Integer.valueOf(query_id));
	            			MyApp.goVoteHideArrows(activity, false, false, null, list, false, false);
            			}else{
	        				// The id list is wrapped as "id_list" so Gson can map it onto
	        				// QueryIdList, with actualPosition marking the tapped row.
	        				JSONObject master = new JSONObject();
	        				master.put("id_list", array_ids);
	        				
	        				JsonObject jo = new JsonParser().parse(master.toString()).getAsJsonObject();
	        				
	        				QueryIdList q=MyApp.gson.fromJson(jo, QueryIdList.class);
	        				
	        				// The row position is used as the index into id_list, so the data and
	        				// ids passed to updateData line up by index.
	        				q.actualPosition = position;
	        				MyApp.goVote(activity, false, false, null, q, false, false);
        				}
            		}
					} catch (JSONException e) {
						e.printStackTrace();
					}
            }
        });
    	
    	// Captured now because the json field is overwritten when the next row is drawn.
    	final JSONObject deleteJson = json;
        vh.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon is visible only after configBin ran, which requires mInterface to be
				// set.
				mInterface.delateMyQueryCallback(deleteJson);
	          }
        });
        
        return convertView;
     }
    
    /**
     * Shows the delete icon only when the row's user id equals MyApp.getMyId(), and hides it
     * otherwise.
     */
    private void configBin(String id, View delete){
		if(id.equals(MyApp.getMyId()))
			delete.setVisibility(View.VISIBLE);
		else 
			delete.setVisibility(View.GONE);
	}
}
