/*
 * Lets the user search images through a web search API, browse the results in a scrolling grid,
 * preview one image, and return the chosen image's two URIs to the calling activity. searchFor
 * starts the first request into google, and scrolling to the end of the grid starts follow-up
 * requests into googleNext. Both answers arrive in onDataArrival, which reshapes them with
 * cleanJsonArray into all_entries, the one array that the adapter, the preview and the select
 * button all read by position. The lookingForMore flag lets only one follow-up request run at a
 * time. Views swap between the grid container and the preview container, and full_screen tracks
 * which one is shown.
 */
package com.sollelio.querydayapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollelio.querydayapp.helpers.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APICGoogleSearch extends BaseActivity implements ImageLoader.ImageLoaderInterface
{
	private MyApplication MyApp;
	public ImageLoader imageLoader;
	private String searchfor="";
	
	/**
	 * actualPage is the result offset of the last page requested. It moves in steps of 9, matching
	 * num=9 in the URL. position_selected is the grid index of the image being previewed.
	 */
	private int actualPage=0, mPageCount=83, 
		position_selected=0;
	/**
	 * lookingForMore starts true, so scrolling does nothing until the first response has arrived
	 * and cleared it.
	 */
	private boolean full_screen=false, 
		lookingForMore=true;
	
	/**
	 * The two fields are kept so onDataArrival can tell the two kinds of response apart by
	 * identity. A response from a connection the field no longer points to is dropped.
	 */
	private APIConnection google, googleNext;
	private APIConnectionPiwik Piwik;	
	private EditText box;
	private GridView grid;

	private LinearLayout container_grid, container_preview;
	private ImageView preview;
	private Button select;
	private GoogleGridAdapter gga;
	/**
	 * all_entries holds objects with only "image" (full URL) and "thumbnail" keys, as built by
	 * cleanJsonArray.
	 */
	private JSONArray all_entries,this_entry;
	
	private String url_start, url_next, piece_next;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.google_search);
		
		MyApp=(MyApplication) getApplicationContext();

		imageLoader= MyApplication.getImageLoader();

		box=(EditText)findViewById(R.id.google_box);
		grid=(GridView)findViewById(R.id.google_grid);	
		
		container_grid=(LinearLayout) findViewById(R.id.google_images_container_search);
		container_preview=(LinearLayout) findViewById(R.id.google_images_container_preview);
		preview=(ImageView) findViewById(R.id.google_image_preview);
		select=(Button) findViewById(R.id.google_image_btn_select);
		
		// The encoded query text is appended right after "q=". Later pages add "&start=" plus the offset.
		url_start=MyApplication.GOOGLE_SEARCH_URL+"/customsearch/v1?key=YOUR_API_KEY&cx=YOUR_SEARCH_ENGINE_ID&searchType=image&num=9&safe=medium&q=";
		url_next=url_start;
		piece_next="&start=";
		
		// The adapter starts with no data, so getCount gives 0 until the first response arrives.
		gga=new GoogleGridAdapter(this, null);
		grid.setAdapter(gga);		
		// The activity registers itself so that imageLoaded can reveal the select button once the
		// preview's full image is loaded.
		imageLoader.setImageLoaderInterface(this);	
		
		TextView.OnEditorActionListener editor = new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if (actionId == EditorInfo.IME_ACTION_DONE) 
				{
					String txt=box.getText().toString();
					// A new typed search restarts paging at offset 0.
					actualPage=0;
					searchFor(txt);
				}
				// Returning false leaves the event unconsumed, so the editor's default handling
				// for the action still runs.
				return false;
			}
		};
		box.setOnEditorActionListener(editor);	
		
		findViewById(R.id.google_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		findViewById(R.id.google_images_container_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// Clearing the bitmap drops the preview image when returning to the grid.
		findViewById(R.id.google_image_btn_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				container_preview.setVisibility(View.GONE);
				container_grid.setVisibility(View.VISIBLE);
				preview.setImageBitmap(null);
				full_screen=false;
			}
		});
		
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				container_preview.setVisibility(View.GONE);
				container_grid.setVisibility(View.VISIBLE);
				try{
					// position_selected was set by the grid's item click, and all_entries is still
					// the list that was shown then.
					JSONObject obj=all_entries.getJSONObject(position_selected);
					String url_xl=obj.getString("image");
					String url=obj.getString("thumbnail");
					
					
	            	
	            	// Both URLs are turned into URIs through the image loader, and the thumbnail
	            	// and the large image go back under "URI" and "URI_XL".
	            	Uri uri=imageLoader.getUriFromFile(url, APICGoogleSearch.this);
	            	Uri uri_xl=imageLoader.getUriFromFile(url_xl, APICGoogleSearch.this);
	            	
					Intent returnIntent = new Intent();
	            	returnIntent.putExtra("URI", uri);
	            	returnIntent.putExtra("URI_XL", uri_xl);
	            	
	                setResult(Activity.RESULT_OK,returnIntent);
	                finish();

	            	
				}catch(NullPointerException e){e.printStackTrace();}
				catch(JSONException e){e.printStackTrace();}
			}
		});
		
		// Loads the next page of results when the grid is scrolled to its end
		AbsListView.OnScrollListener listener=new AbsListView.OnScrollListener(){
			@Override	
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
			    // The check runs only when the last item is on screen and no request is pending.
			    // The flag is set again before the page-limit test, so once the limit is hit no
			    // further load is tried. For example, from 72 the next offset is 81 (81 ≤ 83), and
			    // after that 90 > 83 stops the loading, so offsets 9 through 81 are fetched.
			    if(lastInScreen == totalItemCount && !lookingForMore)
			    {
					lookingForMore=true;
					if(actualPage+9<=mPageCount){
						actualPage=actualPage+9;
						googleNext=new APIConnection(APICGoogleSearch.this, 
												 APICGoogleSearch.this, 
												 APIConnection.APIConnectionMethod.GET, 
												 null, 
												 url_next+searchfor+piece_next+String.valueOf(actualPage), 
												 APICGoogleSearch.this, "", 3600);
						googleNext.googleType(true);
						googleNext.execute();
			    }}
			}
		};
		grid.setOnScrollListener(listener);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id)
			{
				// The select button stays hidden until imageLoaded reports the large image in the
				// preview.
				select.setVisibility(View.INVISIBLE);
				JSONObject obj=new JSONObject();
				full_screen=true;
				container_grid.setVisibility(View.GONE);
				container_preview.setVisibility(View.VISIBLE);
				
				position_selected=position;
				
				try{obj=all_entries.getJSONObject(position);
				}catch(JSONException e){e.printStackTrace();}
				// The cached thumbnail is shown at once, and load_image then replaces it with the
				// full image from the "image" URL.
				String url=MyApp.getJsonString(obj, "thumbnail");
				Bitmap b=imageLoader.getBitmapFromFile(url, APICGoogleSearch.this);
				preview.setImageBitmap(b);
				
				try{
					MyApp.load_image(APICGoogleSearch.this, 
									 imageLoader, 
									 preview, 
									 null, 
									 obj.getString("image"), 
									 0, false, false);
				}catch(JSONException e){e.printStackTrace();}
			}
		});
		
		Intent extra=getIntent();
		Boolean auto=extra.getBooleanExtra("autoSearch",false);
		// When the caller asks for an automatic search, the given text is put in the box and
		// searched right away, with paging still at offset 0.
		if(auto==true){
			box.setText(extra.getStringExtra("autoSearchString"));
			searchFor(extra.getStringExtra("autoSearchString"));
		}

		Piwik=new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/window/google_images/") ,this);
		Piwik.execute();
	}
	@Override
	public void onDestroy()
	{
		gga=null;
		grid.setAdapter(null);
		MyApp=null;
		// Detaching the interface before clearing the loader reference keeps the loader from
		// calling back into this finished activity.
		imageLoader.setImageLoaderInterface(null);
		imageLoader=null;
		super.onDestroy();
	}
	@Override
	public void onPause() {
		// Together with onStop and onResume, this means imageLoaded reaches the activity only
		// while it is in the foreground.
		imageLoader.setImageLoaderInterface(null);
		super.onPause();
	}
	@Override
	public void onStop() {
		imageLoader.setImageLoaderInterface(null);
		super.onStop();
	}
	@Override
	public void onResume() {
		imageLoader.setImageLoaderInterface(this);
		super.onResume();
	}
