/*
 * Shows the user's notifications as a list that loads one page at a time, with buttons for
 * settings and closing. onCreateView builds the layout and a footer with a loading spinner.
 * onActivityCreated attaches the adapter and a scroll listener. onStart asks for page 1 unless
 * entries are already kept. onDataArrival stores page 1 and the page count, or appends each later
 * page to allEntries. lookingForMore is shared by the scroll listener and onDataArrival so that
 * only one page request is out at a time. onPause and onDestroyView each send a GET to the
 * notifications reset endpoint.
 */
package com.sollelio.querydayapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends BaseFragment {

	// ESTE FRAGMENTO MUESTRA EL LAYOUT NOTIFICATIONS, NO NECESITA PARAMETROS
	// SE PUEDE CONFIGURAR (MyApp.showNotificationsOptions), CERRAR, Y SE MUESTRA UNA LISTA PAGINADA USANDO LazyNotifAdapter
	private MyApplication MyApp;
	
	private View v;
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Empties the container first, so views left in it do not stay next to this layout.
		if (container != null) {
			container.removeAllViews();
		}
		
		// The inflated view is reused while it lasts; onDestroyView sets it to null, so the next
		// view is inflated fresh.
		if (v == null) {
			v = inflater.inflate(R.layout.notifications, container, false);
		}
        
		v.findViewById(R.id.notif_btn_cfg).setOnClickListener(this);
		v.findViewById(R.id.notif_btn_close).setOnClickListener(this);
		
        // The footer's spinner is shown and hidden by beforeLoading and afterLoading, but only for
        // next-page requests.
        if (lv_footer == null) lv_footer = getActivity().getLayoutInflater().inflate (R.layout.footer_loader, null, false);
        
        lv = (ListView) v.findViewById(R.id.notif_list);
        lv.addFooterView(lv_footer);
        
        rel = (RelativeLayout) v.findViewById(R.id.notif_header);
        
		return v;
	}

	private LazyNotifAdapter lazyNotifAdapter;
	private ListView lv;
	private JSONArray allEntries;
	private JSONArray thisEntry;
	
	private View lv_footer;
	/**
	 * While true, the scroll listener sends no request; it becomes false once page 1 has been
	 * shown, and again after each later page arrives.
	 */
	private boolean lookingForMore = true;
	/**
	 * actualPage is the last page requested; mPageCount is the page_count value read from the page
	 * 1 reply.
	 */
	private int actualPage = 0;
	private int mPageCount = 0;
	/**
	 * Saved in onPause and used to reselect that row in onStart.
	 */
	private int lvPos = 0;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Only until page 1 has arrived: a view made again over kept entries keeps paging.
		if (allEntries == null) lookingForMore = true;
		
		MyApp = (MyApplication)getActivity().getApplicationContext();
		MyApp.changeButtonState(getActivity(), 20);
		
		lazyNotifAdapter = new LazyNotifAdapter(getActivity());
		lv.setAdapter(lazyNotifAdapter);
		
		AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener()
		{
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
					{
						// Fires when the last row, footer included, is on screen. For example, if
						// row 5 is first, 3 rows are visible and there are 8 in all, then 5 + 3 =
						// 8 and the next page is due.
						if (firstVisibleItem+visibleItemCount == totalItemCount && !lookingForMore)
						{
							lookingForMore = true;
							// If actualPage already equals mPageCount, no request is sent, but
							// lookingForMore stays true, so paging stops for good.
							if ((actualPage + 1) <= mPageCount) {
								actualPage = actualPage + 1;
								// Start next query petition
								try {
									apiCNext = new APIConnection(Notifications.this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL + "/user/notifications/page/"+String.valueOf(actualPage)+"/", getActivity(), "", 60);
									apiCNext.execute();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
		  
					public void onScrollStateChanged(AbsListView view, int scrollState) {}
		};

		lv.setOnScrollListener(listener);

		MyApp.setAfterNotifDetails(true, null, "");
	}

	private APIConnection APICNotifRr;
	@Override
	public void onPause() {
		// Keeps the scroll position for the next onStart.
		lvPos = lv.getFirstVisiblePosition();
		APICNotifRr = new APIConnection(APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL + "/user/notifications/reset/", getActivity());
		APICNotifRr.execute();
		super.onPause();
	}

	public void onClick(View v) {
		if (v.getId()==R.id.notif_btn_cfg) {
			MyApp.showNotificationsOptions(getActivity());
		} else if (v.getId()==R.id.notif_btn_close) {
			MyApp.switchFragment(getActivity(), null, false);
		}
	}

	private RelativeLayout rel;
	@Override
	public void onStart() {
		super.onStart();
		
		// Puts the adapter back if the list has none.
		if (lv.getAdapter() == null) lv.setAdapter(lazyNotifAdapter);
		
		// A null allEntries means page 1 has not arrived yet, so it is fetched; otherwise the kept
		// entries are shown again with no request.
		if (allEntries == null) {
			iniciateValues();
			lv.setSelection(lvPos);
		} else {
			lazyNotifAdapter.updateData(allEntries);
		}
		
		rel.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		APICNotifRr = new APIConnection(APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL + "/user/notifications/reset/", getActivity());
		APICNotifRr.execute();

		// Dropping these references makes the next onCreateView inflate a new layout and a new
		// footer.
		v = null;
		lv_footer = null;
		lv.setAdapter(null);
		lazyNotifAdapter = null;
		super.onDestroyView();
	}
	
	private APIConnection apiCNotif;
	private APIConnection apiCNext;
	@Override
	public void onDataArrival(APIConnection apiConnection, JSONObject jason, JSONArray jasonArray, int httpResponseCode) {
		super.onDataArrival(apiConnection, jason, jasonArray, httpResponseCode);
		// A response code of 0 is treated as no connection, and a dialog says so.
		if (httpResponseCode == 0) {
			MyApp.showDialog(getActivity(), 0, 0, " ", getResources().getString(R.string.no_internet_connection)).show();
		} else if (onDataArrivalStatus()) {
			// The reply is matched to its request by comparing object identity with the stored
			// connections.
			if (apiConnection == apiCNotif) {
				try {
					allEntries = jason.getJSONArray("entries");
					mPageCount = jason.getInt("page_count");
					actualPage = 1;
					// If page 1 holds no entries, a "nothing to show" header is added to the list.
					if (allEntries.length() == 0) {
						MyApp.addNothingHeader(lv, getActivity(), getString(R.string.notif_nothing_to_show));
					}
					onList();
					// Cleared only after onList has filled the adapter, so scrolling cannot
					// request page 2 before page 1 is on screen.
					lookingForMore = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (apiConnection == apiCNext) {
				try {
					thisEntry = jason.getJSONArray("entries");
					// The new page is joined to the end of the entries already held, and the
					// adapter is then given the whole array.
					allEntries = MyApp.concatArray(allEntries, thisEntry);
					lookingForMore = false;
					onListNext();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Undoes the page step taken in the scroll listener. For example, if the request for page
		// 3 fails, actualPage goes back to 2, and the next scroll asks for page 3 again.
		if (!onDataArrivalStatus() && apiConnection == apiCNext) {
			// A page that did not come is asked for again at the next scroll to the footer.
			actualPage = actualPage - 1;
			lookingForMore = false;
		}
	}
	
	@Override
	public void beforeLoading(APIConnection apiConnection) {
		// Next-page loads show the footer spinner; every other request gets the base class's
		// handling.
		if (apiCNext == apiConnection) {
			lv_footer.findViewById(R.id.footer_spinner).setVisibility(View.VISIBLE);
		} else {
			super.beforeLoading(apiConnection);
		}
	}
	
	@Override
	public void afterLoading(APIConnection apiConnection) {
		// A page may end after onDestroyView has dropped the footer; the next view has a fresh one.
		if (apiCNext == apiConnection && lv_footer != null) {
			lv_footer.findViewById(R.id.footer_spinner).setVisibility(View.GONE);
		} else {
			super.afterLoading(apiConnection);
		}
	}
	
	private APIConnectionPiwik Piwik;
	private void onList() {
		lazyNotifAdapter.updateData(allEntries); // Main Adapter (&Updating at the same time)
		// After page 1 arrives, also sends a page-view request to a URL built by setPiwikUrl from
		// this screen's path and the user's id.
		Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/window/notifications/U"+MyApp.getMyId()), getActivity()); Piwik.execute();
	}
	
	private void onListNext() {
		lazyNotifAdapter.updateData(allEntries);
	}
	
	private void iniciateValues() {
		// Sets actualPage to 1 before the reply comes, so the scroll listener counts on from page
		// 1.
		actualPage = 1;
		apiCNotif = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL + "/user/notifications/page/1/", getActivity(), "", 60);
		apiCNotif.execute();
	}
}
