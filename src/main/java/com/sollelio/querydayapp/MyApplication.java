/*
 * Holds process-wide state in one Application instance, so its fields last as long as the app
 * process; only what goes through SharedPreferences outlives it. onCreate picks the server base
 * URLs, builds the static ImageLoader and restores the token and user id from the USER_DETAILS
 * file, deriving the signed-in flag from them. The navigation helpers cast the activity they are
 * given to MainActivity and forward to it, so they need a MainActivity as argument. The dialog,
 * image, JSON and category helpers stand on their own. Flags and details set by one screen stay as
 * they are until some caller sets them again.
 */
package com.sollelio.querydayapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sollelio.querydayapp.dom.Query;
import com.sollelio.querydayapp.dom.QueryIdList;
import com.sollelio.querydayapp.helpers.ImageLoader;
import com.sollelio.querydayapp.helpers.MyDbHelper;
import com.sollelio.querydayapp.social.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application state shared by every screen: settings, sign-in state and preferences, navigation
 * onto MainActivity, dialogs, images, JSON helpers, countries and categories, and the one-shot
 * flags that MainActivity.onResume reads.
 */
public class MyApplication extends Application {

	// ================== SETTINGS ==================
	public static final String API_URL_PRODUCTION = "https://api.appsite.example/v1";
	/** The very object API_URL_PRODUCTION unless the "queryday.server" setting points elsewhere. */
	public static String API_URL = API_URL_PRODUCTION;
	/**
	 * Reassigned together with API_URL when the queryday.server system property is set; otherwise
	 * these keep the values written here.
	 */
	public static String API_URL_SERVER = "https://www.appsite.example";
	public static String GOOGLE_SEARCH_URL = "https://www.googleapis.com";
	/**
	 * setPiwikUrl appends the encoded path straight after url=, so this prefix must keep ending
	 * with that parameter.
	 */
	private static final String PIWIK_URL = "https://stats.appsite.example/piwik.php?idsite=1&rec=1&url=";

	// ================== PREFERENCES ==================
	public static String P_TOKEN = "token", P_USED_ID = "user_id", P_VOTES_COUNT = "votes_count", P_SEARCH_HISTORY = "search_history";
	/**
	 * Names of SharedPreferences files; USER_DETAILS holds the token and user id that onCreate
	 * reads.
	 */
	public static String USER_DETAILS = "USER_DETAILS", USER_SEARCH = "USER_SEARCH";
	/**
	 * Searched in this order by preferencesWith, so when a key sits in more than one file, only
	 * the earliest file is checked or cleared.
	 */
	private static final String[] PREFERENCE_FILES = {USER_DETAILS, "NO_REGISTRATED", USER_SEARCH, "RATE", "overlayhelper"};

	/**
	 * Static and assigned in onCreate, so getImageLoader gives null until the Application has been
	 * created.
	 */
	private static ImageLoader imageLoader;
	/**
	 * setGcmId stores an empty string in place of null, so this is never null.
	 */
	private static String gcmId = "";

	/**
	 * A permit-all policy built for callers to apply; nothing in this class calls
	 * StrictMode.setThreadPolicy with it.
	 */
	public StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	public Gson gson = new Gson();
	public ShareDialog share;
	public String access_token = "", my_id = "";
	public ArrayList<HashMap<String, String>> SELECTEDS_PHONE = new ArrayList<HashMap<String, String>>();
	public ArrayList<HashMap<String, String>> SELECTEDS_FOLL = new ArrayList<HashMap<String, String>>();

	private MyDbHelper dbHelper;
	private boolean loged = false;
	/**
	 * Starts at 8 on every process start; only setNoRegistratedVoteCount changes it, and nothing
	 * here writes it to preferences.
	 */
	private int noRegistratedVoteCount = 8;
	private Uri imgUri;
	/**
	 * -1 for both means no known position; updateMyLocation resets to it before each lookup.
	 */
	private double latitude = -1, longitude = -1;
	private JSONArray countryArray, countryMapArray, allCategories;
	private ArrayList<String> mCategories = new ArrayList<String>();
	private Fragment savedFragment;

