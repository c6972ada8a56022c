/*
 * Builds a new poll and posts it to the server. The poll has a question, two answers, zero, one or
 * two pictures, up to three categories, and either public or private access. The user fills the
 * first container, then chooses privacy and sharing in the second. The publicate button then runs
 * checkAndSend, which posts a JSON body through APICNewQuery. The reply reaches onDataArrivalDOM,
 * which either chains Facebook and Twitter sharing or opens WhatsApp, and every path ends in
 * gotoVote, which finishes the screen. Picture picks come back through onActivityResult and are
 * routed by button_id into one of three Uri and base64 slots. The selected category ids in aCat
 * are shared with the inner GridAdapter.
 */
package com.sollelio.querydayapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.google.gson.JsonParser;
import com.sollelio.querydayapp.APIConnection.APIConnectionMethod;
import com.sollelio.querydayapp.dom.Query;
import com.sollelio.querydayapp.helpers.ExpandableHeightGridView;
import com.sollelio.querydayapp.helpers.ImageLoader;
import com.sollelio.querydayapp.social.ShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewQuery extends BaseActivity {
	
	/**
	 * Request codes for the camera, gallery and image-search pickers. onActivityResult switches on
	 * them to decide how to read the returned picture.
	 */
	private static final int CAMERA_REQUEST = 101;
	private static final int SELECT_PICTURE = 102;
	private static final int GOOGLE_IMAGES = 103;
	/**
	 * Which picture slot the next pick fills. It is set in onClick before choosePhotoMode and read
	 * in onActivityResult. new_query_choose_photo_one_one fills img_3,
	 * new_query_choose_photo_one_btn fills img_2_1, and new_query_choose_photo_two fills img_2_2.
	 */
	private int button_id;

	private ShareDialog shareDialog;

	private ImageLoader imageLoader;

	private MyApplication MyApp;

	private ExpandableHeightGridView grid;
	
	private TextView query_limit;

	private LinearLayout step1, step2;

	private EditText question, answer_a, answer_b, url;

	/**
	 * img_3 is the single-photo picture, and img_2_1 and img_2_2 are the two per-answer pictures.
	 * urimg is only scratch space for a gallery pick.
	 */
	private Uri img_2_1, img_2_2, img_3, urimg;

	/**
	 * Read by viewStyleModesAndButtons to choose which containers show. checkAndSend also reads it
	 * to decide which fields are required and which image keys carry data.
	 */
	private int qtype = 1; // 0=no_photo, 1=one_photo, 2=two_photo

	/**
	 * Base64 copies of the picked pictures, which are the values actually sent. An empty string
	 * means no picture, and checkAndSend tests for that with length() < 1.
	 */
	private String b_64_img_2_1 = "", b_64_img_2_2 = "", b_64_img_3 = "";
	
	private Button btn_1_f,btn_2_f,btn_no_f;

	/**
	 * The callbacks compare these references by identity to tell which request a reply belongs to.
	 * Each is replaced every time its request is started.
	 */
	private APIConnection APICNewQuery,APICCat,APICsuggest;
	/**
	 * selectCat is rebuilt on every send. jsonarraycat keeps the category list currently in the
	 * grid, so a suggestion reply can rebuild the grid from it.
	 */
	private JSONArray selectCat = new JSONArray(), jsonarraycat;
	/**
	 * Ids of the chosen categories, in tap order. GridAdapter's click handler caps it at three
	 * entries, and a suggestion is added only while it is empty.
	 */
	private ArrayList<String> aCat = new ArrayList<String>();
	/**
	 * firstStep decides what the publicate and close buttons do. query_public picks access_type
	 * "0" or "2" and picks which sharing path follows the post.
	 */
	private boolean firstStep = true,share_facebook=true,share_twitter=false,query_public=true;
	private TextView publicate,close,answer_a_limit,answer_b_limit;
	private Button photo_1,photo_2,photo_2_1;
	private ImageView clip_a,clip_b,clip_c;
	/**
	 * Set from the server reply once the post succeeds. After that, checkAndSend goes straight to
	 * gotoVote instead of posting again.
	 */
	private Query this_query;
	/**
	 * Kept only so the ShareDialog built after posting can receive the creation bundle.
	 */
	private Bundle savedInstance;
	private APIConnectionPiwik Piwik;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_query);
		savedInstance = savedInstanceState;
		


		this.MyApp = (MyApplication) this.getApplicationContext();
		this.imageLoader = MyApplication.getImageLoader();

		btn_no_f = (Button) findViewById(R.id.new_query_mode_none_photo);
		btn_1_f = (Button) findViewById(R.id.new_query_mode_one_photo);
		btn_2_f = (Button) findViewById(R.id.new_query_mode_two_photo);
		photo_1 = (Button) findViewById(R.id.new_query_choose_photo_one_btn);
		photo_2_1 = (Button) findViewById(R.id.new_query_choose_photo_one_one);
		photo_2 = (Button) findViewById(R.id.new_query_choose_photo_two);
		publicate = (TextView) findViewById(R.id.new_query_txt_publicate);
		step1 = (LinearLayout) findViewById(R.id.new_query_first_container);
		step2 = (LinearLayout) findViewById(R.id.new_query_second_container);
		question = (EditText) findViewById(R.id.new_query_question);
		query_limit = (TextView) findViewById(R.id.new_query_question_count);
		answer_a = (EditText) findViewById(R.id.new_query_answer_a);
		answer_b = (EditText) findViewById(R.id.new_query_answer_b);
		answer_a_limit = (TextView) findViewById(R.id.new_query_answer_a_count);
		answer_b_limit = (TextView) findViewById(R.id.new_query_answer_b_count);
		url = (EditText) findViewById(R.id.new_query_url);
		grid = (ExpandableHeightGridView) findViewById(R.id.categoryGrid);
		grid.setExpanded(true);
		close = (TextView)findViewById(R.id.new_query_close);
		clip_a = (ImageView)findViewById(R.id.new_query_clip_a);
		clip_b = (ImageView)findViewById(R.id.new_query_clip_b);
		clip_c = (ImageView)findViewById(R.id.new_query_clip_c);
		
		findViewById(R.id.new_query_btn_public).setOnClickListener(this);
		findViewById(R.id.new_query_share_facebook).setOnClickListener(this);
		findViewById(R.id.new_query_share_twitter).setOnClickListener(this);
		findViewById(R.id.new_query_btn_whatsapp).setOnClickListener(this);
		btn_no_f.setOnClickListener(this);
		btn_1_f.setOnClickListener(this);
		btn_2_f.setOnClickListener(this);
		photo_1.setOnClickListener(this);
		photo_2_1.setOnClickListener(this);
		photo_2.setOnClickListener(this);
		publicate.setOnClickListener(this);
		clip_a.setOnClickListener(this);
		clip_b.setOnClickListener(this);
		clip_c.setOnClickListener(this);
		close.setOnClickListener(this);
		
		// Sets the categories title as the category label plus the max-categories note, with bold
		// covering characters 0 up to the label's length.
		MyApp.setBoldSpan((TextView)findViewById(R.id.new_query_max_categories_title),getResources().getString(R.string.loc_categorias)+" "+getResources().getString(R.string.new_query_categories_max), 0, getResources().getString(R.string.loc_categorias).length());
		
		// AQUI MOSTRAMOS LOS CARACTERES RESTANTES DE LA PREGUNTA (MAX 100)
		question.addTextChangedListener(new TextWatcher() {

					// Shows 100 minus the current length and is not clamped. For example, 37
					// characters show "63".
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						int a = 100;
						int l = s.toString().length();
						int rest = a - l;
						query_limit.setText(String.valueOf(rest));
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}

				});
		
		// Clearing focus here fires the focus listener below, so finishing the question with Done
		// or Enter can trigger a category suggestion.
		question.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					question.clearFocus();
				}
				// IME_NULL is sent for the enter key. Returning false keeps the default handling.
				if (actionId == EditorInfo.IME_NULL) {
					question.clearFocus();
				}
				return false;
			}
		});
		// Asks the server for a category only when the question loses focus, has text, and the
		// user has not picked any category yet. Any exception is swallowed.
		question.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					if (hasFocus == false) {
						if (question.length()>0 && aCat.isEmpty()) {
							suggestedCat(question.getText().toString());
						}
					}
				} catch (Exception e) {}
			}
		});

		// AQUI MOSTRAMOS LOS CARACTERES RESTANTES DE LA RESPUESTA A (MAX 25)
		answer_a.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					answer_a.clearFocus();
				}
				return false;
			}
		});
		answer_a.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Remaining characters for answer A, for example 25 - 7 = 18.
						int a = 25;
						int l = s.toString().length();
						int rest = a - l;
						answer_a_limit.setText(String.valueOf(rest));
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}

				});

		// AQUI MOSTRAMOS LOS CARACTERES RESTANTES DE LA RESPUESTA B (MAX 25)
		answer_b.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					answer_b.clearFocus();
				}
				return false;
			}
		});
		answer_b.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Same count for answer B, 25 minus the current length.
						int a = 25;
						int l = s.toString().length();
						int rest = a - l;
						answer_b_limit.setText(String.valueOf(rest));
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}

				});

		// Clears the text fields and fills the category grid, either from the app's cached list or
		// from the server.
		iniciateValues();

	}

	@Override
	public void onDestroy() {
		// Detaching the adapter drops the grid's reference to the adapter and its rows before the
		// screen goes away.
		grid.setAdapter(null);
		this_query = null;
		// Clears the app-wide share only if it still points at this screen's dialog. A dialog
		// registered elsewhere is left alone.
		if (MyApp.share == shareDialog) MyApp.setshare(null);
		shareDialog = null;	
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * POSTs {"title": title} to the suggest endpoint. The reply goes through onDataArrivalDOM into
	 * onDataArrival, which rebuilds the grid with the suggested id. A JSON error only prints a
	 * stack trace, and nothing is sent.
	 */
	public void suggestedCat(String title) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("title", title);
			APICsuggest = new APIConnection(this, this,
					APIConnectionMethod.POST, jo, MyApplication.API_URL
							+ "/query/suggest_category/", this, null);
			APICsuggest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dispatches every click registered in onCreate. The mode buttons change qtype and then
	 * restyle the view. The photo buttons record button_id before opening the picker.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_query_txt_publicate:
			// On the first step this only advances. Once firstStep is false, whether from
			// showSecondStep or the private option, the same tap validates and sends.
			if(firstStep) showSecondStep();
			else {
				checkAndSend();
			}
			break;
		case R.id.new_query_close:
			if(firstStep){finish();}else{showFirstStep();}
			break;
		case R.id.new_query_mode_none_photo:
			qtype = 0;
			viewStyleModesAndButtons();
			break;
		case R.id.new_query_mode_one_photo:
			qtype = 1;
			viewStyleModesAndButtons();
			break;
		case R.id.new_query_mode_two_photo:
			qtype = 2;
			viewStyleModesAndButtons();
			break;
		// clip_a and clip_b only preview existing pictures. clip_c previews img_3 when it is set;
		// otherwise it opens the picker for the single-photo slot.
		case R.id.new_query_clip_a:
			MyApp.showBitmapToFullScreen(this, img_2_1, null);
			break;
		case R.id.new_query_clip_b:
			MyApp.showBitmapToFullScreen(this, img_2_2, null);
			break;
		case R.id.new_query_clip_c:
			if(img_3 != null){
				MyApp.showBitmapToFullScreen(this, img_3, null);
			}else{
				button_id = R.id.new_query_choose_photo_one_one;
				choosePhotoMode(0,null);
			}
			break;	
		case R.id.new_query_choose_photo_one_one:
			button_id = R.id.new_query_choose_photo_one_one;
			choosePhotoMode(0,null);
			break;
		// When answer A has text, the image-search choice opens already searching for that text.
		// Otherwise no search term is passed.
		case R.id.new_query_choose_photo_one_btn:
			button_id = R.id.new_query_choose_photo_one_btn;
			if(answer_a.getText().length()>0){
				choosePhotoMode(1,answer_a.getText().toString());
			}else{
				choosePhotoMode(0,null);
			}
			break;
		// Reacts only in two-photo mode. With qtype 0 or 1, the tap does nothing.
		case R.id.new_query_choose_photo_two:
			button_id = R.id.new_query_choose_photo_two;
			if(answer_b.getText().length()>0 && qtype==2){
				choosePhotoMode(1,answer_b.getText().toString());
			}else if(qtype==2){
				choosePhotoMode(0,null);
			}
			break;
		case R.id.new_query_btn_public:
			queryPrivacy(0);
			break;
		case R.id.new_query_btn_whatsapp:
			queryPrivacy(3);
			break;
		case R.id.new_query_share_facebook:
			if(share_facebook){
				share_facebook=false;
				findViewById(R.id.new_query_facebook_tick).setVisibility(View.INVISIBLE);
			}else{
				share_facebook=true;
				findViewById(R.id.new_query_facebook_tick).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.new_query_share_twitter:
			if(share_twitter){
				share_twitter=false;
				findViewById(R.id.new_query_twitter_tick).setVisibility(View.INVISIBLE);
			}else{
				share_twitter=true;
				findViewById(R.id.new_query_twitter_tick).setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Type 0 makes the poll public and type 3 makes it private, shared over WhatsApp; any other
	 * value does nothing. Public turns Facebook sharing back on and sets firstStep so the next
	 * publicate tap goes through showSecondStep. Private sets firstStep false so the next tap
	 * sends at once. If WhatsApp is missing, only a toast is shown and the state is kept.
	 */
	private void queryPrivacy(int type){
		if(type==0){
			query_public=true;
			firstStep=true;
			setFacebookDefault(true);
			findViewById(R.id.new_query_public_query_tick).setVisibility(View.VISIBLE);
			findViewById(R.id.new_query_whatsapp_tick).setVisibility(View.INVISIBLE);
			publicate.setText(getResources().getString(R.string.loc_siguiente));
		}else if(type==3){
			if(!ShareDialog.isPackageInstalled("com.whatsapp", getApplicationContext())){
				Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
			}else{
				query_public=false;
				firstStep=false;
				findViewById(R.id.new_query_whatsapp_tick).setVisibility(View.VISIBLE);
				findViewById(R.id.new_query_public_query_tick).setVisibility(View.INVISIBLE);
				publicate.setText(getResources().getString(R.string.accept));
			}
		}
	}
	
	/**
	 * Keeps share_facebook and its tick icon in step.
	 */
	private void setFacebookDefault(boolean isdefault){
		share_facebook = isdefault;
		findViewById(R.id.new_query_facebook_tick).setVisibility(isdefault?View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Returns to the form. From here, close finishes the screen and publicate moves forward.
	 */
	private void showFirstStep(){
		firstStep = true;
		step1.setVisibility(View.VISIBLE);
		step2.setVisibility(View.GONE);
		close.setText(getResources().getString(R.string.cancel));
		publicate.setText(getResources().getString(R.string.loc_siguiente));
	}
	
/**
 * Shows the sharing options. From here, close goes back and publicate calls checkAndSend.
 */
private void showSecondStep(){
	firstStep = false;
	step1.setVisibility(View.GONE);
	step2.setVisibility(View.VISIBLE);
	publicate.setText(getResources().getString(R.string.accept));
	close.setText(getResources().getString(R.string.back));
	}	

	/**
	 * The list order matches galleryCameraIntent's cases: 0 is the camera, 1 the gallery and 2
	 * image search. btn 0 opens the search empty, btn 1 pre-fills it with search, and any other
	 * btn ignores the choice.
	 */
	public void choosePhotoMode(final int btn,final String search) {
		String[] modes = { getString(R.string.mcamera),
				getString(R.string.mgallery),getString(R.string.google_images) };
		AlertDialog.Builder qalert = new AlertDialog.Builder(this);
		qalert.setTitle(R.string.choose_mode);
		qalert.setItems(modes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int wich) {
				if(btn==0){
					galleryCameraIntent(NewQuery.this,wich, CAMERA_REQUEST,
							SELECT_PICTURE,GOOGLE_IMAGES, false,null);
				}else if(btn==1){
					galleryCameraIntent(NewQuery.this,wich, CAMERA_REQUEST,
							SELECT_PICTURE,GOOGLE_IMAGES, true,search);
				}				
			}
		});
		qalert.show();
	}

	private void galleryCameraIntent(Activity a,int modes, int camera_code,
			int gallery_code,int google_code,boolean google_auto_search,String searchFor) {
		switch (modes) {
		case 0:
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(cameraIntent, camera_code);
			break;
		case 1:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"),
					gallery_code);
			break;
		case 2:
			Intent google = new Intent();
			google.setClass(a, APICGoogleSearch.class);
			google.putExtra("autoSearch", google_auto_search);
			if(google_auto_search){
				google.putExtra("autoSearchString",searchFor);
			}
			startActivityForResult(google, google_code);
			break;
		default:
			break;
		}
	}

	/**
	 * Picture results are handled only with RESULT_OK. Request codes above 5000 go to shareDialog,
	 * when one exists, and return early. The 789 and 567 checks at the end sit outside the
	 * RESULT_OK block, so they run for any result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode>5000 && shareDialog != null){
				 shareDialog.onActivityResult(requestCode,resultCode,data);
				 return;
			 }
			Bitmap photo = null;
			switch (requestCode) {
			case CAMERA_REQUEST:
				// Without EXTRA_OUTPUT the camera only returns a small thumbnail Bitmap in the
				// "data" extra. That thumbnail is what gets stored and encoded; without one the
				// slot is left as it was.
				photo = (data == null || data.getExtras() == null) ? null : (Bitmap) data.getExtras().get("data");
				if (photo != null) {
					Log.e("photo", "ok");
				} else {
					Log.e("photo", "NULL");
					break;
				}
				// Also stores the thumbnail in the shared media store as a JPEG at quality 100,
				// titled "QD_" plus the current millis. Errors from that write are ignored.
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "QD_"+String.valueOf(System.currentTimeMillis()));
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				Uri MURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				try {
					OutputStream outstream = getContentResolver()
							.openOutputStream(MURI);
					photo.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
					outstream.close();
				} catch (FileNotFoundException e) {

				} catch (IOException e1) {

				}
				// The slot keeps the Uri from bitmapToFile, not the media-store Uri. The base64
				// copy comes from the same bitmap.
				MURI = MyApp.bitmapToFile(photo, this,String.valueOf(System.currentTimeMillis()));
				if (photo != null) {
						if (button_id == R.id.new_query_choose_photo_one_one) {
						img_3 = MURI;
						b_64_img_3 = MyApp.decodeFileToBase64(photo);
						viewStyleModesAndButtons();
						} else if (button_id == R.id.new_query_choose_photo_one_btn) {
							img_2_1 = MURI;
							b_64_img_2_1 = MyApp.decodeFileToBase64(photo);
							viewStyleModesAndButtons();
						} else if (button_id == R.id.new_query_choose_photo_two) {
							img_2_2 = MURI;
							b_64_img_2_2 = MyApp.decodeFileToBase64(photo);
							viewStyleModesAndButtons();
						}
				}
				break;
			// Resolves the picked content Uri to a file path, decodes it downscaled to
			// REQUIRED_SIZE and rewrites it through bitmapToFile. Any failure, such as null data
			// or no path, is swallowed and leaves the slot unchanged.
			case SELECT_PICTURE:
				try {
					
					File f;
					urimg = data.getData();
					String dir = MyApplication.getPath(urimg, this);
					
					if (button_id == R.id.new_query_choose_photo_one_one) {
						f = new File(dir);
						photo = imageLoader.decodeFile(f,ImageLoader.REQUIRED_SIZE);
						urimg = MyApp.bitmapToFile(photo, this,String.valueOf(System.currentTimeMillis()));
						b_64_img_3 = MyApp.decodeFileToBase64(photo);
						img_3 = urimg;
						viewStyleModesAndButtons();
					} else if (button_id == R.id.new_query_choose_photo_one_btn) {
						f = new File(dir);
						photo = imageLoader.decodeFile(f,ImageLoader.REQUIRED_SIZE);
						urimg = MyApp.bitmapToFile(photo, this,String.valueOf(System.currentTimeMillis()));
						b_64_img_2_1 = MyApp.decodeFileToBase64(photo);
						img_2_1 = urimg;
						viewStyleModesAndButtons();
					} else if (button_id == R.id.new_query_choose_photo_two) {
						f = new File(dir);
						photo = imageLoader.decodeFile(f, ImageLoader.REQUIRED_SIZE);
						urimg = MyApp.bitmapToFile(photo, this,String.valueOf(System.currentTimeMillis()));
						b_64_img_2_2 = MyApp.decodeFileToBase64(photo);
						img_2_2 = urimg;
						viewStyleModesAndButtons();
					}
				} catch (Exception e) {}
				break;
				
			case GOOGLE_IMAGES:
				Uri uri = data.getParcelableExtra("URI");
				Uri uri_xl = data.getParcelableExtra("URI_XL");


				try{
					File f = new File(uri_xl.toString().replace("file://", ""));	
                    photo = imageLoader.decodeFile(f,ImageLoader.REQUIRED_SIZE);
                    // The slot stores uri_xl only when decoding it did not throw. Otherwise uri
                    // still holds the plain "URI" result decoded in the catch.
                    uri = uri_xl;
				}catch(RuntimeException e){
					File f = new File(uri.toString().replace("file://", ""));
					photo = imageLoader.decodeFile(f,ImageLoader.REQUIRED_SIZE);
				}catch(Exception e){
					File f = new File(uri.toString().replace("file://", ""));
					photo = imageLoader.decodeFile(f,ImageLoader.REQUIRED_SIZE);
				}
				
				if (photo != null) {
					if (button_id == R.id.new_query_choose_photo_one_one) {
						b_64_img_3 = MyApp.decodeFileToBase64(photo);
						img_3 = uri;
						viewStyleModesAndButtons();
					}else if (button_id == R.id.new_query_choose_photo_one_btn) {
						b_64_img_2_1 = MyApp.decodeFileToBase64(photo);
						img_2_1 = uri;
						viewStyleModesAndButtons();
					}else if (button_id == R.id.new_query_choose_photo_two) {
						b_64_img_2_2 = MyApp.decodeFileToBase64(photo);
						img_2_2 = uri;
						viewStyleModesAndButtons();
					}
				}
				break;
			}
		}
		
		// 789 is the Twitter chooser from shareTwitter and 567 the WhatsApp chooser from
		// onDataArrivalDOM. Either one ends the flow whatever the user did there.
		if(requestCode==789){
			gotoVote(this_query);
		}
		
		if(requestCode==567){
			gotoVote(this_query);
		}
	}

	@Override
	public void onDataArrivalDOM(APIConnection apiConnection, Reader Rest,
			int HttpResponseCode) {
		// Only the new query response is handled here. A public query shares to Facebook first,
		// with Twitter chained from the Facebook callback, or goes straight to gotoVote when no
		// share is chosen. A private query copies its URL and opens the WhatsApp chooser with
		// request 567.
		// The suggestion's URL holds "/query/", so its reply comes here as a Reader; it is handed
		// on as JSON to onDataArrival, where it is handled.
		if(apiConnection == APICsuggest){
			JSONObject jo = null;
			try { jo = new JSONObject(new JsonParser().parse(Rest).toString()); } catch (Exception e) {}
			onDataArrival(apiConnection, jo, null, HttpResponseCode);
			return;
		}
		checkHttpStatus(HttpResponseCode,Rest);
		// checkAndSend disabled the button while the post was pending, so it is re-enabled on any
		// reply.
		publicate.setClickable(true);
		if(onDataArrivalStatus()){
			if(apiConnection == APICNewQuery){
				// The reply is read as a Query, and its title and q_url feed the share text.
				// Keeping it also stops checkAndSend from posting twice.
				this_query = MyApp.gson.fromJson(Rest, Query.class);
				if(query_public){
					// Facebook takes precedence. When both are chosen, Twitter runs only later,
					// from the Facebook callback in getFbCallBack.
					if(share_facebook || share_twitter){
						if(share_facebook){
							// The dialog is also registered on MyApp. It is cleared there after
							// a successful publish, or when this screen is destroyed.
							shareDialog = new ShareDialog(null, this, this_query.title, this_query.q_url, savedInstance, null, getFbCallBack(),false);
							MyApp.setshare(shareDialog);
						}else if(share_twitter){
							shareTwitter(this_query.title,this_query.q_url);
						}
					}else{
						gotoVote(this_query);
					}
				}else{
					// A private poll only travels as its URL. The URL is put on the clipboard and
					// offered to WhatsApp, and the chooser result, request 567, leads to gotoVote.
					putTextClipBoard(this_query.q_url);
					Intent waIntent = new Intent(Intent.ACTION_SEND);	
					waIntent.setType("text/plain");
					waIntent.setPackage("com.whatsapp");
					waIntent.putExtra(Intent.EXTRA_TEXT, this_query.q_url);
					startActivityForResult(Intent.createChooser(waIntent, getResources().getText(R.string.choose_option)),567);
				}
			}
		}
		
	}

	@Override
	public void onDataArrival(APIConnection conxMstv,
			final JSONObject mJSONObject, final JSONArray mJSONArray,
			int HttpResponseCode) {
		// The super call runs before the status check below. publicate is re-enabled here because
		// suggestion and category replies also land in this method.
		super.onDataArrival(conxMstv, mJSONObject, mJSONArray, HttpResponseCode);	
		publicate.setClickable(true);
		// Code 0 shows the no-connection dialog instead of touching the grid.
		if (HttpResponseCode == 0) {
			MyApp.showDialog(this, 0, 0 ," ", getResources().getString(R.string.no_internet_connection)).show();
		}else if (onDataArrivalStatus()) {
			// Rebuilds the grid from jsonarraycat in suggestion mode with the reply's category_id.
			// If the list is still null, getCount makes the grid empty. If the reply could not be
			// parsed, getString fails, the exception is swallowed and the grid is left as it was.
			if(conxMstv == APICsuggest){
				try {
					GridAdapter ga = new GridAdapter(this,jsonarraycat,mJSONObject.getString("category_id"));
					grid.setAdapter(ga);
				} catch (JSONException e) {
				} catch(Exception e1){}
					
			}else if(conxMstv == APICCat) {
				try {
					// The fetched list is also kept in jsonarraycat, so a later suggestion can
					// rebuild the grid from it.
					GridAdapter ga = new GridAdapter(this,mJSONArray);
					jsonarraycat = mJSONArray;
					grid.setAdapter(ga);
				} catch (Exception e) {}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void putTextClipBoard(String text){
		// Below Honeycomb, only the older text ClipboardManager exists. From Honeycomb on, the
		// text goes in as a plain-text ClipData. The toast shows in both cases.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(this.CLIPBOARD_SERVICE); 
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(this.CLIPBOARD_SERVICE); 	
			android.content.ClipData clip = android.content.ClipData.newPlainText("simple text",text);
			clipboard.setPrimaryClip(clip);
		}
	Toast.makeText(this, "Url de la Query copiada en porta papeles", Toast.LENGTH_LONG).show();	  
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
	 * Sends a GET to the tracking URL for this window, clears the text fields and Uri slots, and
	 * hands the posted query to the application. It then closes the screen. Every successful path
	 * after posting ends here.
	 */
	private void gotoVote(Query query){
		Piwik = new APIConnectionPiwik(APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/window/new_query/"), this);
		Piwik.execute();
		question.setText("");
		answer_a.setText("");
		answer_b.setText("");
		img_2_1 = null;
		img_2_2 = null;
		img_3 = null;
		url.setText("");
		MyApp.setAfterNewQuery(true);
		MyApp.setAfterNewQueryDetails(query);
		finish();
	}
	
	/**
	 * When the Twitter app is missing, the flow skips straight to gotoVote. Otherwise the text is
	 * title + " #QueryDay " + link, so "Tea or coffee?" with link L becomes "Tea or coffee?
	 * #QueryDay L". The chooser's return, request 789, then calls gotoVote.
	 */
	private void shareTwitter(String msg,String link){
		if(!ShareDialog.isPackageInstalled("com.twitter.android", this)){
			gotoVote(this_query);
		}else{
			Intent waIntent = new Intent(Intent.ACTION_SEND);	
			waIntent.setType("text/plain").setPackage("com.twitter.android");
			waIntent.putExtra(Intent.EXTRA_TEXT, msg+" #QueryDay "+link);
			startActivityForResult(Intent.createChooser(waIntent, getResources().getText(R.string.choose_option)), 789);
		}

	
	}
	
	/**
	 * Either outcome of the Facebook post moves on to Twitter, when chosen, or to gotoVote, so a
	 * failed post does not stop the flow. Error code 200 also asks shareDialog for permissions
	 * first. Only success clears the app-wide share reference.
	 */
	private Request.Callback getFbCallBack() {
		return new Request.Callback() {
		@Override
		public void onCompleted(Response response) {
			FacebookRequestError error = response.getError();
		   	 if(error != null){
		   		if(error.getErrorCode() == 200) shareDialog.askForPermissions();
		   		if(share_twitter){ shareTwitter(this_query.title,this_query.q_url); }else{	gotoVote(this_query); }
		   	 }else {
		   		 if(share_twitter){shareTwitter(this_query.title,this_query.q_url); }else{ gotoVote(this_query); }
		   		 Log.d("FACEBOOK", "Published OK");
		   		 Toast.makeText(getApplicationContext(),"Published OK", Toast.LENGTH_LONG).show();
		   		 MyApp.setshare(null);
			     }
		 	}
		  };
		}
	
	
	/**
	 * aCat is cleared so no earlier pick carries over. Categories cached on the application are
	 * used when present; otherwise they are fetched, and onDataArrival fills the grid from the
	 * APICCat reply.
	 */
	public void iniciateValues() {
		aCat.clear();
		question.setText("");
		answer_a.setText("");
		answer_b.setText("");
		
		if(MyApp.getAllCategories() != null){
			try{
	    		GridAdapter ga = new GridAdapter(this,MyApp.getAllCategories());
	    		jsonarraycat = MyApp.getAllCategories();
	    		grid.setAdapter(ga);
	    	}catch(Exception e1){}
		}else{
	    	APICCat = new APIConnection(this, this,
					APIConnectionMethod.GET,
					null, MyApplication.API_URL
							+ "/categories/", this,
					 "", 3600); // cache 1 hora
			APICCat.execute();
		}

	}
	
	/**
	 * Shows one cell per category object, using its "name", "icon_off" and "icon_on". It reads and
	 * changes the outer aCat directly, so the selection lives outside the adapter. The second
	 * constructor marks one id as suggested.
	 */
	@SuppressLint("InflateParams")
	private class GridAdapter extends BaseAdapter {

		private Activity activity;
		private JSONArray mjasonArray;
		private LayoutInflater inflater = null;
		/**
		 * Scratch object shared by getView and the click listeners. Each listener re-reads its own
		 * position into it before use, so a later bind does not change which category a tap acts
		 * on.
		 */
		private JSONObject jo = new JSONObject();
		public ImageLoader imageLoader;
		/**
		 * True until the suggested id's row is first bound. getView then turns it off, so the
		 * suggestion is applied at most once per adapter.
		 */
		private boolean suggested = false;
		private String mCatId;
		

		public GridAdapter(Activity a, JSONArray ajasonArray) {
			 suggested = false;
			mjasonArray = ajasonArray;
			activity = a;
			imageLoader = MyApplication.getImageLoader();
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public GridAdapter(Activity a, JSONArray ajasonArray,String catId) {
			suggested = true;
			mjasonArray = ajasonArray;
			activity = a;
			mCatId = catId;
			imageLoader = MyApplication.getImageLoader();
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// A null list gives an empty grid instead of an exception.
			return mjasonArray != null ? mjasonArray.length() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled cell when one is given. Each bind loads the off icon, then the on
		 * icon and blue text when the id is in aCat. Any JSON or other error only prints a stack
		 * trace, and the cell is returned anyway.
		 */
		public View getView(final int position, View vi, ViewGroup parent) {
			if (vi == null) {
				vi = inflater.inflate(R.layout.new_query_category, null, false);
			}
			final ImageView img = (ImageView) vi.findViewById(R.id.grid_img);
			final TextView btn = (TextView) vi.findViewById(R.id.grid_btn);
			try {
				jo = mjasonArray.getJSONObject(position);
				btn.setText(MyApp.getJsonString(jo, "name"));
				MyApp.load_image(activity, imageLoader, img, null,MyApplication.API_URL_SERVER + MyApp.getJsonString(jo, "icon_off"), 0, false);
				// The suggestion is taken once, when its row is first bound, and only while nothing
				// is picked, so it never replaces a pick. Each bound row shows whether it is picked.
				if (suggested) {
					if (jo.getString("id").equals(mCatId)) {
						suggested = false;
						if (aCat.isEmpty()) aCat.add(mCatId);
					}
				}
				if (lookId(jo.getString("id"))) {
					btn.setTextColor(getResources().getColor(R.color.light_blue));
					MyApp.load_image(activity, imageLoader, img, null,MyApplication.API_URL_SERVER + MyApp.getJsonString(jo, "icon_on"), 0, false);
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// A tap on an unselected id adds it only while fewer than three are chosen. A tap on a
			// selected id removes it. With aCat ["4","9","12"], tapping "7" does nothing and
			// tapping "9" removes it.
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						jo = mjasonArray.getJSONObject(position);
						if(DEBUG){System.out.println(jo);}
						final String id = jo.getString("id");
						if (!lookId(id)) {
							if (aCat.size() < 3) {
								btn.setTextColor(getResources().getColor(R.color.light_blue));
								MyApp.load_image(activity, imageLoader, img, null,MyApplication.API_URL_SERVER + MyApp.getJsonString(jo, "icon_on"), 0, false);
								aCat.add(id);
							}
						} else {
							btn.setTextColor(getResources().getColor(R.color.new_query_cat_font_off));
							MyApp.load_image(activity, imageLoader, img, null,MyApplication.API_URL_SERVER + MyApp.getJsonString(jo, "icon_off"), 0, false);
							aCat.remove(id);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
					if(DEBUG){System.out.println("ARRAY : "+String.valueOf(aCat));}
				}
			});
			return vi;
		}

		/**
		 * Linear scan with equals over aCat. The list holds at most three ids, so the cost is
		 * small.
		 */
		private boolean lookId(String value) {
			boolean found = false;
			for (int i = 0; i < aCat.size(); i++) {
				if (aCat.get(i).equals(value)) {
					found = true;
				}
			}
			return found;
		}
	}

	/**
	 * Checks run in order and the first failure shows a toast and returns. The question is always
	 * required. Mode 1 needs the picture and both answers, mode 2 needs both pictures, and mode 0
	 * needs both answers. The URL and categories are checked after that.
	 */
	private void checkAndSend() {
			if(this_query != null){
				gotoVote(this_query);return;
			}
			if (question.getText().toString().length() < 1) {
				setToast(getResources().getString(R.string.new_query_flag_question));
				return;
			}
			if (qtype == 1 && b_64_img_3.length() < 1) {
				setToast(getResources().getString(R.string.new_query_flag_image));
				return;
			}
			if (qtype == 1 && (answer_b.length() < 1 || answer_a.length() < 1)) {
				setToast(getResources().getString(R.string.new_query_flag_respuesta));
				return;
			}
			if (qtype == 2 && (b_64_img_2_1.length() < 1 || b_64_img_2_2.length() < 1)) {
				setToast(getResources().getString(R.string.new_query_flag_two_image));
				return;
			}
			if (qtype == 0 && (answer_a.length() < 1 || answer_b.length() < 1)) {
				setToast(getResources().getString(R.string.new_query_flag_answer_image));
				return;
			}
			if (url.getText().length()>0){
				{ if(!url.getText().toString().startsWith("http://") && !url.getText().toString().startsWith("https://")){ url.setText("http://"+url.getText().toString());
						
				}
			}
			if(!Patterns.WEB_URL.matcher(url.getText().toString().replace(" ", "")).matches()){
					setToast("Escriba una URL v\u00e1lida");
			return;
					}
			
			}
			// Only public polls must have a category. Private polls may go out with an empty list.
			if (query_public) {
				if (aCat.size() < 1) {
					setToast(getResources().getString(R.string.new_query_flag_category));
					return;
				}
			}
			try {
				// Blocks a second send while this one is pending. The reply callbacks re-enable
				// it, and so do both catch blocks if building the request fails.
				publicate.setClickable(false);
			// The categories are sent as objects, for example ids "4" and "9" become
			// [{"id":"4"},{"id":"9"}]. The array is built afresh for each send.
			selectCat = new JSONArray();
			for (int i = 0; i < aCat.size(); i++) {
				JSONObject j = new JSONObject();
				selectCat.put(j.put("id",aCat.get(i)));
				
			}
			JSONObject jason = new JSONObject();
			jason.put("title", question.getText().toString());
			jason.put("categories", selectCat);
			jason.put("url", url.getText().toString().replace(" ", ""));
			// The image keys are always sent: an unused key goes as "", and only the keys matching
			// qtype carry base64 data.
			if (qtype == 0) {
				jason.put("image", "");
				jason.put("choiceA_image", "");
				jason.put("choiceB_image", "");
			}
			if (qtype == 1) {
				jason.put("image",b_64_img_3);
				jason.put("choiceA_image", "");
				jason.put("choiceB_image", "");
			}
			if (qtype == 2) {
				jason.put("image", "");
				jason.put("choiceA_image",b_64_img_2_1);
				jason.put("choiceB_image",b_64_img_2_2);
			}
			// Empty answer fields go as "", which happens in two-photo mode, where answers are not
			// required.
			String a = "", b = "";
			if (answer_a.getText().length() > 0) {
				a = answer_a.getText().toString();
			}
			if (answer_b.getText().length() > 0) {
				b = answer_b.getText().toString();
			}
			jason.put("choiceA_name", a);
			jason.put("choiceB_name", b);
			// access_type is sent as a string, "0" for public and "2" for private.
			if(query_public){
				jason.put("access_type", "0");
			}else{
				jason.put("access_type", "2");
			}
			APICNewQuery = new APIConnection(this, this,
					APIConnectionMethod.POST, jason, MyApplication.API_URL
							+ "/query/", this,
							getResources().getString(R.string.loc_publicando_query));
			APICNewQuery.execute();
			} catch (JSONException e) {
				publicate.setClickable(true);
			} catch (Exception e) {
				publicate.setClickable(true);
			}
	}

	/**
	 * Hides both picture containers first, so only the one for the current qtype ends up visible.
	 * It then highlights the active mode button. Picture picks call it again to refresh the
	 * preview icons: a tick on clip_c once img_3 exists, and clip_a or clip_b only when their slot
	 * has a picture.
	 */
	public void viewStyleModesAndButtons() {
		findViewById(R.id.new_query_one_photo_container).setVisibility(View.GONE);
		findViewById(R.id.new_query_two_photos_container).setVisibility(View.GONE);
		
		final int txt_on = Color.WHITE;
		final int txt_off = getResources().getColor(R.color.vote_btn_bg);
		final int btn_on = R.drawable.btn_on_no_radius;
		final int btn_off = R.drawable.btn_off_no_radius;
		
		if (qtype == 0) {
			btn_no_f.setBackgroundResource(btn_on);
			btn_no_f.setTextColor(txt_on);
			btn_1_f.setTextColor(getResources().getColor(R.color.med_gray));
			btn_1_f.setBackgroundResource(btn_off);
			btn_1_f.setTextColor(txt_off);
			btn_2_f.setBackgroundResource(btn_off);
			btn_2_f.setTextColor(txt_off);
			clip_a.setVisibility(View.INVISIBLE);
			clip_b.setVisibility(View.INVISIBLE);
		} else if (qtype == 1) {
			findViewById(R.id.new_query_one_photo_container).setVisibility(View.VISIBLE);
			findViewById(R.id.new_query_two_photos_container).setVisibility(View.GONE);
			
			btn_no_f.setBackgroundResource(btn_off);
			btn_no_f.setTextColor(txt_off);
			btn_1_f.setBackgroundResource(btn_on);
			btn_1_f.setTextColor(txt_on);
			btn_2_f.setBackgroundResource(btn_off);
			btn_2_f.setTextColor(txt_off);
			clip_a.setVisibility(View.INVISIBLE);
			clip_b.setVisibility(View.INVISIBLE);
			
			if(img_3 != null){
				clip_c.setImageResource(R.drawable.invite_tick_blue);
			}
			
		} else if (qtype==2) {
			findViewById(R.id.new_query_one_photo_container).setVisibility(View.GONE);
			findViewById(R.id.new_query_two_photos_container).setVisibility(View.VISIBLE);
			
			btn_no_f.setBackgroundResource(btn_off);
			btn_no_f.setTextColor(txt_off);
			btn_1_f.setBackgroundResource(btn_off);
			btn_1_f.setTextColor(txt_off);
			btn_2_f.setBackgroundResource(btn_on);
			btn_2_f.setTextColor(txt_on);
			if(img_2_1 != null){
				clip_a.setVisibility(View.VISIBLE);
			}else{ clip_a.setVisibility(View.INVISIBLE); }
			if(img_2_2 != null){
				clip_b.setVisibility(View.VISIBLE);
			}else{ clip_b.setVisibility(View.INVISIBLE); }
		}
	}
	
	/**
	 * Shows msg for Toast.LENGTH_LONG. checkAndSend uses it for each failed check.
	 */
	private void setToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

}
