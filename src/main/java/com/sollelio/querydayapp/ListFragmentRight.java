/*
 * Drives a side menu list that shows four shortcut rows and the server's category list, and lets
 * the user choose which categories are active. onActivityCreated builds the shortcut rows and
 * attaches the inner adapter and click handler. It then either redraws from categories already
 * downloaded or requests them with a GET. Category clicks rewrite MyApp's selected-id list and
 * POST it. Each server reply comes back through onDataArrival, which matches the connection field
 * that sent it, redraws the adapter and, through refreshWindow, reloads whichever screen is on
 * top. The adapter and the fragment share the list field and the fast_access rows, and the click
 * handler's position arithmetic depends on the order in which the adapter adds separators,
 * shortcuts and the all-categories row.
 */
package com.sollelio.querydayapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollelio.querydayapp.helpers.JsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFragmentRight extends BaseFragment {
    /**
     * Rows the adapter shows; created and filled by menuAdapter in this order: shortcut separator,
     * four shortcuts, categories separator, all-categories row, then one map per category.
     */
    private List<HashMap<String, Object>> list;
    /**
     * The four shortcut rows; built in setFastAccess before the adapter exists, because the
     * adapter constructor adds them to the list.
     */
    private List<HashMap<String, Object>> fast_access;
    private ListView lv;
    private menuAdapter mAdapter;
    private Button new_query;
    private MyApplication MyApp;

    /** CONNECTIONS VARS **/
    private APIConnection apiCCategories;
    /**
     * Each request is kept in its own field so onDataArrival can tell replies apart by comparing
     * connection objects; this one sends the select-all selection.
     */
    private APIConnection apiCCategoriesUpdate;
    /**
     * Sends a single-category selection made while every category was active; its reply is drawn
     * with per-category flags.
     */
    private APIConnection apiCCategoriesUpdateOne;
    /**
     * Last category array from the server; it outlives the view, so onActivityCreated can redraw
     * without a new request.
     */
    private JSONArray cat;
    /**
     * Set from outside; when true, the next categories reply is used to select every category and
     * POST that before anything is drawn.
     */
    private boolean restartToAllCat = false;
    /**
     * Set by a category click, so refreshWindow reloads the current screen only after a change the
     * user made.
     */
    private boolean clickedButton = false;
    /**
     * True while the first categories GET is pending, so refreshWindow skips navigation for that
     * reply.
     */
    private boolean initial = false;

    public void setRestartToAllCat(boolean restartAllCat) {
        restartToAllCat = restartAllCat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Removes whatever the container already holds before this view is inflated, so only this
        // menu remains in it.
        if (null != container) {
            // clear all the subviews of parent
            container.removeAllViews();
        }

        // load the layout
        View v = inflater.inflate(R.layout.list_right, container, false);
        // Uses the platform list id, so the layout must contain a ListView with that id.
        lv = (ListView) v.findViewById(android.R.id.list);
        new_query = (Button) v.findViewById(R.id.left_menu_new_query);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is expected to be MyApplication; the cast fails otherwise.
        MyApp = (MyApplication) getActivity().getApplicationContext();
        fast_access = new ArrayList<HashMap<String, Object>>();
        // Must run before the adapter is built, because the adapter constructor copies fast_access
        // into the list.
        setFastAccess();
        mAdapter = new menuAdapter(getActivity(),
                getActivity().getApplicationContext(), false);
        // Binds action and onclick for field
        new_query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp.showNewQueryWindow(getActivity());
            }
        });
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v,
                                    int pos, long id) {
                // Position 0 is the shortcuts separator and position fast_access.size()+1 (5 with
                // four shortcuts) is the categories separator; neither reacts to clicks.
                if (pos == 0)
                    return;
                if (pos != fast_access.size() + 1) {
                    // Positions 1 to 4 map to the shortcuts in the order set up by setFastAccess.
                    if (pos <= fast_access.size()) {
                        // Click en accesos directos
                        if (pos == 1) {
                            irAFavoritos();
                        } else if (pos == 2) {
                            irARanking();
                        } else if (pos == 3) {
                            irALogros();
                        } else if (pos == 4) {
                            irAConfiguracion();
                        } else {
                            Toast.makeText(getActivity(),
                                    "Caso no contemplado", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        // Comienzo categorias
                        MyApp.getMyDbHelper().removeJsonContain(" like '" + MyApplication.API_URL + "/categories/%'");
                        clickedButton = true;
                        // With four shortcuts, position 6 is the all-categories row, and any later
                        // position is a category map from the server array.
                        if (pos == fast_access.size() + 2) {
                            activarTodasLasCategorias();
                        } else {
                            // getItem returns the row map, and category maps carry the server's id
                            // field.
                            activarCategoria(((HashMap) mAdapter.getItem(pos))
                                    .get("id").toString());
                        }
                    }
                    // Runs for every shortcut or category click, including when activarCategoria
                    // returns without sending anything.
                    MyApp.tooggleList2(getActivity());
                }

            }

            private void irAFavoritos() {
                MyApp.goProfile(getActivity(), true, MyApp.getMyId(), 2);
            }

            private void irARanking() {
                MyApp.goAwards(getActivity(), true, MyApp.getMyId(), 1);
            }

            private void irALogros() {
                MyApp.goAwards(getActivity(), true, MyApp.getMyId(), 3);
            }

            private void irAConfiguracion() {
                Intent i = new Intent().setClass(getActivity(), EditProfile.class);
                startActivity(i);
            }

            private void activarTodasLasCategorias() {
                // Does nothing when every category is already selected, judged by comparing the
                // selected count with the array length.
                if (MyApp.getmCategories().size() != cat.length()) {
                    ArrayList<String> ar = MyApp.getmCategories();
                    // Rebuilds the selection to hold every id in cat; if a JSONException occurs
                    // mid-loop, setmCategories is skipped and the POST below still runs.
                    ar.clear();
                    try {
                        for (int i = 0; i < cat.length(); i++) {
                            final String id = cat.getJSONObject(i)
                                    .getString("id");
                            ar.add(id);
                        }
                        MyApp.setmCategories(ar);
                    } catch (JSONException e) {
                    }
                    // The reply matches apiCCategoriesUpdate in onDataArrival, which redraws with
                    // the all-categories row highlighted and reloads the current screen.
                    apiCCategoriesUpdate = new APIConnection(ListFragmentRight.this,
                            getActivity(), APIConnection.APIConnectionMethod.POST, MyApp.writeJSON(),
                            MyApplication.API_URL + "/categories/", getActivity(), "");
                    apiCCategoriesUpdate.execute();
                }
            }

            private void activarCategoria(String categoriaID) {
                // When all categories are selected, the selection is cleared and the clicked id
                // goes to delAdd; the reply is handled as a single-category update.
                if (MyApp.getmCategories().size() == cat.length()) {
                    ArrayList<String> rr = MyApp.getmCategories();
                    rr.clear();
                    MyApp.setmCategories(rr);
                    MyApp.delAdd(categoriaID);
                    apiCCategoriesUpdateOne = new APIConnection(ListFragmentRight.this,
                            getActivity(), APIConnection.APIConnectionMethod.POST, MyApp.writeJSON(),
                            MyApplication.API_URL + "/categories/", getActivity(), "");
                    apiCCategoriesUpdateOne.execute();
                } else {
                    // Otherwise the selection is cleared and delAdd is called for the clicked id,
                    // except when containsInArraydelAddResult is true and at most one category is
                    // selected; in that case nothing is sent.
                    if (!MyApp.containsInArraydelAddResult(categoriaID)) {
                        ArrayList<String> aa = MyApp.getmCategories();
                        aa.clear();
                        MyApp.setmCategories(aa);
                        MyApp.delAdd(categoriaID);
                    } else {
                        if (MyApp.getmCategories().size() > 1) {
                            ArrayList<String> aa = MyApp.getmCategories();
                            aa.clear();
                            MyApp.setmCategories(aa);
                            MyApp.delAdd(categoriaID);
                        } else
                            return;
                    }
                    // This reply reuses the apiCCategories branch of onDataArrival, which parses
                    // the selected flags again from the returned array.
                    apiCCategories = new APIConnection(ListFragmentRight.this, getActivity(),
                            APIConnection.APIConnectionMethod.POST, MyApp.writeJSON(),
                            MyApplication.API_URL + "/categories/", getActivity(), null);
                    apiCCategories.execute();
                }
            }
        });
        // Reusing the kept array avoids a request and draws with the all-categories row
        // highlighted.
        if (cat != null) { // Ya tengo las categorias descargadas
            mAdapter.updateList(cat, true);
        } else {
            initAllValues();
        }

    }

    @Override
    public void onDestroyView() {
        MyApp = null;
        // Detaching the adapter means the ListView no longer holds it once the view is gone.
        lv.setAdapter(null);
        super.onDestroyView();

    }

    /*****************************************************************/
    /******************* METODOS DE CONECTIVIDAD *********************/
    /*****************************************************************/

    @Override
    public void onDataArrival(APIConnection apiConnection, JSONObject jason,
                              JSONArray jasonArray, int httpResponseCode) {
        super.onDataArrival(apiConnection, jason, jasonArray, httpResponseCode);
        if (httpResponseCode == 0)
            return;

        // Si esta en su estado normal
        if (onDataArrivalStatus()) {
            // Replies are matched by object identity against the three connection fields, so only
            // the most recent connection held in each field is recognised.
            if (apiConnection == apiCCategories) {
                cat = jasonArray;
                MyApp.setAllCategories(cat);
                // On the restart path every id becomes selected and is POSTed, and drawing waits
                // for that reply; because of the early return, initial is left as it was.
                if (restartToAllCat) {
                    restartToAllCat = false;
                    ArrayList<String> ar = MyApp.getmCategories();
                    ar.clear();
                    try {
                        for (int i = 0; i < cat.length(); i++) {
                            final String id = cat.getJSONObject(i)
                                    .getString("id");
                            ar.add(id);
                        }
                        MyApp.setmCategories(ar);
                    } catch (JSONException e) {
                    }
                    apiCCategoriesUpdate = new APIConnection(ListFragmentRight.this,
                            getActivity(), APIConnection.APIConnectionMethod.POST, MyApp.writeJSON(),
                            MyApplication.API_URL + "/categories/", getActivity(), null);
                    apiCCategoriesUpdate.execute();
                    return;
                }
                // Rebuilds the selection from the server's selected flags, where only the exact
                // string "true" counts; a missing field throws and stops the loop before
                // setmCategories.
                ArrayList<String> ar = MyApp.getmCategories();
                if (!ar.isEmpty()) {
                    ar.clear();
                }
                try {
                    for (int i = 0; i < cat.length(); i++) {
                        final String id = cat.getJSONObject(i)
                                .getString("id");
                        if ("true".equals(cat.getJSONObject(i).getString("selected")))
                            ar.add(id);
                    }
                    MyApp.setmCategories(ar);
                } catch (JSONException e) {
                }
                // Number of elements in categories = number of select
                // categories
                if (ar.size() == cat.length()) {
                    // With every category selected, for example 8 of 8, the all-categories row is
                    // highlighted and the screen is not reloaded; with 3 of 8, rows show their own
                    // flags and refreshWindow runs.
                    mAdapter.updateList(jasonArray, true);
                } else {
                    mAdapter.updateList(jasonArray, false);
                    refreshWindow();
                }
            } else if (apiConnection == apiCCategoriesUpdate) {
                // The select-all reply highlights the all-categories row, while the
                // single-category reply below draws per-category flags.
                mAdapter.updateList(jasonArray, true);
                refreshWindow();
            } else if (apiConnection == apiCCategoriesUpdateOne) {
                mAdapter.updateList(jasonArray, false);
                refreshWindow();
            }
            // Cleared for any reply in the normal status, whichever connection it came from, but
            // not on the restartToAllCat path.
            initial = false;
        }
    }

    /**
     * Reloads the screen on top after a category click, first removing the stored JSON tied to
     * that screen's URL.
     */
    private void refreshWindow() {
        // The flag is consumed here, so a later reply without a new click does nothing; during the
        // first load the flag is cleared but no navigation happens.
        if (clickedButton) {
            clickedButton = false;
            if (initial) {
                return;
            }
            // Only these five fragment types are handled, and any other top fragment gets no
            // reload.
            Fragment frag = MyApp.getLastFragmentInStack(getActivity());
            if (frag instanceof ListFragmentHome) {
                MyApp.getMyDbHelper().removeJsonContain(" like '%?filter=%'");
                MyApp.goHome(getActivity(), true, true);
            } else if (frag instanceof FragmentRank) {
                MyApp.getMyDbHelper().removeJsonContain(" like '%" + MyApplication.API_URL + "/ranking2/%'");
                MyApp.goRanking(getActivity(), true, true);
            } else if (frag instanceof FragmentResult) {
                MyApp.getMyDbHelper().removeJson(MyApplication.API_URL + "/user/myqueries/");
                MyApp.goVote(getActivity(), true, true);
            } else if (frag instanceof FragmentVote) {
                MyApp.getMyDbHelper().removeJson(MyApplication.API_URL + "/user/myqueries/");
                MyApp.goVote(getActivity(), false, true);
            } else if (frag instanceof FragmentNoDataView) {
                MyApp.getMyDbHelper().removeJson(MyApplication.API_URL + "/user/myqueries/");
                MyApp.goVote(getActivity(), true, true);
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

    /*****************************************************************/
    /******************** METODOS CUSTOMIZADOS ***********************/
    /*****************************************************************/

    public void checkCategories() {
        // Requests categories only while none have been downloaded.
        if (cat == null) {
            initAllValues();
        }
    }

    /**
     * Requests categories only for a logged-in user; initial is set first so that reply does not
     * trigger a screen reload, and it lands in the apiCCategories branch of onDataArrival.
     */
    protected void initAllValues() {
        if (MyApp.getLogedStatus()) {
            initial = true;
            apiCCategories = new APIConnection(ListFragmentRight.this, getActivity(),
                    APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL + "/categories/",
                    getActivity(), null, 3600);
            apiCCategories.execute();
        }
    }

    /**
     * Builds four shortcut maps whose name is shown by getView; getView takes their icons from
     * d_img by position, not from these maps.
     */
    private void setFastAccess() {
        // Clearing keeps the count at four if this runs again, which the click and view position
        // arithmetic relies on.
        fast_access.clear();
        String names[] = {"Favoritos", "Ranking", "Logros", "Configuración"};
        int img[] = {R.drawable.lateral_favoritos, R.drawable.lateral_ranking,
                R.drawable.lateral_logros, R.drawable.lateral_config};
        for (String name : names) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("name", name);
            item.put("img", img);
            fast_access.add(item);
        }
    }


    /*****************************************************************/
    /***************** ADAPTADOR MENU LATERALDERECHO *****************/
    /*****************************************************************/

    @SuppressLint("InflateParams")
    public class menuAdapter extends BaseAdapter {

        /**
         * Two row types let the ListView recycle separator views and item views separately, and
         * getViewTypeCount must return their count, here 2.
         */
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        private LayoutInflater inflater = null;
        private JSONArray mjasonArray;
        private boolean mreset = false;
        /**
         * Positions of separator rows, which are never removed; updateList rebuilds the list in
         * the same order, so positions 0 and 5 are re-added as duplicates the set ignores.
         */
        private TreeSet mSeparatorsSet = new TreeSet();

        /**
         * Shortcut icons indexed by position minus one, matching the order of names in
         * setFastAccess.
         */
        int[] d_img = {R.drawable.lateral_favoritos, R.drawable.lateral_ranking,
                R.drawable.lateral_logros, R.drawable.lateral_config};

        private Activity activity;

        /**
         * Writes the fragment's list field, so until updateList runs the list holds only the
         * shortcut separator and the four shortcuts.
         */
        public menuAdapter(Activity act, Context context, boolean reset) {
            activity = act;
            mreset = reset;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            list = new ArrayList<HashMap<String, Object>>();
            addDirectAccess();
        }

        /**
         * Rebuilds all rows from the server array; with 8 categories the list ends with 15 rows
         * (1+4+1+1+8). A conversion failure is printed and leaves the category section empty, but
         * the separator and all-categories row still appear.
         */
        public void updateList(final JSONArray ajasonArray, final boolean reset) {
            mjasonArray = ajasonArray;
            mreset = reset;
            list.clear();
            List allFields = null;
            try {
                allFields = JsonHelper.toList(mjasonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            addDirectAccess();
            addSeparatorItem(getString(R.string.mayus_categories));
            if (allFields == null)
                allFields = new ArrayList<>();
            // The all-categories row must follow the separator directly, at fast_access.size()+2,
            // which both the click handler and getView test for.
            addAllCategoriesButton();
            list.addAll(allFields);
            notifyDataSetChanged();
        }

        private void addAllCategoriesButton() {
            HashMap<String, Object> h = new HashMap<String, Object>();
            h.put("name", getString(R.string.all_category));
            h.put("icon", R.drawable.categories_on_cuadrados);
            list.add(h);
        }

        private void addDirectAccess() {
            addSeparatorItem("ACCESOS DIRECTOS");
            list.addAll(fast_access);
        }

        /**
         * Records the new row's index as a separator so that getItemViewType returns
         * TYPE_SEPARATOR for it.
         */
        public void addSeparatorItem(final String item) {
            HashMap<String, Object> h = new HashMap<String, Object>();
            h.put("name", item);
            list.add(h);
            // save separator position
            mSeparatorsSet.add(list.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR
                    : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The type decides which layout is inflated; since recycling is per type, a reused
            // convertView always carries a holder of the matching kind.
            int type = getItemViewType(position);
            RightHolder rh;
            if (convertView == null) {
                rh = new RightHolder();
                switch (type) {
                    case TYPE_ITEM:
                        convertView = inflater.inflate(
                                R.layout.row_category_right, null, false);
                        rh.name = (TextView) convertView
                                .findViewById(R.id.row_profile_name);
                        rh.menuimg = (ImageView) convertView
                                .findViewById(R.id.row_profile_img);
                        rh.main = (LinearLayout) convertView
                                .findViewById(R.id.row_profile_main);
                        break;
                    case TYPE_SEPARATOR:
                        convertView = inflater.inflate(R.layout.row_separator,
                                null, false);
                        rh.name = (TextView) convertView
                                .findViewById(R.id.list_separator_txt);
                        break;
                }
                // The holder is stored as the tag so recycled views skip findViewById; separator
                // holders set only name.
                convertView.setTag(rh);
            } else {
                rh = (RightHolder) convertView.getTag();
            }
            @SuppressWarnings("rawtypes")
            final HashMap item = list.get(position);
            final String nombre = (String) item.get("name");
            final String uri_on = (String) item.get("icon_on");
            final String uri_off = (String) item.get("icon_off");
            // Pongo los textos
            rh.name.setText(nombre);

            /** POSICION DEL SEPARADOR **/
            if (type == TYPE_SEPARATOR) {
                // Separators get text only; positions 1 to 4 then use d_img[position-1], and
                // position 0 never reaches that index because it is a separator.
                return convertView;
            } else if (position <= fast_access.size()) {
                /** POSICION DEL ACCESO DIRECTO **/
                rh.menuimg.setImageResource(d_img[position - 1]);
                rh.name.setTextColor(getResources().getColor(
                        R.color.left_cat_off_font));
                rh.main.setBackgroundResource(R.color.left_cat_off);
            } else if (position == fast_access.size() + 2) {
                // The all-categories row is drawn on only when mreset is set, which updateList
                // takes from its caller.
                if (mreset) {
                    rh.menuimg.setImageResource(R.drawable.categories_on_cuadrados);
                    rh.name.setTextColor(getResources().getColor(
                            R.color.left_cat_on_font));
                    rh.main.setBackgroundResource(R.color.left_cat_on);
                } else {
                    rh.menuimg.setImageResource(R.drawable.categories_off_cuadrados);
                    rh.name.setTextColor(getResources().getColor(
                            R.color.left_cat_off_font));
                    rh.main.setBackgroundResource(R.color.left_cat_off);
                }
            } else {
                /** POSICION DE UNA CATEGORIA **/
                final boolean select = Boolean.parseBoolean(item.get("selected").toString());
                String uri;
                // With mreset every category is drawn off, since the all-categories row carries
                // the highlight; otherwise each row follows its own flag and uses icon_on or
                // icon_off.
                if (mreset) {
                    uri = uri_off;
                    rh.name.setTextColor(getResources().getColor(
                            R.color.left_cat_off_font));
                    rh.main.setBackgroundResource(R.color.left_cat_off);
                } else {
                    if (select) {
                        uri = uri_on;
                        rh.name.setTextColor(getResources().getColor(
                                R.color.left_cat_on_font));
                        rh.main.setBackgroundResource(R.color.left_cat_on);
                    } else {
                        uri = uri_off;
                        rh.name.setTextColor(getResources().getColor(
                                R.color.left_cat_off_font));
                        rh.main.setBackgroundResource(R.color.left_cat_off);
                    }
                }

                rh.menuimg.setTag(item);
                // The icon value is appended to API_URL_SERVER to form the address passed to the
                // image loader.
                MyApplication.getImageLoader().DisplayImage(
                        MyApplication.API_URL_SERVER+uri, activity, rh.menuimg,
                        item, false, 0, true, false);
            }
            return convertView;
        }

        /**
         * menuimg and main are set only for item rows.
         */
        private class RightHolder {
            public TextView name;
            public LinearLayout main;
            public ImageView menuimg;
        }

    }


}
