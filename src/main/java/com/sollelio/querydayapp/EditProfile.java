/*
 * Runs a screen for editing the signed-in user's profile, and for logging out or deactivating the
 * account from it. onCreate fills the form either from a "json" intent extra or from a GET of
 * /user/<id>/; iniciateValues then resolves the country through getCountry, which uses the
 * application's cached list or fetches /countries/. Every APIConnection passes this activity as
 * its callback, so onDataArrival tells responses apart by comparing the connection instance with
 * the fields. Image picks go choosePhotoMode → galleryCameraIntent → onActivityResult, with myIv
 * naming the target view and the result kept as a Base64 string plus a local Uri. Accept builds a
 * partial JSON body in createJsonObj and POSTs it to /user/edit/.
 */
package com.sollelio.querydayapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.sollelio.querydayapp.helpers.ImageLoader;

import java.io.File;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks from the registered views and all API responses are delivered here, because the activity
 * itself is passed as listener and as callback.
 */
public class EditProfile extends BaseActivity{
	//Entorno
	private MyApplication MyApp;
	
	//total
	private String country= "";
	/**
	 * Either the loaded profile value or "M"/"W" from setMale/setWoman; it is sent only when
	 * non-empty.
	 */
	private String sex = "";
	
	//bitmaps
	private String b_64_profile = "";	 
	/**
	 * Both Base64 strings stay empty until a new image is picked, so createJsonObj leaves out the
	 * image keys when nothing was picked.
	 */
	private String b_64_bg = ""; 
	
	//Imageloader
	private ImageLoader imageLoader; 
		
	//Datos edit profile
	private ImageView pro_bg;
	private ImageView pro_photo;
	private ImageView country_img;
	private TextView desc_count;
	private TextView sex_male;
	private TextView sex_woman;
	private TextView ecountry;
	private LinearLayout sexllout;
	private EditText ename;
	private EditText eemail;
	private EditText etlf;
	private EditText edate;	
	private EditText edes;
	private EditText ecity;
	/**
	 * Read by index: the country dialog's position `which` is looked up in this array, so items
	 * must be in the same order.
	 */
	private JSONArray jarrayCountry;
	/**
	 * Country id from the loaded profile, used only to preselect the name and icon. The id that is
	 * sent is held in country, which only the dialog sets.
	 */
	private String countryId = "";
	private String[] items;
	/**
	 * Full server URLs of the loaded images. They are used for the full-screen viewer and resolved
	 * to local Uris at the end of iniciateValues.
	 */
	private String url_bg = "";
	private String url_photo = "";
	/**
	 * Local Uris of the shown images; onActivityResult replaces them after a new pick.
	 */
	private Uri img_profile=null;
	private Uri img_bg=null;




	//Api connections
	private APIConnection apiCCountry;
	private APIConnection apiCMyInfoEdit;
	private APIConnection apiCBasicInfo;
	private APIConnectionPiwik Piwik;
	private APIConnection desactivar;