	/**
	 * Each flag is set by one screen and read by another through the getters below; nothing in
	 * this class resets them on its own.
	 */
	private boolean afterLogIn, isNewUser, logInFromSocial, afterInvite, afterNewQuery, afterNotif, fromEditProfile, logOut, afterInbox;
	private Query afterNewQueryDetails, afterNotifQuery, afterInboxQuery;
	/**
	 * afterNotifUser starts as an empty string and afterInboxUser as null until their setters run.
	 */
	private String afterNotifUser = "", afterInboxUser;

	@Override
	public void onCreate() {
		super.onCreate();
		// A JVM system property, not an Android setting. When present it replaces all three base
		// URLs, with the API under server + "/api": a value S gives API_URL "S/api" and S for the
		// other two.
		String server = System.getProperty("queryday.server");
		if (server != null) {
			API_URL = server + "/api";
			API_URL_SERVER = server;
			GOOGLE_SEARCH_URL = server;
		}
		// Built before any activity starts, so screens find a loader when they load images.
		imageLoader = new ImageLoader();
		// Same rule as MainActivity.checkPreferences: both keys present and non-empty.
		setAccessToken(readPreferences(this, P_TOKEN, USER_DETAILS));
		setMyId(readPreferences(this, P_USED_ID, USER_DETAILS));
		// readPreferences gives "" for a missing key, so a fresh install reads two empty strings
		// and starts signed out.
		setLogedStatus(!my_id.equals("") && !access_token.equals(""));
	}

	// ================== LOGIN STATE ==================
	public String getAccessToken() { return access_token; }
	public void setAccessToken(String token) { access_token = token; }
	public String getMyId() { return my_id; }
	public void setMyId(String id) { my_id = id; }
	public boolean getLogedStatus() { return loged; }
	public void setLogedStatus(boolean status) { loged = status; }
	public int getNoRegistratedVoteCount(Context c) { return noRegistratedVoteCount; }
	public void setNoRegistratedVoteCount(int n) { noRegistratedVoteCount = n; }

