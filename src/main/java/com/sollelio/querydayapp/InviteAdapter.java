/*
 * Adapter for a contact list whose rows are HashMaps with "type", "name" and "id" keys: type "0"
 * is a header, "1" a contact already in the app, and "2" a contact that can be invited.
 * listUpdated installs data, keeps an unfiltered copy for getFilter and recomputes count. Clicking
 * a type "2" row toggles it in list_items_selected, and extractSelectedId turns that selection
 * into a comma-separated id string. getFilter keeps rows whose name starts with the typed text and
 * passes them back through listUpdated.
 */
package com.sollelio.querydayapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

import java.util.ArrayList;
import java.util.HashMap;

class InviteAdapter extends BaseAdapter {

    /**
     * Number of type "1" rows, not the list size; getCount returns it, so only that many positions
     * are shown.
     */
    private int count = 0;
    
    private LayoutInflater inflater;
    private Activity activity;
    
    /**
     * my_array is the list currently displayed; my_array_orig is the full list used as the source
     * of every filter.
     */
    ArrayList<HashMap<String,String>> my_array, my_array_orig;
    /**
     * Membership uses contains and indexOf, so a contact matches any map with equal keys and
     * values.
     */
    private ArrayList<HashMap<String,String>> list_items_selected;

    public InviteAdapter(Activity ac, Context context, ArrayList<HashMap<String,String>> in_array) {
        super();
        
        my_array = in_array;
        activity = ac;
        inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
    	return count;
    }
    
    /**
     * A null in_array keeps the current my_array and my_array_orig; the filter relies on this
     * after swapping in its result.
     */
    public void listUpdated(ArrayList<HashMap<String,String>> in_array, boolean select_all_new_array) {
    	if (in_array != null) {
    		my_array = in_array;
    		
    		// A separate copy, so replacing my_array with filtered rows never shrinks the source
    		// for later filters.
    		my_array_orig = new ArrayList<HashMap<String,String>>(in_array);
    	}
    	
    	if (select_all_new_array) { 
    		// Every row passed in is selected, headers and type "1" rows included.
    		list_items_selected = new ArrayList<HashMap<String,String>>(in_array);

    	}
    	
    	// Recomputed from whichever list is now shown, filtered or full.
    	count = 0;
    	
		for (int i=0; i < my_array.size(); i++) {
			if (my_array.get(i).get("type").equals("1")) ++count;
			notifyDataSetChanged();
		}
    }
    
    public void removeFromSelected(HashMap<String, String> out_data) {
    	// Only the first equal entry is removed.
    	if (list_items_selected.contains(out_data)) list_items_selected.remove(list_items_selected.indexOf(out_data));
    }
    
    public String extractSelectedId() {    	
    	String to_send = "";
    	
    	if (list_items_selected == null || list_items_selected.size() == 0) return "";
    	
    	// At most 51 selected ids are sent
    	int max = 51;
    	// The limit counts selected entries looked at, not ids sent: with 60 selected, only the
    	// first 51 are checked, and only the type "2" ones among them are sent.
    	if (list_items_selected.size() <= max) max = list_items_selected.size();
    	
		for (int i=0; i < max; i++) {
			
			// Only type "2" ids are sent, joined by commas, e.g. ids "a" and "b" give "a,b". A comma
			// goes before every id but the first one sent.
			if (list_items_selected.get(i).get("type").equals("2")) {
    			if (to_send.length() > 0) to_send = to_send + ",";
    			to_send = to_send + list_items_selected.get(i).get("id");
    		}
    	}
    	
    	return to_send;
    }

