/*
 * Shows the paged home feed with three filters: all, "Q" and "V". The first page is fetched
 * through apiCHome. Later pages are fetched through apiCNextEntries when the list is scrolled to
 * its end. onDataArrival tells the two requests apart by identity. It replaces or extends
 * allEntries and rebinds the adapter. lookingForMore and actualPage keep at most one page request
 * going and step through page_count. Pull-to-refresh and the filter buttons both restart from page
 * 1 through iniciateAll.
 */
package com.sollelio.querydayapp;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFragmentHome extends BaseFragment {

	private MyApplication MyApp;
	/**
	 * allEntries accumulates every page loaded so far; thisEntry holds only the last appended
	 * page.
	 */
	private JSONArray allEntries, thisEntry;
	/**
	 * mPageCount comes from the first page's "page_count", actualPage is the last page requested,
	 * and lvPos is the first visible row saved in onPause.
	 */
	private int mPageCount = 0, actualPage = 0, lvPos = 0;
	private APIConnection apiCHome, apiCNextEntries;
	private APIConnectionPiwik Piwik;

	private LazyHomeAdapter lazyHomeAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private ListView lv;
	private Button filterall, filterq, filterv;
	private String filter = "";
	View header, footer;

	/**
	 * Starts true so scrolling cannot request a page before the first one has arrived; stays true
	 * while a page request is pending.
	 */
	private boolean lookingForMore = true;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Clears any views left in the container before this fragment's view is inflated.
		if (container != null)
			container.removeAllViews();
		
		View vi = inflater.inflate(R.layout.list_home, null);

		MyApp = (MyApplication) getActivity().getApplicationContext();

		mPullRefreshListView = (PullToRefreshListView) vi
				.findViewById(R.id.main_list);

		filterall = (Button) vi.findViewById(R.id.filtro_todos);
		filterq = (Button) vi.findViewById(R.id.filtro_query);
		filterv = (Button) vi.findViewById(R.id.filtro_votos);

		filterall.setOnClickListener(this);
		filterq.setOnClickListener(this);
		filterv.setOnClickListener(this);

		// Get the list view
		lv = mPullRefreshListView.getRefreshableView();

		// Header and footer are reused while set; onDestroyView nulls them so the next view
		// inflates fresh ones.
		if (header == null)
			header = getActivity().getLayoutInflater().inflate(
					R.layout.row_one_text, null);

		TextView tv = (TextView) header.findViewById(R.id.row_one_txt);
		tv.setText(getString(R.string.notif_nothing_to_show));

		// Header and footer are added before setAdapter, which older ListView versions require.
		lv.addHeaderView(header);

		if (footer == null) {
			footer = getActivity().getLayoutInflater().inflate(
					R.layout.footer_loader, null);
		}

		lv.addFooterView(footer);

		// The "nothing to show" header stays hidden until a first page arrives with no entries.
		header.setVisibility(View.GONE);
		tv.setVisibility(View.GONE);

		lv.setBackgroundColor(getResources().getColor(R.color.transparent));

		// allEntries may still be null here; onStart or onDataArrival supplies the data later.
		lazyHomeAdapter = new LazyHomeAdapter(getActivity(), getActivity()
				.getApplicationContext(), allEntries);
		lv.setAdapter(lazyHomeAdapter);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// Builds a SQL LIKE fragment ending in the same "?filter=" suffix that the
						// request URLs end with; for filter "Q" it is '%?filter=Q'.
						String currentFilter = "";
						if (filter.equals("Q"))
							currentFilter = " like '%?filter=Q'";
						else if (filter.equals("V"))
							currentFilter = " like '%?filter=V'";
						else
							currentFilter = " like '%?filter='";

						MyApp.getMyDbHelper().removeJsonContain(currentFilter);

						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// false passes a null progress message, so no loading dialog shows over
						// the pull-to-refresh indicator.
						iniciateAll(false);

					}
				});
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// The end is reached when the last visible item is the last one; the count
				// includes header and footer. For example, 20 + 6 == 26 triggers a request.
				int lastInScreen = firstVisibleItem + visibleItemCount;

				if ((lastInScreen == totalItemCount) && !(lookingForMore)) {

					lookingForMore = true;

					// With page_count 3 and actualPage 1, scrolling loads page 2, then page 3,
					// then nothing more.
					if (actualPage + 1 <= mPageCount) {

						actualPage++;

						String url = MyApplication.API_URL + "/user/home/"
								+ "page/" + String.valueOf(actualPage)
								+ "/?filter=";

						if (filter.equals("Q"))
							url += "Q";
						else if (filter.equals("V"))
							url += "V";

						apiCNextEntries = new APIConnection(
								ListFragmentHome.this, getActivity(),
								APIConnection.APIConnectionMethod.GET, null, url,
								getActivity(), "", 300);
						apiCNextEntries.execute();
					}

				}
			}
		});

		setButtonsColor();

		return vi;

	}

	@Override
	public void onPause() {

		// Saved so onStart can scroll back to the same row.
		lvPos = lv.getFirstVisiblePosition();

		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();

		// On return with data already loaded, the list is rebound and scrolled back without a
		// request; otherwise the filter resets to all and page 1 loads with a progress message.
		if (allEntries != null) {
			if (lv.getAdapter() != null)
				lv.setAdapter(lazyHomeAdapter);

			lazyHomeAdapter.updateData(allEntries, null);
			lv.setSelection(lvPos);
		} else {
			filter = "";
			iniciateAll(true);
		}

	}

	@Override
	public void onDestroyView() {

		lazyHomeAdapter = null;
		header = null;
		footer = null;
		lv.setAdapter(null);

		super.onDestroyView();
	}

	@Override
	public void onDataArrival(APIConnection apiConnection, JSONObject jason,
			JSONArray jasonArray, int httpResponseCode) {

		super.onDataArrival(apiConnection, jason, jasonArray, httpResponseCode);

		// Stops the pull indicator for every response, whether or not it succeeded.
		mPullRefreshListView.onRefreshComplete();

		if (onDataArrivalStatus()) {

			if (apiConnection == apiCHome) {

				try {
					allEntries = jason.getJSONArray("entries");
					mPageCount = jason.getInt("page_count");
				} catch (JSONException e) {
				}

				// Paging restarts from the first page, whatever was loaded before.
				actualPage = 1;

				// An empty first page shows the "nothing to show" header instead of rows.
				if (allEntries.length() == 0) {
					header.setVisibility(View.VISIBLE);
					((TextView) header.findViewById(R.id.row_one_txt))
							.setVisibility(View.VISIBLE);
				} else {
					header.setVisibility(View.GONE);
					((TextView) header.findViewById(R.id.row_one_txt))
							.setVisibility(View.GONE);
				}

				onList();

				// Only now can scrolling request further pages. A page-view request for
				// "/window/home/" then goes out through APIConnectionPiwik.
				lookingForMore = false;
				Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET,
						null, MyApp.setPiwikUrl("/window/home/"),
						getActivity());
				Piwik.execute();

			} else if (apiConnection == apiCNextEntries) {

				try {
					thisEntry = jason.getJSONArray("entries");
					// concatArray appends the new page to the entries already shown.
					allEntries = this.MyApp.concatArray(allEntries, thisEntry);
				} catch (JSONException e) {
				}

				lookingForMore = false;

				onList();
			}
		} else if (apiConnection == apiCNextEntries) {
			// A page that did not come is asked for again at the next scroll to the end.
			actualPage--;
			lookingForMore = false;
		}

	}

	@Override
	public void beforeLoading(APIConnection apiConnection) {
		// Page requests show only the footer spinner; other requests use the base loading display,
		// and only when a progress message was given.
		if (apiConnection == apiCNextEntries)
			footer.findViewById(R.id.footer_spinner).setVisibility(View.VISIBLE);
		else {
			if (apiConnection.prog_msg != null)
				super.beforeLoading(apiConnection);
		}
	}

	@Override
	public void afterLoading(APIConnection apiConnection) {
		// A page may end after onDestroyView has dropped the footer; the next view has a fresh one.
		if (apiConnection == apiCNextEntries && footer != null)
			footer.findViewById(R.id.footer_spinner).setVisibility(View.GONE);
		else {
			if (apiConnection.prog_msg != null)
				super.afterLoading(apiConnection);
		}
	}

	// ///////////////
	// ON LIST
	// ///////////////

	public void onList() {

		// Rebinds the adapter, first with null and then with the whole accumulated array.
		lazyHomeAdapter.updateData(null, null);
		lazyHomeAdapter.updateData(allEntries, null);

	}

	// ///////////////
	// INICIATE ALL
	// ///////////////

	public void iniciateAll(boolean progBar) {

		// Cancelling with true keeps a stale first page from replacing the one about to load. A
		// page of the former list is cancelled too, so it is not appended to the new one; left to
		// finish, it still hides the footer spinner.
		if (apiCHome != null
				&& apiCHome.getStatus() == AsyncTask.Status.RUNNING) {
			apiCHome.cancel(true);
		}
		if (apiCNextEntries != null
				&& apiCNextEntries.getStatus() == AsyncTask.Status.RUNNING) {
			apiCNextEntries.cancel(false);
		}

		// Page 1 with the current filter suffix: empty for all, "Q" or "V".
		String url = MyApplication.API_URL + "/user/home/page/1/" + "?filter=";
		if (filter.equals("Q"))
			url += "Q";
		else if (filter.equals("V"))
			url += "V";

		// progBar true gives an empty progress message and false gives null; beforeLoading and
		// afterLoading call the base class only when it is not null.
		apiCHome = new APIConnection(this, getActivity(),
				APIConnection.APIConnectionMethod.GET, null, url, getActivity(),
				progBar ? "" : null, 300);

		apiCHome.execute();
	}

	@Override
	public void onClick(View v) {

		// Each filter button sets its filter, reloads page 1 with a progress message and repaints
		// the buttons.
		switch (v.getId()) {

		case R.id.filtro_todos:
			filter = "";
			iniciateAll(true);
			setButtonsColor();
			break;

		case R.id.filtro_query:
			filter = "Q";
			iniciateAll(true);
			setButtonsColor();
			break;

		case R.id.filtro_votos:
			filter = "V";
			iniciateAll(true);
			setButtonsColor();
			break;

		default:
			break;
		}

	}

	/**
	 * Highlights the button of the current filter and dims the other two; a filter other than "",
	 * "Q" or "V" leaves all three as they were.
	 */
	private void setButtonsColor() {
		int btn_on = R.drawable.btn_on_no_radius;
		int btn_off = R.drawable.btn_off_no_radius;
		int txt_off = getResources().getColor(R.color.vote_btn_bg);
		int txt_on = Color.WHITE;

		if (filter.equals("")) {
			filterall.setBackgroundResource(btn_on);
			filterall.setTextColor(txt_on);
			filterq.setBackgroundResource(btn_off);
			filterq.setTextColor(txt_off);
			filterv.setBackgroundResource(btn_off);
			filterv.setTextColor(txt_off);
		} else if (filter.equals("Q")) {
			filterall.setBackgroundResource(btn_off);
			filterall.setTextColor(txt_off);
			filterq.setBackgroundResource(btn_on);
			filterq.setTextColor(txt_on);
			filterv.setBackgroundResource(btn_off);
			filterv.setTextColor(txt_off);
		} else if (filter.equals("V")) {
			filterall.setBackgroundResource(btn_off);
			filterall.setTextColor(txt_off);
			filterq.setBackgroundResource(btn_off);
			filterq.setTextColor(txt_off);
			filterv.setBackgroundResource(btn_on);
			filterv.setTextColor(txt_on);
		}
	}

}