//------------------------------------------------------------------------------RESPONSE
	@Override
	public void onDataArrival(APIConnection APIC, JSONObject j, JSONArray jArray,
							  int httpResponseCode) {
		super.onDataArrival(APIC, j, jArray, httpResponseCode);
		// Code 0 means no connection, and only this case shows a dialog. Any other code goes on to
		// the parsed-JSON check.
		if(httpResponseCode==0){//NO INTERNET
			MyApp.showDialog(this,0,0," ",getResources().getString(R.string.no_internet_connection)).show();	
		}
		else if(onDataArrivalStatus())//if async returned parsed JSon
		{
			// A first-page response replaces the whole list. A follow-up page is added after the
			// current entries instead.
			if(APIC==google)
			{
				lookingForMore=false;
				all_entries=cleanJsonArray(j);
				gga.updateData(all_entries);
			}
			else if(APIC==googleNext)
			{
				lookingForMore=false;
				try{
					this_entry=cleanJsonArray(j);
					all_entries=MyApp.concatArray(all_entries, this_entry);
					gga.updateData(all_entries);
				}catch(JSONException e){e.printStackTrace();}
			}
			
			
		}//else if(onDataArrivalStatus())	
	}//onDataArrival
	
	/**
	 * Each element of "items" is reduced to {image: link, thumbnail: image.thumbnailLink}. If
	 * "items" is missing, an empty array comes back. If an element fails partway through, the
	 * entries built before it are returned.
	 */
	private JSONArray cleanJsonArray(JSONObject jObjToClean)
	{
		JSONArray j_all_entries=new JSONArray();
		JSONArray finalArray=new JSONArray();
		JSONObject entry=new JSONObject();
		try{
			j_all_entries=jObjToClean.getJSONArray("items");
			int index_cycle=0;
			for(index_cycle=0;index_cycle<j_all_entries.length();index_cycle++)
			{
				JSONObject entryToPut=new JSONObject();
				JSONObject storeObject=j_all_entries.getJSONObject(index_cycle);
				entryToPut.put("image", storeObject.get("link"));
				
				entry=new JSONObject();
				entry=storeObject.getJSONObject("image");
				entryToPut.put("thumbnail", entry.get("thumbnailLink"));
				
				finalArray.put(entryToPut);
				
			}
			return finalArray;
		}catch(JSONException e){e.printStackTrace();
		}catch(NullPointerException e){e.printStackTrace();
		}catch(Exception e){e.printStackTrace();}
		return finalArray;
	}
	
	private void searchFor(String searchfor_box)
	{
		// Encoded, so that spaces, '&', '#' and other letters stay part of the query text.
		searchfor=Uri.encode(searchfor_box);
		// A page still coming for the previous search is ignored when it arrives.
		googleNext=null;
		
		// The first page carries no start parameter, so it begins at the first result.
		google=new APIConnection(APICGoogleSearch.this, 
				APICGoogleSearch.this, 
				APIConnection.APIConnectionMethod.GET, 
				null, 
				url_start+searchfor, 
				APICGoogleSearch.this, "", 3600);
		google.googleType(true);
		google.execute();	
		
		// The raw, unencoded search text is added to the tracking event path.
		Piwik=new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/event/google_images_search/"+searchfor_box) ,this);
		Piwik.execute();
	}