    /**
     * The position serves as both item and id.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactHandler hold;
        // A new row stores its child views in a ContactHandler tag so recycled rows skip
        // findViewById.
        if (convertView == null) {
        	hold = new ContactHandler();

            convertView = inflater.inflate(R.layout.row_contact, parent, false);
            
            hold.photo = (ImageView)convertView.findViewById(R.id.contact_photo);
            hold.tick = (ImageView)convertView.findViewById(R.id.contact_tick);
            hold.name = (TextView)convertView.findViewById(R.id.contact_name);
            hold.email = (TextView)convertView.findViewById(R.id.contact_email);
            hold.click = (LinearLayout)convertView.findViewById(R.id.contact_container);
            hold.fb_photo_View = (ProfilePictureView)convertView.findViewById(R.id.profilePicture);
            hold.fb_photo_View_container = (RelativeLayout)convertView.findViewById(R.id.profilePicture_container);

            hold.fb_photo_View.setCropped(true);
            
            convertView.setTag(hold);
            
        } else {
        	hold = (ContactHandler)convertView.getTag();
        }

        final HashMap<String, String> contact = my_array.get(position);
        
        // A header hides photo, tick and email, lets the name wrap and uses a gray background.
        if (contact.get("type").equals("0")) { //Header
        	hold.photo.setVisibility(View.GONE);
        	hold.fb_photo_View_container.setVisibility(View.GONE);
        	hold.tick.setVisibility(View.GONE);
        	hold.name.setText(contact.get("name"));
        	hold.name.setSingleLine(false);
    		hold.email.setVisibility(View.GONE);
    		hold.click.setBackgroundColor(activity.getResources().getColor(R.color.light_gray_2));
        	
        } else if (contact.get("type").equals("1")) { //In QD contact
    		hold.photo.setVisibility(View.GONE);
        	hold.tick.setVisibility(View.VISIBLE);
        	hold.name.setText(contact.get("name"));
        	hold.name.setSingleLine(true);
        	
        	hold.fb_photo_View.setVisibility(View.VISIBLE);
        	hold.email.setVisibility(View.GONE);
        	hold.fb_photo_View_container.setVisibility(View.VISIBLE);
        	hold.fb_photo_View.setProfileId(contact.get("id"));
        	
        	if (list_items_selected.contains(contact)) {
        		hold.click.setBackgroundColor(Color.WHITE);
	        	if (contact.get("type").equals("1")) hold.tick.setImageResource(R.drawable.in_qd_blue_tick);
	        	else if (contact.get("type").equals("2")) hold.tick.setImageResource(R.drawable.invite_tick_blue);
        	} else {
        		hold.click.setBackgroundColor(Color.WHITE);
        		hold.tick.setImageResource(R.drawable.tick_verde_desactivado);
        	}
        	
        }
        
        // A new listener is set on every bind, replacing the one left on a recycled row.
        hold.click.setOnClickListener(new View.OnClickListener() {
        	@Override
	        public void onClick(View v) {

	        	// Header and in-app rows ignore clicks; any other type toggles selection and
	        	// redraws.
	        	if (!contact.get("type").equals("0") && !contact.get("type").equals("1")) { //Neither Header nor In QD
		        	if (list_items_selected.contains(contact)) list_items_selected.remove(list_items_selected.indexOf(contact));
		        	else list_items_selected.add(contact);
		        	
		        	notifyDataSetChanged();
	        	}
	        	
	        }
	    });

        return convertView;
    }

    public Filter getFilter() {
        Filter filter = new Filter() {

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Only the shown list is replaced; my_array_orig stays whole for the next filter.
                // count is taken again from the filtered list.
                my_array = (ArrayList<HashMap<String, String>>) results.values; // has the filtered values
                listUpdated(null, false);
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
            	
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                ArrayList<HashMap<String, String>> FilteredArrList = new ArrayList<HashMap<String, String>>();

                // An empty or null constraint restores the full unfiltered list.
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return  
                    results.count = my_array_orig.size();
                    results.values = my_array_orig;
                } else {
                    // Each name is matched as a case-insensitive prefix against the full copy, not
                    // the currently shown rows.
                    constraint = constraint.toString();
                    for (int i = 0; i < my_array_orig.size(); i++) {
                    	HashMap<String, String> data = my_array_orig.get(i);
                        // Both the name and the constraint are lowercased, e.g. "An" matches
                        // "ana".
                        if(data.get("name").toLowerCase().startsWith(constraint.toString().toLowerCase()))  {
                            FilteredArrList.add(data);
                        }
                    }

                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
        return filter;
    }
}
