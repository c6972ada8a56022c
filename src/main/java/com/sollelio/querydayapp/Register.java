/*
 * Runs one screen that offers Facebook sign-in, a manual login form and a two-step manual
 * registration form, switching between them by showing and hiding containers while `page` and
 * `register_form` record which pane is visible. Each server request is an APIConnection created
 * with this activity as its callback. Replies come back to onDataArrival, which tells them apart
 * by comparing the connection against the field holding each request. Both login and sign-up end
 * in a token request. When it succeeds, the user id and token are stored through MyApplication,
 * the device is registered for notifications and MainActivity is opened. onCreate skips straight
 * to the main window when MyApplication already reports a login; otherwise it prepares the
 * Facebook button, GCM registration and a Piwik page-view hit.
 */
package com.sollelio.querydayapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gcm.GCMRegistrar;
import com.sollelio.querydayapp.helpers.ImageLoader;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for every button on the screen and the callback for its API
 * requests, so all user actions funnel through onClick and all server replies through
 * onDataArrival.
 */
public class Register extends BaseActivity {

	private ImageView close, r_country_img, fb;
	private TextView login_form, get_pw, r_country, r_date, condition_s, r_select_sex;
	private LinearLayout container_login, container_register, container_step1, container_step2;
	private EditText r_city, r_pw, r_name, r_email, l_user, l_pw;
	private MyApplication MyApp;
	/**
	 * Each request kind has its own field because onDataArrival identifies a reply only by
	 * reference equality with these fields. A reply from a connection that has since been replaced
	 * by a newer one of the same kind matches no branch and is dropped.
	 */
	private APIConnection APICFromLogin, APICGetClient, APICExistingToken, APICGetPassWord, APICSocial, APICGetToken,
			APICRegister, APICRegisterSocial, apiCCountry, APICCheckEmail;
	private APIConnectionPiwik Piwik;
	/*========== DATE PICKER ==========*/
	static final int DATE_DIALOG_ID = 0;

	/**
	 * The last date picked in the dialog; mMonth is zero-based, as DatePicker reports it.
	 */
	private int mYear, mMonth, mDay;
	/*=================================*/
	private String country_id = "", birthday = "", w_m = "";
	/**
	 * Country names shown in the country dialog, index-aligned with j so that a tapped position
	 * can be used directly on j; it stays null until countries are loaded.
	 */
	private String items[] = null;

	/**
	 * 0 is the landing pane, 1 is registration step 1, 2 is registration step 2 and 10 is the
	 * login form; checkPage reads this together with register_form to decide how far back to go.
	 */
	private int page = 0;
	/**
	 * True only while the registration pane is shown; it selects which half of checkPage applies.
	 */
	boolean register_form = false;
	/**
	 * Country array whose elements supply name, icon_small and id when a country is picked.
	 */
	private JSONArray j = null;
	private String countryChoosenName = "", countryChoosenImg = "";
	/**
	 * Type code passed to social(); only this value selects the Facebook extraction endpoint.
	 */
	int FB = 1;

	/* ======== IMAGE LOADER ======== */
	public ImageLoader imageLoader;
	/* ============================== */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// The application object holds login state, preferences and shared helpers; this activity
		// reads and writes them throughout.
		MyApp = (MyApplication) getApplicationContext();

		/* ======== IMAGE LOADER ======== */
		imageLoader = MyApplication.getImageLoader();
		/* ============================== */

		// ================== OBJECTS ==================
		// Login Area
		container_login = (LinearLayout) findViewById(R.id.register_login_container);
		container_register = (LinearLayout) findViewById(R.id.register_register_container);
		container_step1 = (LinearLayout) findViewById(R.id.register_step_1_container);
		container_step2 = (LinearLayout) findViewById(R.id.register_step_2_container);
		get_pw = (TextView) findViewById(R.id.register_get_pw);

		r_name = (EditText) findViewById(R.id.register_new_name);
		r_email = (EditText) findViewById(R.id.register_new_email);
		r_date = (TextView) findViewById(R.id.register_new_date);
		r_city = (EditText) findViewById(R.id.register_new_city);
		r_pw = (EditText) findViewById(R.id.register_new_password);
		login_form = (TextView) findViewById(R.id.register_start_session);
		r_select_sex = (TextView) findViewById(R.id.register_select_sex);
		r_country = (TextView) findViewById(R.id.register_new_country_name);
		r_country_img = (ImageView) findViewById(R.id.register_new_country_img);

