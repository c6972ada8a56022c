/*
 * Lists contacts, each a map read by the keys "fullname", "email", "id" and "avatar", and lets the
 * user toggle rows into a selection list kept on the application object. The phone flag picks the
 * mode: phone rows show the email and use SELECTEDS_PHONE, other rows show an avatar and use
 * SELECTEDS_FOLL. getView fills a recycled row through the ContactHandler kept in its tag. A click
 * changes the row's selection and calls listUpdated, so every row repaints its highlight and tick.
 * getFilter narrows mjArray by name prefix, searching mjArrayOrig each time, so clearing the text
 * brings back the full list.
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
import android.widget.TextView;

import com.sollelio.querydayapp.helpers.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

class ContactArrayAdapter extends BaseAdapter {
	
	/**
	 * The rows now shown. getCount and getView read this list, and the filter replaces it.
	 */
	ArrayList<HashMap<String, String>> mjArray;
	/**
	 * The unfiltered list from the constructor. It starts as the same object as mjArray, and each
	 * filter pass searches it.
	 */
	ArrayList<HashMap<String, String>> mjArrayOrig;
	ArrayList<String> names;
	Context cxt;
	Activity mactivity;
	LayoutInflater inflater;
	ContactHandler ch;
	MyApplication MyApp;
	ImageLoader imageLoader;
	boolean phone=false;
	JSONObject jason;
	
	/**
	 * With a null activity no field is set, so getCount reports 0.
	 */
	public ContactArrayAdapter(Activity ac, Context context, ArrayList<HashMap<String, String>> jArray, boolean phone)
	{
		if (ac!=null)
		{
			this.MyApp=(MyApplication) ac.getApplicationContext();
			this.cxt=context;
			this.names=null;
			this.phone=phone;
			this.mjArray=jArray;
			this.mjArrayOrig=jArray;
			this.mactivity=ac;
			this.imageLoader=MyApplication.getImageLoader();
			this.inflater = (LayoutInflater)this.cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		}
	}

	/**
	 * Called from the row click listener, so every visible row is rebound with the changed
	 * selection.
	 */
	public void listUpdated()
	{
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() 
	{
		return (this.mjArray==null)? 0 : this.mjArray.size();
	}

	/**
	 * Returns the boxed position, not the contact map, so callers must index mjArray themselves.
	 */
	@Override
	public Object getItem(int position) 
	{
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) 
	{
		// A new row is inflated and its child views are looked up once and stored in the tag. A
		// recycled row takes them back from the tag.
		if(vi==null)
		{
			this.ch = new ContactHandler();
			vi = this.inflater.inflate(R.layout.row_contact, parent, false);
			this.ch.photo = (ImageView)vi.findViewById(R.id.contact_photo);
			this.ch.tick = (ImageView)vi.findViewById(R.id.contact_tick);
			this.ch.name = (TextView)vi.findViewById(R.id.contact_name);
			this.ch.email = (TextView)vi.findViewById(R.id.contact_email);
			this.ch.click= (LinearLayout)vi.findViewById(R.id.contact_container);
			vi.setTag(ch);
		}
		else
		{
			this.ch = (ContactHandler)vi.getTag();
		}
		// Final so the click listener keeps this row's map. The position indexes the filtered
		// list.
		final HashMap<String, String> mHash = this.mjArray.get(position);
		if (this.phone)
		{
			this.ch.photo.setVisibility(View.GONE);
			this.ch.name.setText(mHash.get("fullname"));
			this.ch.email.setText(mHash.get("email"));
			// contains compares maps by content, so an equal map counts as selected even if it is
			// a different object.
			if (this.MyApp.SELECTEDS_PHONE.contains(mHash))
			{				
				this.ch.click.setBackgroundColor(mactivity.getResources().getColor(R.color.direct_contact_bg));
				this.ch.tick.setImageResource(R.drawable.tick_verde_activado);
			}
			else
			{
				// Both branches set the background and tick, because a recycled row still shows
				// the previous contact's state.
				this.ch.click.setBackgroundColor(Color.WHITE);
				this.ch.tick.setImageResource(R.drawable.tick_verde_desactivado);
			}

		}
		else
		{
			this.ch.name.setText(mHash.get("fullname"));
			this.ch.email.setVisibility(View.GONE);
			// The contact id goes both into the photo view's tag and to load_image. The avatar URL
			// is the server base plus the stored avatar path.
			this.ch.photo.setTag(mHash.get("id"));
			this.MyApp.load_image(mactivity, this.imageLoader, this.ch.photo, mHash.get("id"), MyApplication.API_URL_SERVER+mHash.get("avatar"), 0,true);
			
			if (this.MyApp.SELECTEDS_FOLL.contains(mHash))
			{
				this.ch.tick.setImageResource(R.drawable.tick_verde_activado);
				this.ch.click.setBackgroundColor(mactivity.getResources().getColor(R.color.direct_contact_bg));
			}
			else
			{
				this.ch.click.setBackgroundColor(Color.WHITE);
				this.ch.tick.setImageResource(R.drawable.tick_verde_desactivado);
			}
		}
		
		// A new listener replaces the one from the previous bind, so a recycled row toggles the
		// contact it shows now.
		this.ch.click.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				if (phone)
				{
					if (MyApp.SELECTEDS_PHONE.contains(mHash))
					{
						// Removing by index drops the first map in the list that is equal to this
						// one.
						MyApp.SELECTEDS_PHONE.remove(MyApp.SELECTEDS_PHONE.indexOf(mHash));						
					}
					else
					{
						MyApp.SELECTEDS_PHONE.add(mHash);
					}	
					
				}
				else
				{
					if (MyApp.SELECTEDS_FOLL.contains(mHash))
					{
						MyApp.SELECTEDS_FOLL.remove(MyApp.SELECTEDS_FOLL.indexOf(mHash));						
					}
					else
					{
						MyApp.SELECTEDS_FOLL.add(mHash);
					}
				}
				
				listUpdated();
			}
			
		});
		
		return vi;
	}
	
	public Filter getFilter()
	{
		Filter fil = new Filter()
		{
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// For an empty constraint this is the original list object itself, not a copy.
				mjArray=(ArrayList<HashMap<String, String>>) results.values;				
				notifyDataSetChanged();
			}
			@Override
			protected FilterResults performFiltering(CharSequence constraint) 
			{
				FilterResults results = new FilterResults();                  

                // Example: typing "An" keeps "Anna Lee" and "Andrés" but drops "Joan", because
                // only the start of the lowercased name is compared. Every entry in the original
                // list needs a fullname value, because it is lowercased here.
                ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();
                String nameURL="";
                if (constraint != null && constraint.length() !=0) 
                {
                	constraint = constraint.toString();

                	for (int i = 0; i < mjArrayOrig.size(); i++) 
                	{ 
	                	HashMap<String, String> data = mjArrayOrig.get(i);
	                	nameURL = data.get("fullname").toLowerCase();	
	                	
	                	// names are compared in lower case, so the typed text is too
	                	if (nameURL.startsWith(constraint.toString().toLowerCase()))  
	                	{
	                		res.add(data);
	                	}   
                	}                	

	         		results.count = res.size(); 
	         		results.values = res;
	         	} 
	         	else 
	         	{
		    		// A null or empty constraint hands back the whole original list.
		    		results.count = mjArrayOrig.size();
		     		results.values = mjArrayOrig;
		     	}
		     	return results;  
			}
		};
		return fil;
	}
}
