/*
 * Renders a list of notification rows from a JSONArray, one row per JSON object. getView reuses
 * each row view through its NotifViewHolder and reads the row's fields into adapter-wide fields.
 * It then branches on "action_type" to fill the name, choice and query texts, and on "read" to set
 * the background. Click listeners are built on each bind. They read listArray again at click time,
 * not the fields. The avatar goes to the user's profile, and the row goes to either a profile or
 * the vote screen for the row's query. updateData swaps in the array and asks the list to redraw.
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

import com.sollelio.querydayapp.dom.QueryIdList;
import com.sollelio.querydayapp.helpers.ImageLoader;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "DefaultLocale" })
public class LazyNotifAdapter extends BaseAdapter {

	private MyApplication MyApp;
	private Activity activity;
	private LayoutInflater inflater = null;
	private JSONArray listArray;
	// Holder of the row currently being bound; getView replaces it on every call, so it is only
	// valid within that call.
	private NotifViewHolder vh;
	// Values of the row being bound, overwritten from its JSON on each getView call; they describe
	// only that row, which is why the click listeners read listArray again.
	private String action = "";
	private String query_title = "";
	private String readed = "";
	private String u_id = "";
	private String u_name = "";
	private String r_name = "";
	private String choice = "";
	private String choice_title = "";
	private String msg = "";
	private String value = "";
	private Resources res;
	// Resolved once in the constructor and used to colour the choice text: green for choice "A",
	// blue for "B", black for comment and vote-count rows.
	private int green, blue, black;
	public ImageLoader imageLoader;

	public LazyNotifAdapter(Activity a) {
		// With a null activity every field stays unset, including inflater and res, so the adapter
		// needs a real activity before getView runs.
		if (a != null) {
			MyApp = (MyApplication) a.getApplicationContext();
			activity = a;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = MyApplication.getImageLoader();
			res = activity.getResources();
			green = res.getColor(R.color.answer_green);
			blue = res.getColor(R.color.answer_blue);
			black = res.getColor(R.color.black);
		}

	}

	@Override
	public int getCount() {

		// Before updateData has been called, or after it is given null, the list shows no rows.
		int a = 0;
		if (listArray != null) {
			a = listArray.length();
		}
		return a;

	}

	@Override
	public Object getItem(int position) {
		// Returns the row index itself, not the JSON object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// For update the data.
	public void updateData(JSONArray mlistArray) {
		// Keeps the given array itself; notifyDataSetChanged makes the list ask getCount and
		// getView again.
		listArray = mlistArray;
		this.notifyDataSetChanged();
	}

	// For inflate each row.
	@Override
	public View getView(final int position, View vi, ViewGroup parent) {

		JSONObject json = null;

		// A new row view is inflated and its holder stored as the tag; a recycled view hands back
		// its holder, so the findViewById lookups run once per row view.
		if (vi == null) {
			vi = inflater.inflate(R.layout.row_notifications, null, false);
			vh = new NotifViewHolder();
			vh.mname = (TextView) vi
					.findViewById(R.id.row_notif_title_name);
			vh.mchoice = (TextView) vi
					.findViewById(R.id.row_notif_title_vote);
			vh.mtime = (TextView) vi.findViewById(R.id.row_notif_time);
			vh.query = (TextView) vi.findViewById(R.id.row_notif_query);
			vh.pprofile = (ImageView) vi.findViewById(R.id.row_notif_icon);

			vh.thumb = (ImageView) vi.findViewById(R.id.row_notif_thumb);
			vh.llout = (LinearLayout) vi.findViewById(
					R.id.row_notif_container_main);

			vi.setTag(vh);
		} else
			vh = (NotifViewHolder) vi.getTag();

		// If the lookup throws, the fields keep the values of the row bound before.
		try {
			json = listArray.getJSONObject(position);
			action = MyApp.getJsonString(json, "action_type");
			query_title = MyApp.getJsonString(json, "query_title");
			readed = MyApp.getJsonString(json, "read");
			u_id = MyApp.getJsonString(json, "user_id");
			u_name = MyApp.getJsonString(json, "user_fullname");
			r_name = MyApp.getJsonString(json, "receiver_fullname");
			choice = MyApp.getJsonString(json, "choice");
			choice_title = MyApp.getJsonString(json, "choice_title");
			value = MyApp.getJsonString(json, "value");
			msg = MyApp.getJsonString(json, "message");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reset because the FOLLOWING branch makes the query text bold, and a recycled view would
		// keep that style.
		vh.query.setTypeface(Typeface.DEFAULT);

		// Cleared too, as a recycled row may still show the thumb of a vote row.
		vh.thumb.setImageDrawable(null);
		// Choice "A" gives the green thumb, "B" the blue one; any other choice leaves it empty.
		if (choice.equals("A"))
			vh.thumb.setImageResource(R.drawable.notif_list_small_green_thumb);

		if (choice.equals("B"))
			vh.thumb.setImageResource(R.drawable.result_thumb_blue);

		// Each branch sets the name, choice and query texts; an action_type outside these leaves
		// whatever text the recycled view last held.
		if (action.equals("FOLLOWING")) {

			vh.query.setText("");
			vh.mchoice.setText("");

			// Value "1" picks the follow strings; any other value, including empty, picks the
			// don't-follow strings. When the acting user is the current user, the "you" strings
			// are used without a name.
			if (value.equals("1")) {
				if (MyApp.my_id.equals(u_id)) {
					vh.mname.setText(res.getString(R.string.home_you_follow));
					vh.mchoice.setText("");
					vh.query.setText(r_name);
				} else {
					// The range 0 to u_name.length() covers the name the text begins with; for
					// "Ana" it is 0 to 3.
					MyApp.setBoldSpan(
							vh.mname,
							u_name + " "
									+ res.getString(R.string.home_he_follows)
									+ " ", 0, u_name.length());
					vh.mchoice.setText("");
					vh.query.setText(r_name);
				}
			} else {
				if (MyApp.my_id.equals(u_id)) {
					vh.mname.setText(res
							.getString(R.string.home_you_dont_follow)
							+ " ");
					vh.mchoice.setText("");
					vh.query.setText(r_name);
				} else {
					MyApp.setBoldSpan(vh.mname,
							u_name
									+ " "
									+ res.getString(R.string.home_he_dosnt_follow)
									+ " ", 0, u_name.length());
					vh.mchoice.setText("");
					vh.query.setText(r_name);
				}
			}
			vh.query.setTypeface(null, Typeface.BOLD);

		} else if (action.equals("QUERY")) {

			vh.mchoice.setText("");

			// The current user's own query gets the "you asked" string; anyone else's gets their
			// name in front.
			if (MyApp.my_id.equals(u_id)) {
				vh.mname.setText(res.getString(R.string.home_you_asked));
				vh.query.setText(query_title);

			} else {
				vh.query.setText(query_title);
				MyApp.setBoldSpan(vh.mname,
						u_name + " " + res.getString(R.string.home_he_asked),
						0, u_name.length());
			}

		} else if (action.equals("COMMENT_LIKE")) {

			vh.mchoice.setText("");

			if (MyApp.my_id.equals(u_id)) {
				vh.mname.setText(res.getString(R.string.home_you_asked));
				vh.query.setText(query_title);

			} else {
				// Another user's like shows the liked comment in quotes rather than the query
				// title.
				vh.query.setText("\"" + msg + "\"");
				// In Spanish the text starts with "A" before the name, so the bold span is shifted
				// by one and covers indices 1 to u_name.length() + 1.
				if (Locale.getDefault().getLanguage().toLowerCase().equals("es")){
					MyApp.setBoldSpan(vh.mname,
						"A" + u_name + " " + res.getString(R.string.home_he_likes_comment),
						1, u_name.length() + 1);
				} else {
					MyApp.setBoldSpan(vh.mname,
						u_name + " " + res.getString(R.string.home_he_likes_comment),
						0, u_name.length());
				}
			}

		} else if (action.equals("SENDQUERY")) {

			vh.mchoice.setText("");

			// No own-user check here; the text always starts with the sender's name.
			MyApp.setBoldSpan(
					vh.mname,
					u_name + " "
							+ res.getString(R.string.home_he_send_query),
					0, u_name.length());
			vh.query.setText(query_title);

		} else if (action.equals("VOTE")) {

			// Only "A" and "B" change the colour here; colorChoice below applies the same rule
			// again.
			if (choice.equals("A"))
				vh.mchoice.setTextColor(green);
			else if (choice.equals("B"))
				vh.mchoice.setTextColor(blue);

			if (MyApp.my_id.equals(u_id)) {
				vh.mname.setText(res.getString(R.string.home_you_voted));
				vh.mchoice.setText(choice_title);
				vh.query.setText(query_title);
			} else {
				vh.mchoice.setText(choice_title);
				vh.query.setText(query_title);
				MyApp.setBoldSpan(vh.mname,
						u_name + " " + res.getString(R.string.home_he_voted),
						0, u_name.length());
			}

		} else if (action.equals("FAVORITE")) {

			vh.mchoice.setText("");

			// Only "1" (marked) and "0" (unmarked) set the name text; any other value leaves it
			// unchanged. Both own and other rows begin with u_name.
			if (MyApp.my_id.equals(u_id)) {
				if (value.toString().equals("1"))
					MyApp.setBoldSpan(vh.mname,
							u_name
									+ " "
									+ res.getString(R.string.home_you_marked_as_favorite),
							0, u_name.length());
				else if (value.toString().equals("0"))
					MyApp.setBoldSpan(vh.mname,
							u_name
									+ " "
									+ res.getString(R.string.home_you_unmarked_as_favorite),
							0, u_name.length());
			} else {
				if (value.toString().equals("1"))
					MyApp.setBoldSpan(vh.mname,
							u_name
									+ " "
									+ res.getString(R.string.home_he_marked_as_favorite),
							0, u_name.length());
				else if (value.toString().equals("0"))
					MyApp.setBoldSpan(vh.mname,
							u_name
									+ " "
									+ res.getString(R.string.home_he_unmarked_as_favorite),
							0, u_name.length());
			}

			vh.query.setText(query_title);

		} else if (action.equals("COMMENT")) {

			// Black is set first, but colorChoice below overrides it for choice "A" or "B"; a
			// comment row with choice "A" ends up green.
			vh.mchoice.setTextColor(black);
			vh.mchoice.setText(query_title);

			if (MyApp.my_id.equals(u_id))
				vh.mname.setText(res.getString(R.string.home_you_commented));
			else
				MyApp.setBoldSpan(
						vh.mname,
						u_name + " "
								+ res.getString(R.string.home_he_commented),
						0, u_name.length());

			vh.query.setText("\"" + msg + "\"");

		} else if (action.equals("FRIEND_JOINED")) {

			vh.mchoice.setText("");
			// Plain text without a bold span.
			vh.mname.setText(u_name + " "
					+ res.getString(R.string.home_he_has_joined));
			vh.query.setText("");

		} else if (action.equals("VOTES_REACHED")) {

			// The range covers the home_your_query string at the start. msg holds the count shown
			// before the votes label.
			MyApp.setBoldSpan(vh.mname,
					res.getString(R.string.home_your_query) + " "
							+ res.getString(R.string.home_your_query_reached),
					0, res.getString(R.string.home_your_query).length());
			vh.mchoice.setTextColor(black);
			vh.mchoice.setText(msg + " " + res.getString(R.string.home_votes));
			// The avatar is cleared here, yet load_image below still runs for this row as for
			// every other.
			vh.pprofile.setImageBitmap(null);
			vh.query.setText(query_title);

		}

		// "0" marks an unread row with the blue_notif background; any other value, including
		// empty, gives white.
		if (readed.equals("0"))
			vh.llout.setBackgroundColor(res.getColor(R.color.blue_notif));
		else
			vh.llout.setBackgroundColor(res.getColor(R.color.white));

		// Vote-count rows keep their black text; for all other rows, "A" and "B" override the
		// colour set above.
		if (!action.equals("VOTES_REACHED"))
			colorChoice(choice, vh.mchoice);

		vh.mtime.setText(MyApp.getJsonString(json, "timeago"));

		// The listener captures the final position and reads listArray when clicked, so it uses
		// the array current at that moment. JSON errors are ignored and nothing opens.
		vh.pprofile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					MyApp.goProfile(activity, false, listArray
							.getJSONObject(position).getString("user_id"), 1);
				} catch (JSONException e) {
				}
			}
		});
		// Tags the avatar view with the bound user id before the image load. The URL joins
		// API_URL_SERVER with the row's "user_avatar" path.
		vh.pprofile.setTag(u_id);
		MyApp.load_image(
				activity,
				imageLoader,
				vh.pprofile,
				u_id,
				MyApplication.API_URL_SERVER + MyApp.getJsonString(json, "user_avatar"),
				0, true);

		vh.llout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String sa;
				String query_id;
				String r_id;

				try {
					JSONObject maction = listArray.getJSONObject(position);

					sa = MyApp.getJsonString(maction, "action_type");
					query_id = MyApp.getJsonString(maction, "query_id");
					r_id = MyApp.getJsonString(maction, "receiver_id");

					// Follow and joined rows open the receiver's profile, not the actor's.
					if (sa.equals("FOLLOWING") || sa.equals("FRIEND_JOINED"))
						if (r_id != null)
							MyApp.goProfile(activity, false, r_id, 1);

					if (sa.equals("VOTE") || sa.equals("FAVORITE")
							|| sa.equals("QUERY") || sa.equals("COMMENT")
							|| sa.equals("SENDQUERY") || sa.equals("COMMENT_LIKE")
							|| sa.equals("VOTES_REACHED")) {

						// A one-item list positioned at 0 makes the vote screen open this row's
						// query. query_id must be an integer string for Integer.valueOf.
						QueryIdList list = new QueryIdList();
						list.addToList(Integer.valueOf(query_id));
						list.actualPosition = 0;

						MyApp.goVote(activity, false, false, null, list,
								false, false);

					}
				} catch (JSONException e) {
				}

			}
		});

		return vi;

	}

	// Other choice values leave the text colour as it was.
	private void colorChoice(String ch, TextView v) {
		if (ch.equals("A"))
			v.setTextColor(green);
		else if (ch.equals("B"))
			v.setTextColor(blue);
	}

}