	//Datepicker
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Id for the managed date dialog used by showDialog/onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	/**
	 * Writes the chosen date into edate as "day / month / year", without zero padding.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view,
					int year, int monthOfYear, int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				// DatePicker months are zero-based, hence +1. Picking 5 March 2000 gives
				// monthOfYear 2 and the text "5 / 3 / 2000".
				StringBuilder mdate= new StringBuilder()
				.append(mDay).append(" / ")
				.append(mMonth + 1).append(" / ")
				.append(mYear).append("");
				edate.setText(mdate);
			}
		};
	
	//Camara, Galeria y google
	private static final int CAMERA_REQUEST_EDIT_PROFILE = 104;
	private static final int SELECT_PICTURE_EDIT_PROFILE = 105;
	private static final int GOOGLE_IMAGES_EDIT_PROFILE = 106;

	/**
	 * Image view that the next picked image is applied to, set by the photo and background buttons
	 * just before choosePhotoMode.
	 */
	private ImageView myIv; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile);
		
		// Shows the app version label. A NameNotFoundException only logs and leaves the label
		// unchanged.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    TextView  versionText = (TextView)findViewById(R.id.version);
		    versionText.setText("Version "+ pInfo.versionName );
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The Application object is cast to MyApplication, which holds the session, preferences,
		// cache and helper methods used throughout.
		MyApp = (MyApplication) getApplicationContext(); 
		imageLoader = MyApplication.getImageLoader();
		
		pro_bg = (ImageView)findViewById(R.id.edit_profile_bg);
		pro_photo = (ImageView)findViewById(R.id.edit_profile_photo);
		country_img =  (ImageView)findViewById(R.id.edit_profile_country_img);

		sex_male = (TextView)findViewById(R.id.edit_profile_male);
		sex_woman = (TextView)findViewById(R.id.edit_profile_woman);
		sexllout = (LinearLayout)findViewById(R.id.edit_profile_llout_sex);
		ename = (EditText)findViewById(R.id.edit_profile_name);
		edes = (EditText)findViewById(R.id.edit_profile_desc);
		eemail = (EditText)findViewById(R.id.edit_profile_email);
		etlf = (EditText)findViewById(R.id.edit_profile_tlf);
		edate = (EditText)findViewById(R.id.edit_profile_date);
		ecity = (EditText)findViewById(R.id.edit_profile_city);
		ecountry = (TextView)findViewById(R.id.edit_profile_country);
		desc_count = (TextView)findViewById(R.id.edit_profile_desc_count);

		findViewById(R.id.edit_profile_btn_close).setOnClickListener(this);
		findViewById(R.id.edit_profile_close_session).setOnClickListener(this);
		findViewById(R.id.edit_profile_country_llout).setOnClickListener(this);
		findViewById(R.id.edit_profile_desactivar).setOnClickListener(this);
	      findViewById(R.id.edit_profile_cambiar).setOnClickListener(this);

		pro_bg.setOnClickListener(this);
		pro_photo.setOnClickListener(this);
		findViewById(R.id.edit_profile_btn_photo).setOnClickListener(this);
		findViewById(R.id.edit_profile_btn_bg).setOnClickListener(this);
		findViewById(R.id.edit_profile_btn_aceptar).setOnClickListener(this);
		sex_male.setOnClickListener(this);
		sex_woman.setOnClickListener(this);
		edate.setOnClickListener(this);
		
		// Remaining-characters counter: 100 minus the current length, so 30 characters show 70.
		// Nothing here stops longer text, so the count can go below zero.
		edes.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {}
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				int vcount = 100 - s.toString().length();
				desc_count.setText(String.valueOf(vcount));
			}
		}); 

		// Any extras bundle takes this branch and the profile is parsed from its "json" string. A
		// JSONException only logs and leaves the form empty.
		Bundle extra = getIntent().getExtras();
		if(extra != null){
			JSONObject json = new JSONObject();
			try{
				
				json = new JSONObject(extra.getString("json"));
				iniciateValues(json);
				
			}catch(JSONException e){ e.printStackTrace(); }
		}else{
			// Without extras the profile is fetched. The response reaches onDataArrival, whose
			// apiCBasicInfo branch calls iniciateValues.
			apiCBasicInfo = new APIConnection(this, this, APIConnection.APIConnectionMethod.GET, null,
						MyApplication.API_URL+"/user/"+MyApp.getMyId()+"/", this, "", 3600);
			apiCBasicInfo.execute();
		}
	}
	
	public void onStart() {
		super.onStart();
	}

	/**
	 * Dispatches every registered view's click by its id.
	 */
	public void onClick(View v) {
		switch(v.getId())
		{
		        case R.id.edit_profile_btn_close:
			    finish();
			    break;
		        // The edit request is sent only after checkAllValues accepts the name.
		        case R.id.edit_profile_btn_aceptar:
			        if(checkAllValues())
				        getAllInfoAndSend();
			    break;		        
		        // Both the local Uri and the remote URL go to the full-screen viewer, because
		        // img_profile changes after a new pick while url_photo does not.
		        case R.id.edit_profile_photo:
			    MyApp.showBitmapToFullScreen(this,img_profile,url_photo);
			    break;
		        // myIv must be set before the chooser opens; onActivityResult uses it to decide
		        // which image the result replaces.
		        case R.id.edit_profile_btn_photo:
			    myIv = pro_photo;
			    choosePhotoMode();
			    break;
		        case R.id.edit_profile_bg:
			    MyApp.showBitmapToFullScreen(this,img_bg,url_bg);
			    break;
		        case R.id.edit_profile_btn_bg:
			    myIv = pro_bg;
			    choosePhotoMode();
			    break;
		        case R.id.edit_profile_date:
			    // showDialog builds the dialog through onCreateDialog only the first time for this
			    // id, and later calls reuse it.
			    showDialog(DATE_DIALOG_ID);
			    break;
		        case R.id.edit_profile_country_llout:
			    countryDialog();
			    break;
		        case R.id.edit_profile_woman:
			    setWoman();
			    break;
		        case R.id.edit_profile_male:
			    setMale();
			    break;
		        case R.id.edit_profile_cambiar:
			    Intent i = new Intent(Intent.ACTION_VIEW);
			    // Opens the password-change page outside the app, with the current access token
			    // appended as the token query parameter.
			    i.setData(Uri.parse("https://www.appsite.example/change_password/?token="+MyApp.getAccessToken()));
			    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(i);
			    break;
		        case R.id.edit_profile_close_session:
		        	
		    		// Logout confirmation popup. All cleanup runs only when the confirm button is
		    		// pressed.
		    		final Dialog dialog = new Dialog(this,R.style.SetdartDialog);                     
		    		dialog.setContentView(R.layout.popup);
		            Button o = (Button)dialog.findViewById(R.id.popup_close);
		            Button c = (Button)dialog.findViewById(R.id.popup_cancell);
		            TextView t = (TextView)dialog.findViewById(R.id.popup_title);
		            TextView m = (TextView)dialog.findViewById(R.id.popup_msg);
		            
		            t.setText(getResources().getString(R.string.close_sesion));
		            m.setText(getResources().getString(R.string.close_sesion_msg));
		            c.setVisibility(View.VISIBLE);	
		        	
		            o.setOnClickListener(new View.OnClickListener(){
		                public void onClick(View v) {
		        	            // The device logout request is started before the token and user
		        	            // id are cleared. Then the anonymous vote count is reset to 8 and
		        	            // persisted, and the stored id and token are deleted.
		        	            stopNotificationsService();
		        		        MyApp.setNoRegistratedVoteCount(8);
		                	    MyApp.writePreferences(EditProfile.this,MyApplication.P_VOTES_COUNT,String.valueOf(MyApp.getNoRegistratedVoteCount(EditProfile.this)),"NO_REGISTRATED");
		                        MyApp.deletePreferences(EditProfile.this,MyApplication.P_USED_ID);
		                        MyApp.deletePreferences(EditProfile.this,MyApplication.P_TOKEN);

		                         // Removes these four overlay-helper preference keys together with
		                         // the credentials.
		                         MyApp.deletePreferences(EditProfile.this, "overlayhelper_profile_inbox");
		            		     MyApp.deletePreferences(EditProfile.this, "overlayhelper_profile_awards");
		            		     MyApp.deletePreferences(EditProfile.this, "overlayhelper_result_favorite");
		            		     MyApp.deletePreferences(EditProfile.this, "overlayhelper_result_share");
		                        
		                        
		                        MyApp.setAccessToken("");
		                        MyApp.setMyId("");
		            			// The active Session is closed and its token cleared only if it
		            			// exists and is open.
		            			Session session = Session.getActiveSession();
		            			if (session != null && session.isOpened()) 
		            			    session.closeAndClearTokenInformation();
		                        
		                        // After the in-memory state is marked logged out, the local
		                        // database is wiped and the logout flag is set before the activity
		                        // finishes.
		                        MyApp.setLogedStatus(false);
		            			removeDB();
		            			MyApp.setlogout(true);
		                        finish();
		                        dialog.dismiss();
		                    }  
		            });
		        
		            c.setOnClickListener(new View.OnClickListener(){
		                public void onClick(View v) {
		                        dialog.dismiss();
		                    }  
		            });
		        
		    		dialog.show();
		    	 
			    break;
		        case R.id.edit_profile_desactivar:
		        	
		    		// Deactivation confirmation. Confirming only sends the request; the local
		    		// cleanup waits for its response in onDataArrival.
		    		final Dialog ddialog = new Dialog(this,R.style.SetdartDialog);                     
		    		ddialog.setContentView(R.layout.popup);
		            Button oo = (Button)ddialog.findViewById(R.id.popup_close);
		            Button cc = (Button)ddialog.findViewById(R.id.popup_cancell);
		            TextView tt = (TextView)ddialog.findViewById(R.id.popup_title);
		            TextView mm = (TextView)ddialog.findViewById(R.id.popup_msg);
		            
		            tt.setText("");
		            mm.setText(getResources().getString(R.string.loc_confirmar_desactivar_cuenta));
		            cc.setVisibility(View.VISIBLE);	
		        	
		            oo.setOnClickListener(new View.OnClickListener(){
		                public void onClick(View v) {
		                	
		                	// Unlike the other requests, this one passes getBaseContext() and
		                	// takes no trailing numeric argument.
		                	desactivar = new APIConnection(EditProfile.this, getBaseContext(), APIConnection.APIConnectionMethod.GET, null,
		            				MyApplication.API_URL+"/user/unsubscribe", EditProfile.this, "");
		            		desactivar.execute();
		                	  
		                    ddialog.dismiss();
		                    }  
		            });
		        
		            cc.setOnClickListener(new View.OnClickListener(){
		                public void onClick(View v) {
		                        ddialog.dismiss();
		                    }  
		            });
		        
		    		ddialog.show();
		    	 
		    	 
			    break;
			    
		       default:
			    break;
		}
	}
	
	//Date picker	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The picker always opens on today's date, because the fields are overwritten here rather
		// than parsed from edate.
		switch (id) {
		case DATE_DIALOG_ID:
			Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		}
		// Ids other than DATE_DIALOG_ID produce no dialog.
		return null;
	}

	/**
	 * Does nothing without a push registration id. Otherwise it POSTs the device token with is_ios
	 * "0"; every exception is swallowed, so the calling logout goes on regardless.
	 */
	private void stopNotificationsService(){
		if(!MyApplication.getGcmId().isEmpty()){
			try{						
		       	JSONObject data = new JSONObject();
		       	data.put("device_token",MyApplication.getGcmId());
		       	data.put("is_ios","0");
		       	apiCCountry = new APIConnection(APIConnection.APIConnectionMethod.POST, data, MyApplication.API_URL+"/user/device/logout/", EditProfile.this);
		       	apiCCountry.execute();	
		    }catch (JSONException e){}catch (Exception e){}
		}
	}
	
	/**
	 * The background selector, the stored value and both label colours change together, so the
	 * toggle's look and sex always agree.
	 */
	private void setMale(){
		sexllout.setBackgroundResource(R.drawable.selector_sexo_b);
		sex = "M";
		sex_male.setTextColor(getResources().getColor(R.color.white));
		sex_woman.setTextColor(getResources().getColor(R.color.black));
	}
	
	private void setWoman(){
		sexllout.setBackgroundResource(R.drawable.selector_sexo_a);
		sex = "W";
		sex_male.setTextColor(getResources().getColor(R.color.black));			
		sex_woman.setTextColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * Needs items and jarrayCountry to be filled by getCountry or the countries response first.
	 * The chosen id goes into country, the name into ecountry, and the icon into country_img.
	 */
	public void countryDialog(){
		AlertDialog.Builder qalert = new AlertDialog.Builder(this);
		qalert.setTitle("Country").setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String countryName="";
						try {
							countryName =  jarrayCountry.getJSONObject(which).getString("name");
							String countryImg = jarrayCountry.getJSONObject(which).getString("icon_small");
							country = jarrayCountry.getJSONObject(which).getString("id");
							setCountryImg(countryImg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ecountry.setText(countryName);
					}
				});
		qalert.show();
	}

	/**
	 * The icon path in the country data is relative, so the server base URL is prefixed.
	 */
	private void setCountryImg(String url){
		MyApp.load_image(this,this.imageLoader,country_img,null,MyApplication.API_URL_SERVER+url,0,false);
	}
	
	/**
	 * Builds a partial update from the non-empty fields only. Email is never included, and country
	 * only after a pick in the dialog. Example: name "Ana Ruiz", empty phone and the placeholder
	 * date give fullname plus any other filled fields, with no phone and no birthday.
	 */
	public JSONObject createJsonObj() throws JSONException{
		JSONObject jason = new JSONObject();
		if(!b_64_profile.equals(""))
			jason.put("avatar_image", b_64_profile);
		
		if(!b_64_bg.equals(""))
			jason.put("bg_image", b_64_bg);
		
		// fullname is added only when it contains a space, which is the same rule checkAllValues
		// enforces.
		if(ename.length() > 0)
			if(ename.getText().toString().contains(" "))
				jason.put("fullname", ename.getText());
		if(edes.length() > 0)
			jason.put("about", edes.getText());
		if(etlf.length() > 0)
			jason.put("phone", etlf.getText());
		// "00 / 00 / 0000" is the placeholder written by iniciateValues when no birthday is set;
		// it is never sent.
		if(!edate.getText().toString().equals("00 / 00 / 0000"))
			jason.put("birthday", edate.getText().toString());
		if(ecity.length() > 0)
			jason.put("city", ecity.getText());
		if(!country.equals(""))
			jason.put("country", country);
		if(!sex.equals(""))
			jason.put("sex", sex);
		
		return jason;
	}
	
	/**
	 * An empty name passes. A non-empty name without a space, such as "Ana", shows a toast and
	 * blocks sending, while "Ana Ruiz" passes.
	 */
	@SuppressLint("ShowToast") private boolean checkAllValues(){
		boolean go = true;
		if(ename.length() > 0){
			if(!(ename.getText().toString().contains(" "))){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.loc_enter_firstname_and_lastname), Toast.LENGTH_LONG).show();
				go = false;
			}
		}
		return go; 
	}
	
	/**
	 * If building the JSON throws, the error is logged and no request is made.
	 */
	public void getAllInfoAndSend(){
		try {
			apiCMyInfoEdit = new APIConnection(this, getApplicationContext(), APIConnection.APIConnectionMethod.POST, createJsonObj(), MyApplication.API_URL+"/user/edit/", this, "");
			apiCMyInfoEdit.execute(); 
		} catch (JSONException e) {e.printStackTrace();}	
	}
	
	/**
	 * Fills the form from a profile object. An exception inside the try logs and leaves the later
	 * fields unfilled, but the tracking call and the Uri lookups below still run.
	 */
	public void iniciateValues(JSONObject jason){
		try{
				            
				// Each image view is tagged with the user id, the same value passed to load_image
				// as its key.
				pro_photo.setTag(MyApp.getJsonString(jason, "id"));
				MyApp.load_image(this,this.imageLoader,pro_photo, MyApp.getJsonString(jason, "id"),MyApplication.API_URL_SERVER+MyApp.getJsonString(jason, "avatar"),0,true);
				pro_bg.setTag(MyApp.getJsonString(jason, "id"));
				MyApp.load_image(this,this.imageLoader,pro_bg, MyApp.getJsonString(jason, "id"),MyApplication.API_URL_SERVER+MyApp.getJsonString(jason, "bg_image"),0,false);
				url_photo = MyApplication.API_URL_SERVER+MyApp.getJsonString(jason, "avatar");
				url_bg = MyApplication.API_URL_SERVER+MyApp.getJsonString(jason, "bg_image");
				ename.setText(MyApp.getJsonString(jason, "fullname"));
				edes.setText(MyApp.getJsonString(jason, "about"));
				desc_count.setText(String.valueOf(100 - edes.length()));
				eemail.setText(MyApp.getJsonString(jason, "email"));
				etlf.setText(MyApp.getJsonString(jason, "phone"));
				
				// An empty birthday becomes the placeholder that createJsonObj recognises and
				// omits.
				if(!MyApp.getJsonString(jason, "birthday").equals("")){
					edate.setText(MyApp.getJsonString(jason, "birthday"));
				}else{
					edate.setText("00 / 00 / 0000");
				}
				
				ecity.setText(MyApp.getJsonString(jason, "city"));	
				// countryId must be set before getCountry, which matches list entries against it.
				countryId = MyApp.getJsonString(jason, "country");
				getCountry();
				
				sex = MyApp.getJsonString(jason, "sex");
				
				// Only "M" or "W" update the toggle; any other value is kept in sex but leaves the
				// toggle unchanged.
				if(sex.equals("M")){
					setMale();
				}else if(sex.equals("W")){
					setWoman();
				}	
			}catch(Exception e){e.printStackTrace();}
					
		
		Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/window/profile_config/U"+MyApp.getMyId()), this);
		Piwik.execute();
		
		// Resolves the image URLs to local Uris through the image loader, for the full-screen
		// viewer.
		img_bg = imageLoader.getUriFromFile(url_bg,this);
		img_profile = imageLoader.getUriFromFile(url_photo,this);
	}
	
	/**
	 * Acts only on responses with a nonzero code that the base class reports as successful, then
	 * branches on which connection field the response belongs to.
	 */
	@Override
	public void onDataArrival(APIConnection apiConnection, JSONObject jason,JSONArray jasonArray, int httpResponseCode) {
		super.onDataArrival(apiConnection, jason, jasonArray, httpResponseCode);
		if (httpResponseCode != 0) {
			if (onDataArrivalStatus()) {
				if(apiConnection == apiCBasicInfo){
					iniciateValues(jason);
				}else if(apiConnection == apiCCountry){
					// items is rebuilt at the same length and order as the array, so dialog
					// positions map straight to entries. An entry that fails to parse leaves its
					// slot null.
					jarrayCountry = jasonArray;
					items = new String[jarrayCountry.length()];
					for (int i = 0; i < jarrayCountry.length(); i++) {
						try {
							String nombre = jarrayCountry.getJSONObject(i).getString("name");
							String id = jarrayCountry.getJSONObject(i).getString("id");
							items[i] = nombre.toString();
							if (countryId.equals(id)) {
								ecountry.setText(nombre);
								String img = jarrayCountry.getJSONObject(i).getString("icon_small");
								MyApp.load_image(this,this.imageLoader,country_img,null,MyApplication.API_URL_SERVER+img,0,false);
							}
						} catch (JSONException e) {e.printStackTrace();}
					}
					// The list is cached in the application object, so a later getCountry skips
					// the request.
					MyApp.setCountryArray(jarrayCountry);
				}else if(apiConnection == apiCMyInfoEdit){
					// Removes cached responses whose key matches the API's /user/ paths, so the
					// next profile load asks the server again.
					MyApp.getMyDbHelper().removeJsonContain(" like '%"+MyApplication.API_URL+"/user/%'");
					MyApp.setFromEditProfile(true);
					hideDialog("");
					finish();
				}else if(apiConnection == desactivar){
					// Account deactivated: the database is wiped first, then the same credential
					// reset as logout runs (vote count, stored id and token, session, logged
					// status), without the overlay keys.
					removeDB();
					stopNotificationsService();
					MyApp.setNoRegistratedVoteCount(8);
				    MyApp.writePreferences(this,MyApplication.P_VOTES_COUNT,String.valueOf(MyApp.getNoRegistratedVoteCount(this)),"NO_REGISTRATED");
				    MyApp.deletePreferences(this,MyApplication.P_USED_ID);
				    MyApp.deletePreferences(this,MyApplication.P_TOKEN);
				    MyApp.setAccessToken("");
				    MyApp.setMyId("");
					Session session = Session.getActiveSession();
					if (session != null && session.isOpened()) 
					    session.closeAndClearTokenInformation();
				    MyApp.setLogedStatus(false);	
					
					// The server's "msg" is shown only when it is non-empty.
					if(!MyApp.getJsonString(jason, "msg").equals("")){
						MyApp.showDialog(this, 0, 0, " ", MyApp.getJsonString(jason, "msg")).show();
					}
				 	MyApp.setlogout(true);
					finish();
				}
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

	/**
	 * Drops and recreates the table, leaving an empty schema, then closes the helper.
	 */
	private void removeDB(){
		MyApp.getMyDbHelper().dropTable();
		MyApp.getMyDbHelper().create();
		MyApp.getMyDbHelper().closeIfOpen();
	}
	
	/**
	 * Uses the cached country array when there is one and matches countryId to show its name and
	 * icon. Otherwise it fetches /countries/, and the same matching happens in onDataArrival.
	 */
	public void getCountry(){
		if(MyApp.getCountryArray() != null){
			jarrayCountry = MyApp.getCountryArray();
			// items comes from a helper here but is built straight from the array in
			// onDataArrival; countryDialog assumes both keep the array's order.
			items = MyApp.extractCountryNamesOrNotAllCountries(MyApp.getCountryArray(), false);
			for (int i = 0; i < jarrayCountry.length(); i++) {
				try {
					String id = jarrayCountry.getJSONObject(i).getString("id");
					if (countryId.equals(id)) {
						ecountry.setText(MyApp.getJsonString(jarrayCountry.getJSONObject(i), "name"));
						String img = MyApp.getJsonString(jarrayCountry.getJSONObject(i), "icon_small");
						MyApp.load_image(this,this.imageLoader,country_img,null,MyApplication.API_URL_SERVER+img,0,false);
					}
				} catch (JSONException e) {e.printStackTrace();}
			}	
		}else{
			apiCCountry = new APIConnection(this, getApplicationContext(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/countries/", this, "",3600);
			apiCCountry.execute();
		}
	}
	
	/**
	 * Dialog positions 0, 1 and 2 map to camera, gallery and image search in galleryCameraIntent.
	 * No automatic search is requested.
	 */
	public void choosePhotoMode(){
		String[] modes = { getString(R.string.mcamera), getString(R.string.mgallery), getString(R.string.google_images)};
		AlertDialog.Builder qalert = new AlertDialog.Builder(this);
		qalert.setTitle(R.string.choose_mode);
		qalert.setItems(modes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int wich) {
				galleryCameraIntent(EditProfile.this, wich, CAMERA_REQUEST_EDIT_PROFILE, SELECT_PICTURE_EDIT_PROFILE, GOOGLE_IMAGES_EDIT_PROFILE,false,null);
			}
		});
		qalert.show();
	}
	
	/**
	 * The activity parameter is used only for the search case. Unknown modes do nothing.
	 */
	private void galleryCameraIntent(Activity activity,int modes, int camera_code,int gallery_code, int google_code,boolean google_auto_search , String searchFor){
		switch(modes){
		    case 0: 
			   	// The camera writes to the file named in EXTRA_OUTPUT, e.g. QD_<millis>.jpg under
			   	// the external QD folder. Its Uri is kept in the application object because the
			   	// result intent does not carry it.
			   	String fileName = "QD_"+System.currentTimeMillis() + ".jpg";
	           	File directory = new File(Environment.getExternalStorageDirectory() +"/QD/");
	           	directory.mkdirs();
	           	File f = new File(directory, fileName);
	            Uri _imageUri = Uri.fromFile(f);
	            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, _imageUri); 
	    		MyApp.setImgUri(_imageUri);
	    		startActivityForResult(cameraIntent, camera_code);
			    break;
		        case 1:
			        Intent intent = new Intent();
			        intent.setType("image/*");
			        intent.setAction(Intent.ACTION_PICK);
			        startActivityForResult(Intent.createChooser(intent, "Select Picture"),gallery_code);
			    break;
		        case 2:
			        // autoSearchString is added only when autoSearch is true, so this screen's
			        // calls launch a plain search.
			        Intent google = new Intent();
			        google.setClass(activity,APICGoogleSearch.class);
			        google.putExtra("autoSearch",google_auto_search);
			        if(google_auto_search)
			        	google.putExtra("autoSearchString",searchFor);
			        startActivityForResult(google, google_code);
			    break;
		}
	}
	
	/**
	 * Canceled results are ignored. Each source decodes a bitmap scaled to REQUIRED_SIZE, stores
	 * it as Base64 for the edit request, shows it, and updates the local Uri for the viewer.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode != RESULT_CANCELED) {
			File f;
			Bitmap photo;

			switch (requestCode) {
				case CAMERA_REQUEST_EDIT_PROFILE:
				      Uri MURI = MyApp.getImgUri();
				
				      String imagePath = MyApplication.getPath(MURI, this);
				
				      File myFile = new File(imagePath);
				      photo = imageLoader.decodeFile(myFile,ImageLoader.REQUIRED_SIZE);
				      // The scaled bitmap is written to a new file, and that file's Uri replaces
				      // the camera's original one for the viewer.
				      MURI = MyApp.bitmapToFile(photo, this,String.valueOf(System.currentTimeMillis()));
				      if (myIv == pro_photo) {
					   b_64_profile = MyApp.decodeFileToBase64(photo);
					   myIv.setImageBitmap(photo);
					   // circuleImg replaces the plain bitmap set just above with the circular,
					   // ringed version.
					   circuleImg(photo,myIv);
					   img_profile = MURI;
				      } else if (myIv == pro_bg) {
					   b_64_bg = MyApp.decodeFileToBase64(photo);
					   myIv.setImageBitmap(photo);
					   img_bg = MURI;
				      }
				      break;
				
				//Miniatura de la imagen en pantalla al elegir una foto desde la galeria
				case SELECT_PICTURE_EDIT_PROFILE:
	
				      // The gallery result is used only when an intent with data is returned.
				      if (data != null) {
					   Uri urimg = data.getData();
					   String dir = MyApplication.getPath(urimg, this);
					
					   if (myIv == pro_photo) {
						f = new File(dir);
						photo = imageLoader.decodeFile(f,ImageLoader.REQUIRED_SIZE);
						img_profile = MyApp.bitmapToFile(photo, this,String.valueOf(System.currentTimeMillis()));;
						b_64_profile = MyApp.decodeFileToBase64(photo);
						circuleImg(photo,myIv);
					   
					   } else if (myIv == pro_bg) {
						f = new File(dir);
						photo = imageLoader.decodeFile(f,ImageLoader.REQUIRED_SIZE);
						img_bg = MyApp.bitmapToFile(photo, this,String.valueOf(System.currentTimeMillis()));;
						b_64_bg = MyApp.decodeFileToBase64(photo);
						myIv.setImageBitmap(photo);
					   }
				      }
				      break;
	
				case GOOGLE_IMAGES_EDIT_PROFILE:
				      // The search screen returns two file Uris, URI and URI_XL. The larger one is
				      // tried first and uri is switched to it only when decoding succeeds;
				      // otherwise URI is decoded.
				      Uri uri = data.getParcelableExtra("URI");
				      Uri uri_xl = data.getParcelableExtra("URI_XL");
					try{
						      f = new File(uri_xl.toString().replace("file://", ""));
						      photo = imageLoader.decodeFile(f,ImageLoader.REQUIRED_SIZE);
						      uri = uri_xl;
					}catch(RuntimeException e){
						e.printStackTrace();
					    f = new File(uri.toString().replace("file://", ""));
					    photo = imageLoader.decodeFile(f,ImageLoader.REQUIRED_SIZE);
					 }catch(Exception w){
						w.printStackTrace();
					    f = new File(uri.toString().replace("file://", ""));
					    photo = imageLoader.decodeFile(f,ImageLoader.REQUIRED_SIZE);
					}
					if (myIv == pro_photo) {
							b_64_profile = MyApp.decodeFileToBase64(photo);
						    img_profile = uri;
						    circuleImg(photo,myIv);
					       
					} else if (myIv == pro_bg) {
						    b_64_bg = MyApp.decodeFileToBase64(photo);
						    myIv.setImageBitmap(photo);
						    img_bg = uri;
					}
				      break;
		   	}
		}
	}
	
	/**
	 * Crops the bitmap to a circle with a 6px white ring. The output has a 4px margin on each side
	 * so the ring, which extends 3px past the radius, fits. Example: 200×150 gives a 208×158
	 * canvas, radius min(75, 100) = 75, centre (104, 79).
	 */
	public void circuleImg(Bitmap bitmap,ImageView im){
		try
		{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int radius = Math.min(h / 2, w / 2);
		// ARGB_4444 keeps an alpha channel, so the area outside the circle stays transparent.
		Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_4444);

		Paint p = new Paint();
		p.setAntiAlias(true);

		Canvas c = new Canvas(output);
		c.drawARGB(0, 0, 0, 0);
		p.setStyle(Paint.Style.FILL);

		c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
		// SRC_IN keeps the bitmap only where the filled circle was drawn, so the corners are
		// dropped.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(bitmap, 4, 4, p);
		p.setXfermode(null);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.WHITE);
		p.setStrokeWidth(6);

		c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);
		
		im.setImageBitmap(output);
		}catch(NullPointerException e){
			e.printStackTrace();
			im.setImageBitmap(null);
		}catch(RuntimeException e){
			e.printStackTrace();
			im.setImageBitmap(null);
		}
	}
}