		l_user = (EditText) findViewById(R.id.register_user);
		l_pw = (EditText) findViewById(R.id.register_password);
		fb = (ImageView) findViewById(R.id.register_facebook_btn);
		close = (ImageView) findViewById(R.id.register_close);
		condition_s = (TextView) findViewById(R.id.register_conditions_social);

		// ROWS
		findViewById(R.id.register_new_account).setOnClickListener(this);
		findViewById(R.id.register_login).setOnClickListener(this);
		findViewById(R.id.register_step1).setOnClickListener(this);
		findViewById(R.id.register_create_acount).setOnClickListener(this);
		findViewById(R.id.register_conditions_social1).setOnClickListener(this);
		// OBJECTS
		login_form.setOnClickListener(this);
		get_pw.setOnClickListener(this);
		r_select_sex.setOnClickListener(this);
		r_date.setOnClickListener(this);
		r_country.setOnClickListener(this);
		fb.setOnClickListener(this);
		close.setOnClickListener(this);
		condition_s.setOnClickListener(this);
		// ================== OBJECTS ==================

		/* ======== IMAGE LOADER ======== */
		imageLoader = MyApplication.getImageLoader();
		Drawable dra = new BitmapDrawable(imageLoader.decodeBitmapFromResource(getResources(),
				R.drawable.register_bg_notext, 500, 500));
		((LinearLayout) findViewById(R.id.window_container)).setBackgroundDrawable(dra);
		/* ============================== */

