/*
 * Side panel fragment that shows either people to follow or, after a search, two paged lists of
 * matching users and queries loaded from the API. Pressing Done in the search box saves the text
 * to a search history kept as JSON in preferences and shown as autocomplete, then sends page-1
 * requests for users and queries. Every response comes back through onDataArrival, which compares
 * the APIConnection instance with the stored fields to decide which list to fill. Scrolling to the
 * bottom requests later pages with the shared request body and page counters, guarded by the
 * lookingForMore flags. Follow and ignore callbacks from the user adapter change the row locally,
 * post to the API and rewrite the JSON stored under the suggestion URL.
 */
package com.sollelio.querydayapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.sollelio.querydayapp.dom.QueryIdList;
import com.sollelio.querydayapp.interfaces.LazyFollAdapterInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFragmentLeft extends BaseFragment implements LazyFollAdapterInterface {

    private Context cxt;
    private queryAdapter mqueryAdapter;
    /**
     * Search history mirrored to preferences: one object per search, with the text under "KEY", in
     * the order it was first searched.
     */
    private JSONArray JsonSearch;

    /**
     * Every page of the current query search, joined in order; thisEntry_queries holds only the
     * page that arrived last.
     */
    private JSONArray allEntries_queries;
    private JSONArray thisEntry_queries;
    private LazyFollAdapter lazyFollAdapter;

    /**
     * Holds search results or suggestions, whichever response arrived last, since both branches of
     * onDataArrival write it.
     */
    private JSONArray allEntries_users;
    private JSONArray thisEntry_users;

    /**
     * Each request is kept in its own field because onDataArrival tells responses apart by
     * identity. A new request replaces the field, so a late reply from the replaced instance
     * matches no branch and is ignored.
     */
    private APIConnection apiCUsers;
    private APIConnection apiCUsers_next;
    private APIConnection apiCQuery;
    private APIConnection apiCQuery_next;
    private APIConnection APICFollowUser;
    private APIConnection APICIgnoreUser;
    private APIConnection APICSuggestPeople;
    private APIConnectionPiwik Piwik;

    private ListView list_user;
    private ListView list_query;
    private AutoCompleteTextView search;
    private LinearLayout query_container;
    private TextView list_user_title;
    private ImageButton clear;

    private MyApplication MyApp;

    /**
     * True while search results are shown; user paging sends requests only in this mode.
     */
    private boolean two_lists;
    private ArrayAdapter<String> autoAdapter;
    /**
     * Page totals come from "page_count" in the page-1 response; actualPage is the last page
     * requested, reset to 1 when page 1 arrives.
     */
    private int mPageCount_q = 0;
    private int mPageCount_u = 0;
    private int actualPage_q = 1;
    private int actualPage_u = 1;
    /**
     * These start true, and each search sets them true again, so scrolling cannot request page 2
     * before the first page of a search has arrived. Only the first-page and next-page responses
     * set them back to false.
     */
    private boolean lookingForMore_q = true;
    private boolean lookingForMore_u = true;
    /**
     * Request body {"text": search} shared by the page-1 and next-page requests, so later pages
     * repeat the current search text.
     */
    private JSONObject jo = new JSONObject();
    /**
     * Backing list of autoAdapter; adding through the adapter also fills this list.
     */
    private ArrayList<String> autoSearches = new ArrayList<String>();

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views already in the container are removed before this fragment's view is built.
        if (container != null) {
            container.removeAllViews();
        }
        // Inflated with no parent, so the container's layout params are not applied here; the
        // fragment system attaches the returned view.
        View v = inflater.inflate(R.layout.list_left, null, false);
        list_user = (ListView) v.findViewById(R.id.list_users);
        list_query = (ListView) v.findViewById(R.id.list_query);
        clear = (ImageButton) v.findViewById(R.id.list_right_clear);
        query_container = (LinearLayout) v.findViewById(R.id.right_menu_container_queries);
        list_user_title = (TextView) v.findViewById(R.id.right_menu_title_users);
        list_user_title.setText(getActivity().getResources().getString(R.string.mayus_you_might_know));
        // Starts in suggestion mode: one user list titled as people you might know, with the query
        // section hidden.
        query_container.setVisibility(View.GONE);
        two_lists = false;
        autoAdapter = new ArrayAdapter<String>(getActivity(), R.layout.autolist, R.id.autolist_txt, autoSearches);
        search = (AutoCompleteTextView) v.findViewById(R.id.right_search_box);
        search.setAdapter(autoAdapter);
        // start Facebook Login
        Session.StatusCallback callback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Only an opened session leads to the invite dialog; other state changes of the
                // login flow are ignored.
                if (session.getState() == SessionState.OPENED) {
                    Log.d("FACEBOOK", "SESSION OPEN");
                    sendRequestDialog();
                }
            }
        };

        //facebook login on click
        v.findViewById(R.id.right_facebook_list_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any existing active session goes straight to the dialog, whatever its state;
                // only when there is none does a login start, with its UI allowed.
                Session session = Session.getActiveSession();
                if (session == null) {
                    Log.d("FACEBOOK", "NULL");
                    Session.openActiveSession(getActivity(), true, callback);
                } else {
                    sendRequestDialog();
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // MyApp has to be set before loadAutoSearch at the end of this method, which reads
        // preferences through it.
        MyApp = (MyApplication) getActivity().getApplicationContext();
        //search on keyboard done action
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action with non-empty text starts a search; it switches to the
                // two-list layout first so both responses have a visible place.
                if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().length() > 0) {
                    String txt = search.getText().toString();
                    two_lists = true;
                    list_user_title.setText(getActivity().getResources().getString(R.string.mayus_users));
                    query_container.setVisibility(View.VISIBLE);

                    searchFor(txt);
                }
                // Returning false leaves the action unconsumed, so the system's default handling
                // of Done still runs.
                return false;
            }
        });
        //make the x button in edittext appear when have something to clear
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the box holds text.
                if (s.length() > 0) {
                    clear.setVisibility(View.VISIBLE);
                } else {
                    clear.setVisibility(View.INVISIBLE);
                }
            }
        });
        //x on click
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text leaves the search results on screen; suggestPeopleList is what
                // switches back to suggestions once the box is empty.
                search.setText("");
                clear.setVisibility(View.INVISIBLE);
            }
        });
        //load more user
        list_user.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // For example, first visible 10 plus 5 visible gives 15; with 15 rows in total the
                // last row is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                //is the bottom item visible & not loading more already ? Load more !
                if ((lastInScreen == totalItemCount) && (!lookingForMore_u)) {
                    // The flag is set before the page check, so after the last page (say page 3 of
                    // 3) it stays true and no request is sent until a new search resets it.
                    lookingForMore_u = true;
                    if ((actualPage_u + 1) <= mPageCount_u) {
                        actualPage_u++;
                        if (two_lists) {
                            // With actualPage_u raised from 1 to 2 this posts the shared body jo
                            // to /user/search/page/2/; the reply is appended in onDataArrival.
                            apiCUsers_next = new APIConnection(ListFragmentLeft.this, getActivity(), APIConnection.APIConnectionMethod.POST, jo, MyApplication.API_URL + "/user/search/page/" + String.valueOf(actualPage_u) + "/", getActivity(), "");
                            apiCUsers_next.execute();
                        }

                    }
                }

            }
        });
        //load more queries
        list_query.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                //is the bottom item visible & not loading more already ? Load more !
                if ((lastInScreen == totalItemCount) && (!lookingForMore_q)) {
                    // Same guard as the user list: only one next-page request at a time, cleared
                    // when that page arrives.
                    lookingForMore_q = true;
                    if ((actualPage_q + 1) <= mPageCount_q) {
                        actualPage_q++;
                        // Unlike the user list, query paging does not check two_lists, since the
                        // query list is only filled by searches.
                        apiCQuery_next = new APIConnection(ListFragmentLeft.this, getActivity(), APIConnection.APIConnectionMethod.POST, jo, MyApplication.API_URL + "/query/search/page/" + String.valueOf(actualPage_q) + "/", getActivity(), "");
                        apiCQuery_next.execute();

                    }
                }

            }
        });
        loadAutoSearch();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //facebook request dialog
    private void sendRequestDialog() {
        Bundle params = new Bundle();
        // Invitation text passed to the Facebook requests dialog.
        params.putString("message", "Únete a QueryDay");

        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(), Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // A cancel exception and any other error each get their own toast; a non-null
                // error is checked before values is read.
                if (error != null) {
                    if (error instanceof FacebookOperationCanceledException) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Request cancelled",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Network Error",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A completion without a "request" id means nothing was sent, so it is
                    // reported as cancelled.
                    final String requestId = values.getString("request");
                    if (requestId != null) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Request sent",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Request cancelled",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).build();
        requestsDialog.show();
    }

    // suggest people to follow
    public void suggestPeopleList() {
        // Acts only when the search box is empty; the old results are removed at once so they do
        // not stay visible while the request runs.
        if (search.getText().length() <= 0) {
            list_user.setAdapter(null);
            two_lists = false;
            query_container.setVisibility(View.GONE);
            // Suggestions are requested only for a logged-in user; otherwise the user list stays
            // empty.
            if (MyApp.getLogedStatus()) {
                APICSuggestPeople = new APIConnection(ListFragmentLeft.this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL + "/user/suggest_people/", getActivity(), "", 60);
                APICSuggestPeople.execute();
            }
        }
    }

    //history of user search
    public void loadAutoSearch() {
        String UserSearch;
        JSONObject j;
        JSONArray ja;
        // When a history exists, each stored "KEY" becomes an autocomplete entry in stored order.
        if (MyApp.checkValuePreferences(getActivity(), MyApplication.P_SEARCH_HISTORY)) {
            UserSearch = MyApp.readPreferences(getActivity(), MyApplication.P_SEARCH_HISTORY, MyApplication.USER_SEARCH);
            try {
                JsonSearch = new JSONArray(UserSearch);
                for (int i = 0; i < JsonSearch.length(); i++) {
                    j = JsonSearch.getJSONObject(i);
                    autoAdapter.add(j.getString("KEY"));
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

        } else {
            // With no history yet, a one-entry array is written to create the preference, while
            // JsonSearch starts empty, so the next searchFor writes an array without that first
            // entry.
            JsonSearch = new JSONArray();
            ja = new JSONArray();
            try {
                ja.put(new JSONObject().put("KEY", ""));
                MyApp.writePreferences(getActivity(), MyApplication.P_SEARCH_HISTORY, ja.toString(), MyApplication.USER_SEARCH);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        autoAdapter.notifyDataSetChanged();
    }

    //call API to get results using search String
    public void searchFor(String result) {

        try {
            // New text is added to the adapter and appended to the stored history; text already
            // present is only moved to the end of the adapter, leaving the stored order unchanged.
            if (autoAdapter.getPosition(result) == -1) {
                autoAdapter.add(result);
                JSONObject jso = new JSONObject();
                jso.put("KEY", result);
                JsonSearch.put(jso);
                autoAdapter.notifyDataSetChanged();
                MyApp.writePreferences(getActivity(), MyApplication.P_SEARCH_HISTORY, JsonSearch.toString(), MyApplication.USER_SEARCH);
            } else {
                autoAdapter.remove(result);
                autoAdapter.add(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both flags stay true until the page-1 responses arrive, so scrolling cannot request page
        // 2 of the new search too early.
        lookingForMore_u = true;
        lookingForMore_q = true;
        // A page of the former search still on its way is dropped, not appended to this one.
        if (apiCUsers_next != null) apiCUsers_next.cancel(false);
        if (apiCQuery_next != null) apiCQuery_next.cancel(false);
        //search users
        try {
            // jo is changed in place, so next-page requests built later by the scroll listeners
            // send this text as well.
            jo.put("text", result);
            apiCUsers = new APIConnection(ListFragmentLeft.this, getActivity(), APIConnection.APIConnectionMethod.POST, jo, MyApplication.API_URL + "/user/search/page/1/", getActivity(), "");
            apiCUsers.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //search queries
        try {
            jo.put("text", result);
            apiCQuery = new APIConnection(ListFragmentLeft.this, getActivity(), APIConnection.APIConnectionMethod.POST, jo, MyApplication.API_URL + "/query/search/page/1/", getActivity(), "");
            apiCQuery.execute();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends a tracking event whose path includes the searched text.
        Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/event/search/" + result), getActivity());
        Piwik.execute();
    }

    //show searched queries
    public void onList_q() {
        // A new adapter is built for each first page, which also resets the list to the top.
        mqueryAdapter = new queryAdapter(getActivity(), allEntries_queries);
        list_query.setAdapter(mqueryAdapter);
    }

    public void onList_q_changed() {
        // Replacing the adapter would scroll back to the top, so the first visible row is saved
        // and restored; if row 20 was at the top before page 2 was appended, setSelection(20) puts
        // it back.
        int fistVisiblePosition = list_query.getFirstVisiblePosition();
        mqueryAdapter = new queryAdapter(getActivity(), allEntries_queries);
        list_query.setAdapter(mqueryAdapter);
        list_query.setSelection(fistVisiblePosition);
    }

    //show searched! users
    public void onList_us() {
        // removeStatic is called on the previous adapter before it is dropped; the false flag
        // marks search results, while onList_u passes true for suggestions.
        if (lazyFollAdapter != null)
            lazyFollAdapter.removeStatic();
        lazyFollAdapter = new LazyFollAdapter(getActivity(), cxt, allEntries_users, false, this);
        lazyFollAdapter.setMyInterface(this);
        list_user.setAdapter(lazyFollAdapter);
    }

    //show suggested users
    public void onList_u() {
        if (lazyFollAdapter != null) {
            lazyFollAdapter.removeStatic();
        }
        lazyFollAdapter = new LazyFollAdapter(getActivity(), cxt, allEntries_users, true, this);
        lazyFollAdapter.setMyInterface(this);
        list_user.setAdapter(lazyFollAdapter);
    }

    public void onList_u_changed() {
        // Appended pages go into the existing adapter, so the user list keeps its scroll position
        // without a restore step.
        lazyFollAdapter.updateData(allEntries_users);
    }

    // routes to different spots on API response
    @Override
    public void onDataArrival(APIConnection apiConnection, JSONObject jason, JSONArray jasonArray, int httpResponseCode) {
        super.onDataArrival(apiConnection, jason, jasonArray, httpResponseCode);
        // Nothing is routed unless the base class reports the response as usable.
        if (onDataArrivalStatus()) {
            /*searched users*/
            if (apiConnection == apiCUsers) {
                try {
                    // If a key is missing, the exception is logged and the list is still redrawn
                    // with whatever the fields held before.
                    allEntries_users = jason.getJSONArray("users");
                    mPageCount_u = jason.getInt("page_count");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Page 1 is the last page loaded, and the flag is cleared only after the adapter
                // is set, which allows paging for this search.
                actualPage_u = 1;
                onList_us();
                lookingForMore_u = false;
            }

            /*users next pagination */
            else if (apiConnection == apiCUsers_next) {
                try {
                    thisEntry_users = jason.getJSONArray("users");
                    // The new page is joined onto the pages already loaded, and the whole array
                    // goes to the adapter.
                    allEntries_users = MyApp.concatArray(allEntries_users, thisEntry_users);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onList_u_changed();
                lookingForMore_u = false;

            }

            /*searched queries*/
            else if (apiConnection == apiCQuery) {
                try {
                    allEntries_queries = jason.getJSONArray("queries");
                    mPageCount_q = jason.getInt("page_count");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Same reset as for users: page 1 loaded, and query paging enabled only once this
                // list is set.
                actualPage_q = 1;
                onList_q();
                lookingForMore_q = false;

            }

            /*queries next pagination */
            else if (apiConnection == apiCQuery_next) {
                try {
                    thisEntry_queries = jason.getJSONArray("queries");
                    allEntries_queries = MyApp.concatArray(allEntries_queries, thisEntry_queries);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onList_q_changed();
                lookingForMore_q = false;
            }

            /*suggestion*/
            else if (apiConnection == APICSuggestPeople) {
                try {
                    // The suggestion branch sets the list and the page total but neither resets
                    // actualPage_u nor clears lookingForMore_u.
                    allEntries_users = jason.getJSONArray("users");
                    mPageCount_u = jason.getInt("page_count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onList_u();
            }
        }
    }

    /* general stuff to do before data call */
    @Override
    public void beforeLoading(APIConnection apiConnection) {
        super.beforeLoading(apiConnection);
    }

    /* general stuff to do after data call */
    @Override
    public void afterLoading(APIConnection apiConnection) {
        super.afterLoading(apiConnection);
    }

    //----- callbacks -----//

    //follow user callback from user adapter
    @Override
    public void userFollowCallback(int position, JSONArray listArray) {
        try {
            // The row is changed in place in the adapter's array before the request is sent, so
            // the UI does not wait for the server.
            String id = listArray.getJSONObject(position).getString("id");
            String follow_state = "1";
            // The state flips: "1" becomes "0" and sends follow "0", meaning unfollow; any other
            // value becomes "1" and sends follow "1".
            if (listArray.getJSONObject(position).getString("followed_by_me").equals("1")) {
                listArray.getJSONObject(position).put("followed_by_me", "0");
                follow_state = "0";
            } else
                listArray.getJSONObject(position).put("followed_by_me", "1");
            JSONObject follow = new JSONObject();

            follow.put("follow_this_user", id);
            follow.put("follow", follow_state);
            APICFollowUser = new APIConnection(ListFragmentLeft.this, getActivity(), APIConnection.APIConnectionMethod.POST, follow, MyApplication.API_URL + "/user/follow/", getActivity(), "");
            APICFollowUser.execute();
            try {
                JSONObject j = new JSONObject();
                // The edited list is written back under the suggestion URL with page_count as a
                // string, in the same shape as the suggestion response.
                j.put("page_count", String.valueOf(mPageCount_u));
                j.put("users", listArray);
                MyApp.getMyDbHelper().updateJson(MyApplication.API_URL + "/user/suggest_people/", j.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapter gets the edited array so the row shows the new state at once.
            lazyFollAdapter.updateData(listArray);
            Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/event/follow/"), getActivity());
            Piwik.execute();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //ignore user callback from user adapter
    @Override
    public void userIgnoreCallback(int position, JSONArray listArray) {


        try {
            // The ignore request is sent with the user's id at the end of the path.
            APICIgnoreUser = new APIConnection(ListFragmentLeft.this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL + "/user/suggested/ignore/" + MyApp.getJsonString(listArray.getJSONObject(position), "id"), getActivity(), null);
            APICIgnoreUser.execute();
            // A copy without the ignored row is built; with five rows and position 2, indices 0,
            // 1, 3 and 4 are kept.
            JSONArray newJsonArray = new JSONArray(); //remove the ignored user
            for (int i = 0; i < listArray.length(); i++) {
                if (i != position) {
                    newJsonArray.put(listArray.getJSONObject(i));
                }
            }
            try {
                JSONObject j = new JSONObject();
                j.put("page_count", String.valueOf(mPageCount_u));
                j.put("users", newJsonArray);
                // The shortened list replaces the stored suggestion JSON, so the ignored user is
                // left out of what is stored.
                MyApp.getMyDbHelper().updateJson(MyApplication.API_URL + "/user/suggest_people/", j.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapter is switched to the shortened array; the array it was given is not itself
            // changed.
            lazyFollAdapter.updateData(newJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //follow user callback from user adapter
    @Override
    public void userFollowForApiConnection(int position, JSONArray listArray) {
        try {
            String id = listArray.getJSONObject(position).getString("id");
            String follow_state = "1";
            String me = listArray.getJSONObject(position).getString("followed_by_me");
            // This variant accepts "1" or "true" as followed and writes "true" or "false" back,
            // while the request still sends "1" or "0".
            if (me.equals("1") || me.equals("true")) {
                listArray.getJSONObject(position).put("followed_by_me", "false");
                follow_state = "0";
            } else
                listArray.getJSONObject(position).put("followed_by_me", "true");
            JSONObject follow = new JSONObject();
            follow.put("follow_this_user", id);
            follow.put("follow", follow_state);
            APICFollowUser = new APIConnection(ListFragmentLeft.this, getActivity(), APIConnection.APIConnectionMethod.POST, follow, MyApplication.API_URL + "/user/follow/", getActivity(), "");
            APICFollowUser.execute();
            // Unlike userFollowCallback, nothing is written to the stored suggestion JSON here.
            lazyFollAdapter.updateData(listArray);
            Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/event/follow/"), getActivity());
            Piwik.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*queries adapter in form of a class*/
    @SuppressLint("InflateParams")
    public class queryAdapter extends BaseAdapter {
        /**
         * Adapter for the query search list: one title row per query, and a tap opens that query
         * for voting.
         */
        private Activity activity;
        /**
         * Scratch object reused by getView for the row being bound.
         */
        JSONObject jo;
        JSONArray json;
        MyApplication MyApp;

        private LayoutInflater inflater = null;

        public queryAdapter(Activity a, JSONArray j) {
            jo = new JSONObject();
            // Fields are set only when an activity is given; getCount then reads the length of the
            // given array.
            if (a != null) {
                json = j;
                activity = a;
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                MyApp = (MyApplication) a.getApplicationContext();
            }
        }

        public int getCount() {
            // A null array shows no rows instead of failing.
            return (json != null) ? json.length() : 0;
        }

        public Object getItem(int position) {
            // Both item and id are just the position; rows are read straight from json in getView.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        public View getView(final int position, View vi, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated only when none is offered.
            if (vi == null) {
                vi = inflater.inflate(R.layout.row_left_query, null, false);
            }
            TextView q = (TextView) vi.findViewById(R.id.list_right_query);

            try {
                jo = json.getJSONObject(position);

                String query = MyApp.getJsonString(jo, "title");

                q.setText(query);

                // A new listener is set on each bind, so a recycled row always opens the query at
                // its current position.
                q.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            QueryIdList list = new QueryIdList();
                            // The "id" string is parsed as an integer; a list holding only this
                            // query, positioned at index 0, is passed to goVote.
                            list.addToList(Integer.valueOf(json.getJSONObject(position).getString("id")));
                            list.actualPosition = 0;
                            MyApp.goVote(activity, false, true, null, list, false, false);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return vi;
        }

    }
}