	/**
	 * Uses Android's built-in email pattern with matches(), so the whole string must fit; leading
	 * or trailing spaces fail.
	 */
	public boolean checkEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Returns "" for a missing key, so callers test for emptiness rather than null.
	 */
	public String readPreferences(Context c, String key, String file) {
		return c.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * commit rather than apply: the value is on disk when this returns, at the cost of blocking
	 * the calling thread.
	 */
	public void writePreferences(Context c, String key, String value, String file) {
		c.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** The file among the app's preference files that holds key, or null. */
	private SharedPreferences preferencesWith(Context c, String key) {
		// Stops at the first file in PREFERENCE_FILES order that has the key.
		for (String file : PREFERENCE_FILES) {
			SharedPreferences p = c.getSharedPreferences(file, Context.MODE_PRIVATE);
			if (p.contains(key)) return p;
		}
		return null;
	}

	/**
	 * True when any of the listed files has the key, even if its stored value is an empty string.
	 */
	public boolean checkValuePreferences(Context c, String key) {
		return preferencesWith(c, key) != null;
	}

	/**
	 * Removes the key only from the first file that holds it; a copy in a later file stays.
	 */
	public void deletePreferences(Context c, String key) {
		SharedPreferences p = preferencesWith(c, key);
		if (p != null) p.edit().remove(key).commit();
	}

	// ================== NAVIGATION ==================
	/** MainActivity behind a; a row of a side menu closes the open menu first. */
	private MainActivity main(Activity a, boolean fromMenu) {
		// Throws ClassCastException when a is any other activity. A null a passes the cast and
		// comes back as null, which changeButtonState tests for.
		MainActivity main = (MainActivity) a;
		// showContent slides an open side menu away so the screen being opened is visible.
		if (fromMenu) main.getSlidingMenu().showContent();
		return main;
	}

	/**
	 * The navigation methods below differ only in the MainActivity method they call; replace and
	 * the query arguments pass through unchanged.
	 */
	public void goVote(Activity a, boolean replace, boolean fromMenu) {
		main(a, fromMenu).goToVote(replace);
	}

	public void goVote(Activity a, boolean replace, boolean fromMenu, Query q, QueryIdList list, boolean revote, boolean newQuery) {
		main(a, fromMenu).goToVote(replace, q, list, revote, newQuery);
	}

	public void goVoteHideArrows(Activity a, boolean replace, boolean fromMenu, Query q, QueryIdList list, boolean revote, boolean newQuery) {
		main(a, fromMenu).goToVoteHideArrows(replace, q, list, revote, newQuery);
	}

	/**
	 * Always uses fromMenu false, so an open side menu is left as it is.
	 */
	public void goResult(Activity a, boolean replace, Query q, QueryIdList list, boolean recentlyVoted) {
		main(a, false).goToResult(replace, q, list, recentlyVoted);
	}

	public void goResultHideArrows(Activity a, boolean replace, Query q, QueryIdList list, boolean recentlyVoted) {
		main(a, false).goToResultHideArrows(replace, q, list, recentlyVoted);
	}

	public void goHome(Activity a, boolean replace, boolean fromMenu) {
		main(a, fromMenu).goToHome(replace);
	}

	public void goRanking(Activity a, boolean replace, boolean fromMenu) {
		main(a, fromMenu).goToRanking(replace);
	}

	public void goProfile(Activity a, boolean fromMenu, String userId, int tab) {
		main(a, fromMenu).goToProfile(userId, tab);
	}

	public void goAwards(Activity a, boolean fromMenu, String userId, int container) {
		main(a, fromMenu).goToAwards(userId, container);
	}

	public void switchFragment(Activity a, Fragment f, boolean addToStack) {
		main(a, false).changeFragment(f, addToStack);
	}

	/** 22 and 23 (keyboard open / closed) hide and show the tab bar; other codes go to buttonState. Without an activity (a fragment's listener after it left) nothing happens. */
	public void changeButtonState(Activity a, int state) {
		MainActivity main = main(a, false);
		if (main == null) return;
		if (state == 22 || state == 23) {
			// 22 maps to GONE, which also frees the bar's layout space, and 23 to VISIBLE.
			main.bottom.setVisibility(state == 22 ? View.GONE : View.VISIBLE);
		} else {
			main.buttonState(state);
		}
	}

	/** The screen on top of the history; the first screen, which is not on it, while the history is empty. */
	public Fragment getLastFragmentInStack(Activity a) {
		Fragment last = main(a, false).getLastInStack();
		return last != null ? last : main(a, false).getActualFragmentActive();
	}

	/** Closes the right menu after a pick in it (MainActivity.toggleList2 would only show it again). */
	public void tooggleList2(Activity a) {
		// With fromMenu true, main calls showContent, which closes whichever menu is open; the
		// returned activity is not needed.
		main(a, true);
	}

	public void updateVotesLeft(Activity a) {
		main(a, false).updateStatus();
	}

	public void showRegisterLoginWindow(Activity a) {
		main(a, false).registerWindow();
	}

	public void showContactsListWindow(Activity a, boolean twoLists, boolean invite) {
		// invite true opens the invite list and ignores twoLists; otherwise the contacts list gets
		// -1 and null for its remaining arguments.
		if (invite) main(a, false).contactListInvite(a);
		else main(a, false).contactsList(a, twoLists, -1, null);
	}

	public void showMainWindow(Activity a) {
		a.startActivity(new Intent(a, MainActivity.class));
		// Finishing after startActivity takes the caller off the back stack, so Back from
		// MainActivity does not return to it.
		a.finish();
	}

	public void showNotificationsOptions(Activity a) {
		a.startActivity(new Intent(a, NotificationsConfig.class));
	}

	public void showNewQueryWindow(Activity a) {
		a.startActivity(new Intent(a, NewQuery.class));
	}

	// ================== DIALOGS AND UI ==================
	public Dialog showDialog(Activity a, int titleRes, int msgRes, String title, String msg) {
		// Cancelable, and the accept button only dismisses.
		return showDialog(a, true, titleRes, msgRes, title, msg, null);
	}

	/** A popup not yet shown; its accept button dismisses it and then runs onAccept. */
	public Dialog showDialog(Activity a, boolean cancelable, int titleRes, int msgRes, String title, String msg, final View.OnClickListener onAccept) {
		final Dialog dialog = new Dialog(a, R.style.SetdartDialog);
		dialog.setContentView(R.layout.popup);
		// cancelable false blocks Back and outside taps, leaving the accept button as the only way
		// out. Below, a resource id of 0 selects the plain string instead: titleRes 0 with title
		// "Oops" shows "Oops".
		dialog.setCancelable(cancelable);
		((TextView) dialog.findViewById(R.id.popup_title)).setText(titleRes != 0 ? a.getString(titleRes) : title);
		((TextView) dialog.findViewById(R.id.popup_msg)).setText(msgRes != 0 ? a.getString(msgRes) : msg);
		Button accept = (Button) dialog.findViewById(R.id.popup_close);
		accept.setText(R.string.accept);
		accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissing before onAccept runs lets onAccept open another dialog or finish the
				// activity without this one still on screen.
				dialog.dismiss();
				if (onAccept != null) onAccept.onClick(v);
			}
		});
		return dialog;
	}

	/**
	 * start and end are character offsets into text, end exclusive; for "Hello world", 0 and 5
	 * bold "Hello". Offsets outside the text make setSpan throw.
	 */
	public void setBoldSpan(TextView tv, String text, int start, int end) {
		SpannableString s = new SpannableString(text);
		s.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
		tv.setText(s);
	}

	public void addNothingHeader(ListView lv, Activity a, String text) {
		View v = a.getLayoutInflater().inflate(R.layout.row_one_text, null);
		((TextView) v.findViewById(R.id.row_one_txt)).setText(text);
		// Not selectable, so item clicks skip the header, but it still takes position 0 in the
		// list's click positions.
		lv.addHeaderView(v, null, false);
	}

	/**
	 * A coach mark with text, shown once at xy in the window, on the right side when alignRight;
	 * a touch closes it when touchCloses.
	 */
	public void showOverlayHelper(Activity a, final View anchor, String text, final int[] xy, final boolean alignRight, boolean touchCloses) {
		TextView t = new TextView(a);
		t.setText(text);
		t.setTextColor(getResources().getColor(R.color.white));
		t.setBackgroundResource(R.color.half_black);
		// Padding is in raw pixels, so it looks smaller on denser screens.
		t.setPadding(20, 20, 20, 20);
		final PopupWindow popup = new PopupWindow(t, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With touchCloses false the popup takes no touches at all, so neither an outside tap nor
		// the click listener below can close it.
		popup.setOutsideTouchable(touchCloses);
		popup.setTouchable(touchCloses);
		t.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		// Posted so it runs after the anchor is attached. The window-token check skips showing
		// once the anchor's window is gone, since showAtLocation needs a live token.
		anchor.post(new Runnable() {
			public void run() {
				if (anchor.getWindowToken() != null)
					popup.showAtLocation(anchor, Gravity.TOP | (alignRight ? Gravity.RIGHT : Gravity.LEFT), xy[0], xy[1]);
			}
		});
	}

	// ================== IMAGES AND FILES ==================
	public static ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * These two overloads fill in the defaults: scaled true and clearWhileLoading true for the
	 * first, clearWhileLoading true for the second.
	 */
	public void load_image(Activity a, ImageLoader loader, ImageView iv, Object tag, String url, int color, boolean round) {
		load_image(a, loader, iv, tag, url, color, round, true, true);
	}

	public void load_image(Activity a, ImageLoader loader, ImageView iv, Object tag, String url, int color, boolean round, boolean scaled) {
		load_image(a, loader, iv, tag, url, color, round, scaled, true);
	}

	public void load_image(Activity a, ImageLoader loader, ImageView iv, Object tag, String url, int color, boolean round, boolean scaled, boolean clearWhileLoading) {
		// loader is the caller's, not necessarily the one from getImageLoader, and each loader has
		// its own memory cache.
		loader.DisplayImage(url, a, iv, tag, round, color, scaled, clearWhileLoading);
	}

	public void showBitmapToFullScreen(Activity a, Uri localFile, String url) {
		Intent i = new Intent(a, ImageFullScreen.class);
		// The URI travels as a string extra; url_xl is put even when url is null.
		if (localFile != null) i.putExtra("URI", localFile.toString());
		i.putExtra("url_xl", url);
		a.startActivity(i);
	}

	/** ImageFullScreen shows local files only, so url's cache file is passed. */
	public void showBitmapToFullScreen(Activity a, String url, String urlBig, ImageLoader loader) {
		// getUriFromFile only builds the cache path and does not check that the file exists, so
		// url must already have been downloaded.
		showBitmapToFullScreen(a, loader.getUriFromFile(url, a), urlBig);
	}

	public Uri getImgUri() { return imgUri; }
	public void setImgUri(Uri uri) { imgUri = uri; }

	public static String getPath(Uri uri, Activity a) {
		// file URIs give their path directly; other URIs are looked up in the media DATA column,
		// and a failed query gives null.
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor c = a.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		if (c == null) return null;
		// On an empty cursor moveToFirst is false, so the result is null rather than a read of a
		// missing row.
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path;
	}

	/**
	 * Overwrites any cache file of the same name with a JPEG at quality 90. If writing fails, the
	 * error is printed and the URI is still returned, pointing at a missing or partial file.
	 */
	public Uri bitmapToFile(Bitmap bitmap, Context c, String name) {
		File file = new File(c.getCacheDir(), name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Uri.fromFile(file);
	}

	public String decodeFileToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// NO_WRAP keeps the result on one line, with no newline every 76 characters.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	// ================== JSON ==================
	public String getJsonString(JSONObject json, String key) {
		// isNull is true both for a missing key and for JSON null, so both give "". Numbers and
		// booleans come back through toString: 5 gives "5".
		if (json == null || json.isNull(key)) return "";
		return json.opt(key).toString();
	}

	/**
	 * Elements of a, then those of b, in order; a and b are left unchanged.
	 */
	public JSONArray concatArray(JSONArray a, JSONArray b) throws JSONException {
		JSONArray all = new JSONArray();
		for (int i = 0; i < a.length(); i++) all.put(a.get(i));
		for (int i = 0; i < b.length(); i++) all.put(b.get(i));
		return all;
	}

	/**
	 * Changes array in place and returns the same object. An element that is not an object is
	 * logged and skipped, and the loop goes on.
	 */
	public JSONArray putValueToJson(JSONArray array, String key, String value) {
		for (int i = 0; i < array.length(); i++) {
			try {
				array.getJSONObject(i).put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	// ================== COUNTRIES AND CATEGORIES ==================
	public JSONArray getCountryArray() { return countryArray; }
	public void setCountryArray(JSONArray a) { countryArray = a; }
	public JSONArray getCountryMapArray() { return countryMapArray; }
	public void setCountryMapArray(JSONArray a) { countryMapArray = a; }
	public JSONArray getAllCategories() { return allCategories; }
	public void setAllCategories(JSONArray a) { allCategories = a; }
	public ArrayList<String> getmCategories() { return mCategories; }
	public void setmCategories(ArrayList<String> c) { mCategories = c; }

	/** [0] is the whole world; [i + 1] is the name of country i. */
	public String[] extractCountryNames(JSONArray countries) {
		String[] names = extractCountryNamesOrNotAllCountries(countries, true);
		names[0] = "World";
		return names;
	}

	/** With allCountries false, [i] is the name of country i; with true, names start at [1]. */
	public String[] extractCountryNamesOrNotAllCountries(JSONArray countries, boolean allCountries) {
		// optJSONObject gives null for an element that is not an object, and getJsonString turns
		// that into "". [{"name":"Spain"}] with allCountries true gives [null, "Spain"], with slot
		// 0 left for the caller.
		int shift = allCountries ? 1 : 0;
		String[] names = new String[countries.length() + shift];
		for (int i = 0; i < countries.length(); i++) names[i + shift] = getJsonString(countries.optJSONObject(i), "name");
		return names;
	}

	/**
	 * Toggles id: removes it when present, otherwise appends it, so two calls with the same id
	 * leave membership as it was.
	 */
	public void delAdd(String id) {
		if (!mCategories.remove(id)) mCategories.add(id);
	}

	public boolean containsInArraydelAddResult(String id) {
		return mCategories.contains(id);
	}

	/** Body of POST /categories/: {"categories":[{"id":…},…]}; an empty list means all. */
	public JSONObject writeJSON() {
		JSONObject body = new JSONObject();
		try {
			JSONArray categories = new JSONArray();
			for (String id : mCategories) categories.put(new JSONObject().put("id", id));
			body.put("categories", categories);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}

	// ================== ONE-SHOT FLAGS ==================
	public boolean getAfterLogIn() { return afterLogIn; }
	public boolean getIsNewUser() { return isNewUser; }
	/**
	 * Both values are set in one call, so clearing afterLogIn also sets isNewUser to whatever is
	 * passed.
	 */
	public void setAfterLogIn(boolean after, boolean newUser) { afterLogIn = after; isNewUser = newUser; }
	public boolean getLogInFromSocial() { return logInFromSocial; }
	public void setLogInFromSocial(boolean social) { logInFromSocial = social; }
	public boolean getAfterInvite() { return afterInvite; }
	public void setAfterInvite(boolean after) { afterInvite = after; }
	public boolean getAfterNewQuery() { return afterNewQuery; }
	public void setAfterNewQuery(boolean after) { afterNewQuery = after; }
	public Query getAfterNewQueryDetails() { return afterNewQueryDetails; }
	public void setAfterNewQueryDetails(Query q) { afterNewQueryDetails = q; }
	public boolean getAfterNotif() { return afterNotif; }
	public Query getAfterNotifQuery() { return afterNotifQuery; }
	public String getAfterNotifUser() { return afterNotifUser; }
	/**
	 * One call sets the flag, the query and the user together, so a reader sees all three from the
	 * same event.
	 */
	public void setAfterNotifDetails(boolean after, Query q, String user) { afterNotif = after; afterNotifQuery = q; afterNotifUser = user; }
	public boolean getFromEditProfile() { return fromEditProfile; }
	public void setFromEditProfile(boolean from) { fromEditProfile = from; }
	public boolean getLogOut() { return logOut; }
	public void setlogout(boolean out) { logOut = out; }
	public boolean getAfterInbox() { return afterInbox; }
	public Query getAfterInboxQuery() { return afterInboxQuery; }
	public String getAfterInboxUser() { return afterInboxUser; }
	public void setAfterInbox(boolean after, Query q, String user) { afterInbox = after; afterInboxQuery = q; afterInboxUser = user; }
	public Fragment getSavedFragment() { return savedFragment; }
	public void saveFragment(Fragment f) { savedFragment = f; }

	// ================== MISC ==================
	public MyDbHelper getMyDbHelper() {
		// Created on the first call and reused after that.
		if (dbHelper == null) dbHelper = new MyDbHelper(this);
		return dbHelper;
	}

	/** Last known position, or -1 for both when none is known or allowed. */
	public void updateMyLocation() {
		// Reset first so a failed lookup leaves no old position. No new fix is requested: the
		// first enabled provider, in getProviders order, with a cached last position wins, whether
		// or not it is the newest. A missing permission ends in the SecurityException branch with
		// -1 kept.
		latitude = longitude = -1;
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null) {
					latitude = l.getLatitude();
					longitude = l.getLongitude();
					return;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }

	public String getUniqueId() {
		// Per-device value from secure settings, read again on every call.
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getGcmId() { return gcmId; }
	public static void setGcmId(String id) { gcmId = id == null ? "" : id; }

	/** The full tracking URL of path; path may carry user text, so it is encoded. */
	public String setPiwikUrl(String path) {
		// Uri.encode escapes reserved characters, so the path "a b/c" becomes "a%20b%2Fc" and
		// stays inside the url parameter.
		return PIWIK_URL + Uri.encode(path);
	}

	public void setshare(ShareDialog s) { share = s; }
}