		if (MyApp.getLogedStatus())
			MyApp.showMainWindow(this);
		else {
			// ===== Facebook =======
			if (Session.getActiveSession() != null) {
				// Any session left over from an earlier run is closed so that a later Facebook
				// login starts from a closed session.
				Session.getActiveSession().close();
			}

			authButton = (LoginButton) findViewById(R.id.authButton);
			// These permissions are requested when the LoginButton performs a login; the email is
			// part of the user JSON later sent to the server.
			authButton.setReadPermissions(Arrays.asList("basic_info", "email"));

			// set view options
			authButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
				@Override
				public void onUserInfoFetched(GraphUser user) {
					// The fetched user is kept in a field; updateView forwards it to the server
					// only if the session is open.
					Register.this.user = user;
					updateView();
				}
			});

			// ================ FACEBOOK ENDS ===================
			MyApp.setLogInFromSocial(false);

			// ================ GCM REG ===================
			try {
				// runGcm can throw from its configuration checks or from GCMRegistrar. Any
				// exception is swallowed so the screen still works, just without notification
				// registration.
				runGcm();
			} catch (RuntimeException e) {

			} catch (Exception e) {

			}

			// Records a page view for the login window; the same pattern follows each later screen
			// change and successful login.
			Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,
					MyApp.setPiwikUrl("/window/login/"), this);
			Piwik.execute();
		}
	}

	private GraphUser user;
	private LoginButton authButton;

	/**
	 * Sends the raw Graph user JSON to social() once the session is open and the user has been
	 * fetched; if either is missing, nothing is sent.
	 */
	private void updateView() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Log.d("FACEBOOK", "Session opened");
			if (user != null) {
				JSONObject jsonObj = user.getInnerJSONObject();
				social(jsonObj, FB);
			}
		}
	}

	/* ======== GCM ======== */
	@Override
	public void onDestroy() {
		// Cancel AsyncTask
		if (mRegisterTask != null) {
			// The task field is static, so this cancels whatever registration task is pending,
			// even one started by another instance.
			mRegisterTask.cancel(true);
		}
		// Unregister Broadcast Receiver
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver was never
			// registered, which is the case when runGcm failed early or when onCreate took the
			// already-logged-in path; the catch keeps onDestroy going.
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(Register.this);
		} catch (RuntimeException e) {

		} catch (Exception e) {
		}
		// Dropping these references keeps the destroyed activity from holding the shared loader
		// and the application object.
		imageLoader = null;
		MyApp = null;
		super.onDestroy();
	}

	/**
	 * Static so it outlives a single activity instance; onPostExecute sets it back to null when
	 * the task finishes.
	 */
	static AsyncTask<Void, Void, Void> mRegisterTask;
	/* ======== FIN GCM ======== */

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the tapped view; ids not listed here are ignored.
		switch (v.getId()) {
		case R.id.register_close: {
			// Close behaves like the back key: checkPage moves back one pane and returns true only
			// from the landing pane, where the activity finishes.
			if (checkPage()) {
				finish();
			}
			break;
		}
		case R.id.register_facebook_btn: {
			// An open session is closed first so that the click forwarded to the LoginButton
			// begins a new login instead of acting on the existing session.
			Session session = Session.getActiveSession();
			if (session != null && !session.isClosed())
				session.close();
			// The visible Facebook image only forwards its click; the login itself and the
			// user-info callback belong to authButton.
			authButton.performClick();
			break;
		}
		case R.id.register_new_account: {
			// Page 1 marks registration step 1, so the back action from here returns to the
			// landing pane.
			page = 1;
			findViewById(R.id.register_txt).setVisibility(View.GONE);
			findViewById(R.id.register_conditions_no_publish).setVisibility(View.GONE);
			fb.setVisibility(View.GONE);
			register_form = true;
			close.setImageResource(R.drawable.flecha_izq);
			close.setVisibility(View.VISIBLE);
			// Showing the form also loads the country list needed later by the country dialog.
			showRegisterFoarm();
			Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,
					MyApp.setPiwikUrl("/window/register/"), this);
			Piwik.execute();
			break;
		}
		case R.id.register_conditions_social1:
		case R.id.register_conditions_social: {
			// The privacy link is opened through a chooser, so the user picks which app views it.
			Uri webpage = Uri.parse(getString(R.string.queryday_privacy_url));
			Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
			startActivity(Intent.createChooser(webIntent, getString(R.string.choose_option)));
			break;
		}
		// Go to login Form
		case R.id.register_start_session: {
			// Page 10 marks the login form; register_form is cleared so checkPage uses its login
			// branch.
			page = 10;
			close.setVisibility(View.VISIBLE);
			register_form = false;
			close.setImageResource(R.drawable.flecha_izq);
			showLoginFoarm();
			break;
		}
		// //////// STEP 1 ///////////
		case R.id.register_step1: {
			checkAndNextStep();
			break;
		}
		// Select sex
		case R.id.register_select_sex: {
			selectSex();
			break;
		}
		// Birthday
		case R.id.register_new_date: {
			// With managed dialogs, the Activity calls onCreateDialog only the first time this id
			// is shown and then reuses the dialog, so the 1980 default applies once per activity
			// instance.
			showDialog(DATE_DIALOG_ID);
			break;
		}
		// Country Selection
		case R.id.register_new_country_name: {
			// If the country list has not arrived yet, items is still null and the dialog has no
			// entries.
			countryDialog();
			break;
		}
		case R.id.register_create_acount: {
			// Step 2 fields are validated before anything is sent.
			checkAndRegister();
			break;
		}
		case R.id.register_login: {
			// Login credentials are checked locally only for being non-empty.
			checkAndLogin();
			break;
		}
		case R.id.register_get_pw: {
			askForEmail();
			break;
		}
		}
	}

	/**
	 * Position 0 of the list maps to "W" and any other position to "M". w_m stays empty until a
	 * choice is made, which checkAndRegister rejects.
	 */
	private void selectSex() {
		final String gender[] = { getResources().getString(R.string.woman), getResources().getString(R.string.male) };
		AlertDialog.Builder qalert = new AlertDialog.Builder(this);
		qalert.setTitle(getResources().getString(R.string.sex)).setItems(gender, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String selected = gender[which];
				r_select_sex.setText(selected);
				if (which == 0) {
					w_m = "W";
				} else {
					w_m = "M";
				}
			}
		});
		qalert.show();

	}

	/**
	 * Returns false when it moved back one pane, and true when already on the landing pane so the
	 * caller can finish. For example, page 2 goes back to step 1, page 1 goes to the landing pane,
	 * page 10 goes from login to the landing pane, and any other state only restores the landing
	 * texts and returns true.
	 */
	private boolean checkPage() {
		boolean res = true;
		// ======== REGISTER ========
		// Step 2
		if (register_form) {
			if (page == 2) {
				// goToStep2 hid the login link, so it is shown again on the way back to step 1.
				findViewById(R.id.register_start_session).setVisibility(View.VISIBLE);
				container_step1.setVisibility(View.VISIBLE);
				container_step2.setVisibility(View.GONE);
				page = 1;
				res = false;
			}
			// Step 1
			else if (page == 1) {
				((TextView) findViewById(R.id.register_title)).setText(getResources().getString(
						R.string.register_sign_up_free));
				container_register.setVisibility(View.GONE);
				findViewById(R.id.register_txt).setVisibility(View.VISIBLE);
				findViewById(R.id.register_conditions_no_publish).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.register_txt)).setText(getString(R.string.register_please_connect_with));
				findViewById(R.id.register_conditions_social).setVisibility(View.VISIBLE);
				findViewById(R.id.register_separator).setVisibility(View.VISIBLE);
				findViewById(R.id.register_new_account).setVisibility(View.VISIBLE);
				// The landing pane has no back arrow, so the close icon is reset and hidden.
				close.setImageResource(R.drawable.notif_close_off);
				close.setVisibility(View.GONE);
				login_form.setVisibility(View.VISIBLE);
				fb.setVisibility(View.VISIBLE);
				page = 0;
				register_form = false;
				res = false;
			}
		} else {
			// ======== LOGIN ========
			// From Login
			if (page == 10) {
				((TextView) findViewById(R.id.register_title)).setText(getResources().getString(
						R.string.register_sign_up_free));
				findViewById(R.id.register_txt).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.register_txt)).setText(getString(R.string.register_please_connect_with));
				findViewById(R.id.register_conditions_no_publish).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.register_conditions_no_publish))
						.setText(getString(R.string.register_no_publish_wall));
				findViewById(R.id.register_conditions_social).setVisibility(View.VISIBLE);
				findViewById(R.id.register_separator).setVisibility(View.VISIBLE);
				findViewById(R.id.register_new_account).setVisibility(View.VISIBLE);
				close.setImageResource(R.drawable.notif_close_off);
				close.setVisibility(View.GONE);
				container_login.setVisibility(View.GONE);
				login_form.setVisibility(View.VISIBLE);
				page = 0;
				res = false;
			}
			// Main page
			else {
				// On the landing pane nothing is hidden; the texts are reset, and res stays true
				// so the activity finishes.
				findViewById(R.id.register_txt).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.register_txt)).setText(getString(R.string.register_start_session_with_fb));
				findViewById(R.id.register_conditions_no_publish).setVisibility(View.VISIBLE);
				fb.setVisibility(View.VISIBLE);
				login_form.setVisibility(View.VISIBLE);
			}
		}
		return res;
	}

	/**
	 * Switches to the registration pane at step 1 and starts filling the country list, either from
	 * the cache in MyApplication or from the server.
	 */
	private void showRegisterFoarm() {
		((TextView) findViewById(R.id.register_title)).setText(getResources().getString(R.string.new_account));
		iniciateValues();
		findViewById(R.id.register_conditions_social).setVisibility(View.GONE);
		findViewById(R.id.register_separator).setVisibility(View.GONE);
		login_form.setVisibility(View.GONE);
		findViewById(R.id.register_new_account).setVisibility(View.GONE);
		container_login.setVisibility(View.GONE);
		container_register.setVisibility(View.VISIBLE);
		container_step1.setVisibility(View.VISIBLE);
		container_step2.setVisibility(View.GONE);
	}

	/**
	 * The login pane shares the title and text rows with the landing pane, so those are rewritten
	 * rather than hidden.
	 */
	private void showLoginFoarm() {
		((TextView) findViewById(R.id.register_title)).setText(getResources().getString(R.string.sign_in));
		login_form.setVisibility(View.GONE);
		findViewById(R.id.register_txt).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.register_txt)).setText(getString(R.string.register_start_session_with_fb));
		findViewById(R.id.register_conditions_no_publish).setVisibility(View.GONE);
		findViewById(R.id.register_conditions_social).setVisibility(View.GONE);
		findViewById(R.id.register_separator).setVisibility(View.GONE);
		findViewById(R.id.register_new_account).setVisibility(View.GONE);
		container_login.setVisibility(View.VISIBLE);
		container_register.setVisibility(View.GONE);

	}

	/**
	 * Called only after the server reports the email as available, so step 2 is never reached with
	 * an address already in use.
	 */
	private void goToStep2() {
		findViewById(R.id.register_start_session).setVisibility(View.GONE);
		container_step1.setVisibility(View.GONE);
		container_step2.setVisibility(View.VISIBLE);
	}

	/**
	 * Checks run in order, and the first failure shows its toast and stops. The name needs at
	 * least 4 characters and a space: "Jo B" passes, while "Johanna" fails for lacking a space.
	 * The password needs at least 6 characters. When all pass, the email is sent to the
	 * availability endpoint, and the reply in onDataArrival decides whether step 2 opens.
	 */
	private void checkAndNextStep() {
		// Check name
		if (!(r_name.getText().toString().length() >= 4 && r_name.getText().toString().contains(" "))) {
			showToast(getResources().getString(R.string.register_toast_name));
		} else if (!MyApp.checkEmail(r_email.getText().toString())) {
			showToast(getResources().getString(R.string.register_toast_email));
		} else if (!(r_pw.getText().toString().length() >= 6)) {
			showToast(getResources().getString(R.string.register_toast_password));
		} else {
			try {
				JSONObject jo = new JSONObject();
				jo.put("email", r_email.getText().toString());
				APICCheckEmail = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, jo,
						MyApplication.API_URL + "/is_email_available/", this, "");
				APICCheckEmail.execute();
			} catch (JSONException e) {
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Hands the login result to the Facebook session so it can finish opening; without this
		// the user-info callback would not fire.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Marks the login as social before posting the user JSON to the extraction endpoint. For a
	 * type other than FB the path stays empty, so the post goes to API_URL itself. The reply is
	 * handled in the APICSocial branch of onDataArrival.
	 */
	private void social(JSONObject o, int type) {
		String extract = "";
		MyApp.setLogInFromSocial(true);
		if (type == FB) {
			extract = "/user/extract_fb_data/";
		}
		APICSocial = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, o, MyApplication.API_URL
				+ extract, this, "");
		APICSocial.execute();
	}

	// Date Dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Builds the birthday as day / month+1 / year. For example, picking 5 March 1990 gives
		// monthOfYear 2 and the string "5 / 3 / 1990", which is the exact value sent as birthday.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			StringBuilder mdate = new StringBuilder().append(mDay).append(" / ").append(mMonth + 1).append(" / ")
					.append(mYear).append("");
			r_date.setText(mdate);
			birthday = mdate.toString();
		}
	};

	/**
	 * The picker opens on year 1980, month 1 and day 1. Because months are zero-based, that is 1
	 * February 1980.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			mYear = 1980;
			mMonth = 1;
			mDay = 1;
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		}
		return dialog;
	}

	// Register
	private void checkAndRegister() {
		// Checks gender, birthday, country and city in that order; name, email and password were
		// already validated in step 1.
		if (w_m.equals("")) {
			showToast(getResources().getString(R.string.register_toast_gender));
		} else if (birthday.equals("")) {
			showToast(getResources().getString(R.string.register_toast_birthday));
		} else if (country_id.equals("")) {
			showToast(getResources().getString(R.string.register_toast_country));
		} else if (r_city.getText().toString().equals("")) {
			showToast(getResources().getString(R.string.register_toast_city));
		} else {
			JSONObject jason = new JSONObject();
			try {
				jason.put("fullname", r_name.getText().toString());
				jason.put("email", r_email.getText().toString());
				jason.put("country", country_id);
				jason.put("sex", w_m);
				jason.put("birthday", birthday);
				jason.put("password", r_pw.getText().toString());
				// A one-character city passes the empty check above but is left out of the
				// request.
				if (r_city.length() > 1) {
					jason.put("city", r_city.getText().toString());
				}

				jason.put("phone", "");
				// The reply goes to the APICRegister branch, where 200 or 201 continues to the
				// token request and 406 means the email is taken.
				APICRegister = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, jason,
						MyApplication.API_URL + "/user/register/", this, "");
				APICRegister.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// Enviar parametros y solicitud de login a la API
	private void checkAndLogin() {
		// On success the credentials are posted to the getclient endpoint, and the APICFromLogin
		// branch continues with the token step.
		if (l_user.getText().length() < 1) {
			showToast(getResources().getString(R.string.register_toast_user));
		} else if (l_pw.getText().length() < 1) {
			showToast(getResources().getString(R.string.register_toast_password));
		} else {
			try {
				JSONObject ja = new JSONObject();
				ja.put("email", l_user.getText().toString());
				ja.put("password", l_pw.getText().toString());

				APICFromLogin = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, ja,
						MyApplication.API_URL + "/oauth2/getclient/", this, "");
				APICFromLogin.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The tapped position `which` indexes both items and j. If a field is missing in that element,
	 * the exception is printed and the previous choice's values remain. The flag icon is loaded
	 * from API_URL_SERVER plus the icon_small path.
	 */
	private void countryDialog() {
		AlertDialog.Builder qalert = new AlertDialog.Builder(this);
		qalert.setTitle("Country").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					countryChoosenName = j.getJSONObject(which).getString("name");
					countryChoosenImg = j.getJSONObject(which).getString("icon_small");
					country_id = j.getJSONObject(which).getString("id");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				MyApp.load_image(Register.this, imageLoader, r_country_img, null, MyApplication.API_URL_SERVER
						+ countryChoosenImg, 0, false);
				r_country.setText(countryChoosenName);
			}
		});
		qalert.show();
	}

	// Recuparar contraseña por email
	private void askForEmail() {
		// Shows a single-line email prompt. The positive button validates the address with
		// MyApp.checkEmail and either sends the request or shows a toast; the negative button does
		// nothing.
		final Resources res = getResources();
		AlertDialog.Builder editalert = new AlertDialog.Builder(this);

		editalert.setTitle(res.getString(R.string.register_ask_email_title));
		editalert.setMessage(res.getString(R.string.register_ask_email_msg));

		final EditText input = new EditText(this);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		input.setPadding(15, 5, 15, 20);
		input.setLines(1);
		input.setSingleLine();

		editalert.setView(input);

		editalert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String popupEmail = input.getText().toString();
				if (MyApp.checkEmail(popupEmail)) {
					try {
						JSONObject j = new JSONObject();
						j.put("email", popupEmail);

						getPasswordConnection(j);
					} catch (Exception e) {
					}
				} else {
					showToast(res.getString(R.string.register_ask_email_msg_wrong));
				}
			}
		});

		editalert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		editalert.show();
	}

	/**
	 * The reply is handled in the APICGetPassWord branch, which shows a confirmation toast only on
	 * 200 or 201.
	 */
	private void getPasswordConnection(JSONObject o) {
		APICGetPassWord = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, o,
				MyApplication.API_URL + "/send_password/", this, "");
		APICGetPassWord.otherPostType(false);
		APICGetPassWord.execute();
	}

	@Override
	public void onDataArrival(APIConnection ac, JSONObject jason, JSONArray jasonArray, int code) {
		super.onDataArrival(ac, jason, jasonArray, code);
		// Code 0 is treated as no connection and is handled before any branch, so no
		// request-specific handling runs for it.
		if (code == 0) {
			MyApp.showDialog(this, 0, 0, " ", getResources().getString(R.string.no_internet_connection)).show();
		}
		// Social
		else if (ac == APICSocial) {
			// The extraction result is posted back unchanged as the registration body, which
			// continues the chain in the APICRegisterSocial branch.
			if (code == 200 || code == 201) {
				try {
					APICRegisterSocial = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, jason,
							MyApplication.API_URL + "/user/register/", this, "");
					APICRegisterSocial.execute();
				} catch (Exception e) {
				}
			}
		} else if (ac == APICRegisterSocial) {
			// New user registered
			if (code == 200 || code == 201) {
				// A new social user gets a password-grant token request built from the credentials
				// in the reply. The user id is stored in memory and in preferences before the
				// token request is sent.
				try {
					JSONObject j = new JSONObject();
					j.put("username", jason.getString("username"));
					j.put("password", jason.getString("password"));
					j.put("grant_type", "password");
					j.put("client_id", jason.getString("client_id"));
					j.put("client_secret", jason.getString("client_secret"));
					String id = jason.getString("user_id");
					MyApp.setMyId(id);
					MyApp.writePreferences(Register.this, MyApplication.P_USED_ID, id, MyApplication.USER_DETAILS);
					APICGetToken = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, j,
							MyApplication.API_URL + "/oauth2/access_token/", this, "");
					APICGetToken.otherPostType(true);
					APICGetToken.execute();

					Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,
							MyApp.setPiwikUrl("/signup/facebook/"), this);
					Piwik.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// User already registered
			else if (code == 406) {
				// For an existing user, the reply itself is posted to get_existing_token, and the
				// APICExistingToken branch finishes the login.
				try {
					String id = jason.getString("user_id");
					MyApp.setMyId(id);
					MyApp.writePreferences(Register.this, MyApplication.P_USED_ID, id, MyApplication.USER_DETAILS);
					APICExistingToken = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, jason,
							MyApplication.API_URL + "/oauth2/get_existing_token/", this, "");
					APICExistingToken.execute();

					Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,
							MyApp.setPiwikUrl("/login/facebook/"), this);
					Piwik.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if (ac == APICFromLogin) {
			// Manual login follows the same get_existing_token path as an existing social user,
			// with the getclient reply as the body.
			if (code == 200 || code == 201) {
				try {
					String id = jason.getString("user_id");
					MyApp.setMyId(id);
					MyApp.writePreferences(Register.this, MyApplication.P_USED_ID, id, MyApplication.USER_DETAILS);
					APICExistingToken = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, jason,
							MyApplication.API_URL + "/oauth2/get_existing_token/", this, "");
					APICExistingToken.execute();
					Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,
							MyApp.setPiwikUrl("/login/manual/"), this);
					Piwik.execute();
				} catch (Exception e) {
				}
			}
		}
		// Register or error ex.Email already Registered
		else if (ac == APICRegister) {
			// Manual sign-up mirrors the new social user path, building the same password-grant
			// request from the registration reply; a 406 only shows the email-taken toast.
			try {
				// 200 - 201 OK
				if (code == 200 || code == 201) {
					JSONObject j = new JSONObject();
					j.put("username", jason.getString("username"));
					j.put("password", jason.getString("password"));
					j.put("grant_type", "password");
					j.put("client_id", jason.getString("client_id"));
					j.put("client_secret", jason.getString("client_secret"));
					String id = jason.getString("user_id");
					MyApp.setMyId(id);
					MyApp.writePreferences(Register.this, MyApplication.P_USED_ID, id, MyApplication.USER_DETAILS);
					APICGetToken = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, j,
							MyApplication.API_URL + "/oauth2/access_token/", this, "");
					APICGetToken.otherPostType(true);
					APICGetToken.execute();

					Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,
							MyApp.setPiwikUrl("/signup/manual/"), this);
					Piwik.execute();
				}
				// 406
				else if (code == 406) {
					// Email ya registrado
					showToast(getResources().getString(R.string.register_toast_email_registrated));

				}
			} catch (Exception e) {
			}
		} else if (ac == APICGetClient) {
			try {
				JSONObject js = new JSONObject();
				js.put("username", jason.getString("username"));
				js.put("password", jason.getString("password"));
				js.put("grant_type", "password");
				js.put("client_id", jason.getString("client_id"));
				js.put("client_secret", jason.getString("client_secret"));
				String id = jason.getString("user_id");
				MyApp.setMyId(id);
				APICGetToken = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, js,
						MyApplication.API_URL + "/oauth2/access_token/", this, "");
				APICGetToken.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (ac == APICExistingToken) {
			// On success the token is stored, the user is marked logged in, notifications are
			// registered and MainActivity opens with the SCHEME and Q_ID extras copied from the
			// launching intent. The navigation sits outside the try block, so it happens even if
			// reading the token failed.
			if (code == 200 || code == 201) {
				try {
					String token = jason.getString("access_token");
					MyApp.setAccessToken(token);
					MyApp.writePreferences(Register.this, MyApplication.P_TOKEN, token, MyApplication.USER_DETAILS);
					MyApp.setLogedStatus(true);
					MyApp.setAfterLogIn(true, false);
					/* ============= GCM ================ */
					startNotificationsService();
					/* ================================== */
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent i = new Intent();
				i.setClass(Register.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("SCHEME", getIntent().getBooleanExtra("SCHEME", false));
				i.putExtra("Q_ID", getIntent().getStringExtra("Q_ID"));
				startActivity(i);
				finish();
			} else if (code == 406) {
				// On 406 a refresh-token grant is sent instead, and its reply is handled by the
				// APICGetToken branch.
				try {
					JSONObject j = new JSONObject();
					j.put("refresh_token", jason.getString("refresh_token"));
					j.put("grant_type", "refresh_token");
					j.put("client_id", jason.getString("client_id"));
					j.put("client_secret", jason.getString("client_secret"));
					APICGetToken = new APIConnection(this, this, APIConnection.APIConnectionMethod.POST, j,
							MyApplication.API_URL + "/oauth2/access_token/", this, "");
					APICGetToken.otherPostType(true);
					APICGetToken.execute();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (ac == APICGetToken) {
			// Same finish as the existing-token branch, except that setAfterLogIn receives true as
			// its second argument.
			if (code == 200 || code == 201) {
				try {
					String token = jason.getString("access_token");
					MyApp.setAccessToken(token);
					MyApp.writePreferences(Register.this, MyApplication.P_TOKEN, token, MyApplication.USER_DETAILS);
					MyApp.setLogedStatus(true);
					MyApp.setAfterLogIn(true, true);
					/* ============= GCM ================ */
					startNotificationsService();
					/* ================================== */
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent i = new Intent();
				i.setClass(Register.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("SCHEME", getIntent().getBooleanExtra("SCHEME", false));
				i.putExtra("Q_ID", getIntent().getStringExtra("Q_ID"));
				startActivity(i);
				finish();
			}
		} else if (ac == APICGetPassWord) {
			if (code == 200 || code == 201) {
				showToast("Contraseña enviada Correctamente al correo electrónico");
			}
		} else if (ac == APICCheckEmail) {
			// is email available ResCode
			if (MyApp.getJsonString(jason, "available").equals("true")) {
				// Only an available email moves the form to page 2; otherwise the server's
				// error_msg is shown in a dialog.
				page = 2;
				goToStep2();
			} else {
				MyApp.showDialog(this, 0, 0, "Ups..", MyApp.getJsonString(jason, "error_msg")).show();
			}
		}
		// Coutnries
		else if (ac == apiCCountry) {
			// The country reply replaces j, and items is rebuilt at the same length. An element
			// without a name leaves its slot null.
			j = jasonArray;
			items = new String[j.length()];
			for (int i = 0; i < j.length(); i++) {
				try {
					String nombre = j.getJSONObject(i).getString("name");
					items[i] = nombre.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void beforeLoading(APIConnection ac) {
		super.beforeLoading(ac);
	}

	@Override
	public void afterLoading(APIConnection ac) {
		super.afterLoading(ac);
	}

	/* ======= Register device for notifications ======= */
	private void startNotificationsService() {
		// Runs only when a GCM id is already known, posting it with is_ios set to "0" and the
		// device's unique id.
		if (!MyApplication.getGcmId().isEmpty()) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("device_token", MyApplication.getGcmId());
				jo.put("is_ios", "0");
				jo.put("uniqueDeviceID", MyApp.getUniqueId());
				apiCCountry = new APIConnection(APIConnection.APIConnectionMethod.POST, jo, MyApplication.API_URL
						+ "/user/device/login/", this);
				apiCCountry.execute();
			} catch (JSONException e) {
			} catch (Exception e) {
			}
		}
	}

	// ---- GCM reg ----
	private void runGcm() {
		// Make sure we're configured correctly before we do anything else.
		checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
		// The order matters: configuration and device checks come first, so a failure throws
		// before the receiver is registered or any registration starts.
		checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);
		// In case the manifest has been modified, do a final check during
		// development.
		GCMRegistrar.checkManifest(this);
		// The receiver is registered here so that onDestroy has something to unregister; its
		// onReceive does nothing.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
		// Get GCM registration ID
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (DEBUG)
			Log.println(Log.ASSERT, CommonUtilities.TAG, regId);
		// Check if regid already presents
		if (regId.equals("")) {
			// Registration is not present, register now with GCM
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
		} else {
			// Device is already registered on GCM
			if (GCMRegistrar.isRegisteredOnServer(this)) {
				// Skips registration.
			} else {
				// The id is already registered with GCM but not on the server, so the task only
				// stores it in MyApplication in the background. When the id is empty, registration
				// is requested instead, and when it is already on the server nothing is done here.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						MyApplication.setGcmId(regId);
						if (DEBUG)
							Log.println(Log.ASSERT, CommonUtilities.TAG, regId);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}
				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}

	/**
	 * Throws with the config error message naming the missing setting; onCreate catches it around
	 * runGcm.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config, name));
		}
	}

	// ---- INICIALIZE VALUES -----
	private void iniciateValues() {
		// Uses the country array cached in MyApplication when present. Otherwise it requests the
		// list, and the reply fills j and items in the apiCCountry branch of onDataArrival; until
		// then items stays null.
		if (MyApp.getCountryArray() != null) {
			j = MyApp.getCountryArray();
			items = MyApp.extractCountryNamesOrNotAllCountries(MyApp.getCountryArray(), false);
		} else {
			apiCCountry = new APIConnection(this, this, APIConnection.APIConnectionMethod.GET, null,
					MyApplication.API_URL + "/countries/", this, "", 3600);
			apiCCountry.execute();
		}
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		// Only the first press counts (repeat count 0), and the event is always consumed, so the
		// back key moves back through the panes and finishes only from the landing pane. Other
		// keys go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Step back through the forms; leave the activity from the first page.
			if (checkPage()) {
				finish();
			}
			return true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	// ==================== BROADCAST ====================
	protected static final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		// Broadcasts for DISPLAY_MESSAGE_ACTION arrive here and are ignored; registering the
		// receiver in runGcm and removing it in onDestroy has no other effect.
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
}