//-------------------------------------------------------------------OTHER THINGS
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean toReturn;
	    // Only the first back press acts, because key repeats fall through to the default handler.
	    // In preview mode, back returns to the grid; otherwise it closes the activity.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
	    {
	    	if(full_screen) 
	        {
	        	container_preview.setVisibility(View.GONE);
				container_grid.setVisibility(View.VISIBLE);
				full_screen=false;
	        }
	        else finish();
	        toReturn = true;
	    }
	    else toReturn = super.onKeyDown(keyCode,event);
	    return toReturn;
	}

	@Override
	public void imageLoaded(ImageView i) {
		// Only the preview's load matters here. Grid thumbnail loads also come through this
		// callback and are ignored.
		if(i==preview)
		{
			select.setVisibility(View.VISIBLE);
		}
		
	}
//------------------------------------------------------------------ADAPTER
	private class GoogleGridAdapter extends BaseAdapter
	{
		/**
		 * The adapter reads the same array that the activity passes in through updateData, and it
		 * renders the "thumbnail" URL of each entry.
		 */
		JSONArray mjasonArray;
		Activity activity;
		public ImageLoader imageLoader;
		LayoutInflater inflater = null;
		JSONObject obj;
		
		public GoogleGridAdapter(Activity a, JSONArray b)
		{
			mjasonArray=b;
			activity=a;
			imageLoader= MyApplication.getImageLoader();
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount(){ 
			int result=0;
			if (mjasonArray!=null) result=mjasonArray.length();		
			return result;
		}
		
		/**
		 * Positions stand in for items. Click handlers look entries up in all_entries by index
		 * instead.
		 */
		public Object getItem(int position) {return position;}
		public long getItemId(int position) {return position;}
		
		public void updateData(JSONArray j_data){mjasonArray=j_data;notifyDataSetChanged();}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View vi = convertView;
			GoogleViewHolder vh;
			
			// New cells are inflated once and keep their ImageView in a holder tag. Recycled cells
			// reuse it.
			if(convertView==null){
				vi = inflater.inflate(R.layout.google_image, null);
				vh = new GoogleViewHolder();
				vh.img=(ImageView)vi.findViewById(R.id.google_image_img);
				vi.setTag(vh);
			}
			else{
				vh=(GoogleViewHolder) vi.getTag();
			}
			
			try{
				obj = mjasonArray.getJSONObject(position);
				// The ImageView is tagged with its current position, and the same position is
				// passed to load_image, because recycled cells change position.
				vh.img.setTag(position);
				MyApp.load_image(APICGoogleSearch.this, 
								 imageLoader, 
								 vh.img, 
								 position, 
								 obj.getString("thumbnail"), 
								 0, false);
			}catch(JSONException e){e.printStackTrace();
			}catch(Exception e){e.printStackTrace();}
			return vi;
		}
	}
	
	/**
	 * Holds the cell's ImageView so recycled cells skip findViewById.
	 */
	class GoogleViewHolder{
		ImageView img;
	}
	
}//class
