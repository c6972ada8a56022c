/*
 * Fragment that shows, page by page, the queries addressed to the user. onStart loads page 1 the
 * first time; later it redraws the entries already held and restores the scroll position saved in
 * onPause. Scrolling to the last row requests the next page while pages remain. onDataArrival
 * tells the two requests apart by object identity, replacing or appending entries, and clears
 * lookingForMore so another page may be fetched.
 */
package com.sollelio.querydayapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inbox extends BaseFragment {
	
	private APIConnection APICList, APICListNext;
	/**
	 * allEntries holds every row loaded so far; thisEntry holds only the latest page before it is
	 * appended.
	 */
	private JSONArray allEntries, thisEntry;
	private LazyHomeAdapter lazyHomeAdapter;
	private ListView lv;
	private View v;
	private int actualPage = 0, mPageCount = 0, lvPos = 0;
	/**
	 * Starts true so the scroll listener requests nothing until page 1 has arrived.
	 */
	private boolean lookingForMore = true;
	
	MyApplication MyApp;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_contacts, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        v = getView();
        MyApp = (MyApplication) getActivity().getApplicationContext();
        
        lv = (ListView) v.findViewById(R.id.main_list);
		v.findViewById(R.id.home_header_container).setVisibility(View.VISIBLE);
		v.findViewById(R.id.contact_publicate).setVisibility(View.GONE);
		
        ((TextView) v.findViewById(R.id.contact_window_title)).setText(getString(R.string.loc_queries_dirigidas));
        
        v.findViewById(R.id.contact_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApp.switchFragment(getActivity(), null, false);
			}
		});
        
		// allEntries is still null on first creation; rows arrive later through updateData in
		// onList.
		lazyHomeAdapter = new LazyHomeAdapter(getActivity(), getActivity(), allEntries);
		lazyHomeAdapter.inbox = true;
		lv.setAdapter(lazyHomeAdapter);
		lv.setBackgroundColor(getResources().getColor(R.color.gray_list));
		
        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        }
	 
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // True when the last visible row is the last item, e.g. first 10 plus 5 visible
	            // equals a total of 15.
	            boolean nearBottom = firstVisibleItem + visibleItemCount == totalItemCount;
	 
	            if (nearBottom && !lookingForMore){
	                lookingForMore = true;
	                // mPageCount comes from the page 1 response. Once the last page is loaded,
	                // lookingForMore stays true and no further requests are made.
	                if (actualPage + 1 <= mPageCount) {
	                	actualPage++;
	                	APICListNext = new APIConnection(Inbox.this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/addressedqueries/page/"+String.valueOf(actualPage)+"/", getActivity(),"",60);
	                	APICListNext.execute();
	                }
	            }
	        }
		};
		
		lv.setOnScrollListener(listener);
    }
    
    @Override
	public void onDestroy() {
    	lv.setAdapter(null);
    	lv = null;
    	lazyHomeAdapter = null;
    	v = null;
		super.onDestroy();
	}
    
    @Override
    public void onPause() {
    	// Saved here and restored in onStart when the cached entries are shown again.
    	lvPos = lv.getFirstVisiblePosition();
    	super.onPause();
    }
    
    @Override
    public void onStart() {
    	super.onStart();

    	// allEntries survives while the fragment instance lives, so a return to it shows the
    	// cached list without a new request.
    	if (allEntries == null) {
    		iniciateValues();
		} else {
			lazyHomeAdapter.updateData(allEntries, null);
			lv.setSelection(lvPos);
    	}
    	
    }
    
private void iniciateValues() {
    	
    	APICList = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/addressedqueries/page/"+String.valueOf(1)+"/", getActivity(),"",60);
    	APICList.execute();
    }
	
	@Override
	public void onDataArrival(APIConnection apiConnection, JSONObject jason, JSONArray jasonArray, int httpResponseCode) {
		super.onDataArrival(apiConnection, jason, jasonArray, httpResponseCode);
		
		if (onDataArrivalStatus()) {
	
			// Requests are told apart by comparing connection objects, not by URL.
			if (apiConnection == APICList) {
				
				try {
					allEntries = jason.getJSONArray("entries");
					mPageCount = jason.getInt("page_count");
				} catch (JSONException e) {
				}
				
				// Page 1 is now loaded, so the next scroll request asks for page 2.
				actualPage = 1;
				
				// An empty first page adds a placeholder header with the "no queries" text.
				if (allEntries.length() == 0) MyApp.addNothingHeader(lv, getActivity(), getString(R.string.loc_no_hay_queries_dirigidas));
				
				onList();
				
				lookingForMore = false;
				
			} else if (apiConnection == APICListNext) {

				try {
					thisEntry = jason.getJSONArray("entries");
					// The new page is appended to the entries already held, not put in their
					// place.
					allEntries = MyApp.concatArray(allEntries, thisEntry);
				} catch (JSONException e) {
				}
				
				// Cleared before redrawing so the next bottom scroll can request another page.
				lookingForMore = false;
				
				onList();
				
			}
		}
	}
	
	@Override
	public void beforeLoading(APIConnection apiConnection) {
		super.beforeLoading(apiConnection);
	}
	
	@Override
	public void afterLoading(APIConnection apiConnection) {
		super.afterLoading(apiConnection);
	}
	
	public void onList() {
		lazyHomeAdapter.updateData(allEntries, null);
	}

}
