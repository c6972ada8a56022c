/*
 * Shows a user's profile: a header with name, location, description, avatar and background images
 * and five counted tabs, above a paged list of that user's queries, votes, favorites, followers or
 * following. On start iniciateValues requests the basic info, whose arrival runs printUserInfo;
 * that fills the header and then goList loads page 1 of the active tab, while tab taps reload page
 * 1 and scrolling to the end fetches further pages through goForMore. Every response comes back to
 * onDataArrival, which tells requests apart by comparing the connection with the field that
 * started it. The fields actualMode, actualPage, mPageCount, lookingForMore and allEntries carry
 * the list state between these steps. Modes 0 to 2 use LazyHomeAdapter and modes 3 and 4 use
 * LazyFollAdapter; the fragment also handles avatar and background uploads and follow toggles.
 */
package com.sollelio.querydayapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollelio.querydayapp.helpers.ImageLoader;
import com.sollelio.querydayapp.interfaces.FragmentProfileInterface;
import com.sollelio.querydayapp.interfaces.LazyFollAdapterInterface;

import java.io.File;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for every APIConnection it starts, and for the list adapters, which
 * report query deletion and row follow toggles back through the two interfaces.
 */
public class FragmentProfile extends BaseFragment implements FragmentProfileInterface , LazyFollAdapterInterface {
 
	private MyApplication MyApp;
	
	/**
	 * Holds the follow request started from a list row; its response only hides the dialog, unlike
	 * apiCFollowUser, which is sent from the header button.
	 */
	private APIConnection APICFollowUser;
	/**
	 * Index of the first visible row, saved in onPause and restored in onStart.
	 */
	private int lvPos=0;
	private Context cxt;
	/**
	 * Set in onPause; while it is true, the next printUserInfo skips goList once, so returning to
	 * the fragment reuses the loaded list instead of fetching page 1 again.
	 */
	private boolean fromStack = false;
	/**
	 * Each field keeps the latest connection of its kind; onDataArrival matches responses by
	 * reference, so a field must be reassigned before each execute.
	 */
	private APIConnection apiCBasicInfo, apiCQuery, apiCVote, apiCFav, apiCFoll, apiCIfoll, APICDeleteQuery;
	/**
	 * Last basic-info response. Null means nothing is loaded yet, which makes onStart fetch it;
	 * APICIFollUser also edits it in place.
	 */
	private JSONObject myJasonInfo;
	private ListView lv;
	private View lv_header, lv_footer;
	public ImageLoader imageLoader;
	private ImageView cfg, eprofile, bg, award;
	/**
	 * Connection for pages after the first, for whichever tab is active.
	 */
	private APIConnection apiCNext;
	private Button btn_q, btn_v, btn_f, btn_foll, btn_ifoll, follow, follow_list;
	private LinearLayout cont_cfg, cont_foll, cont_awards, cont_inbox;
	private TextView name, desc, street;
	private RelativeLayout FollowOverlay;
	/**
	 * allEntries holds the rows shown, thisEntry the last page fetched, and array_ids the server's
	 * id_list that is passed to LazyHomeAdapter.
	 */
	private JSONArray allEntries, thisEntry, array_ids;
	
	private LazyHomeAdapter lazyHomeAdapter;
    private LazyFollAdapter lazyFollAdapter;
    
    /**
     * True while a page request is pending or before page 1 has arrived; it blocks goForMore from
     * sending duplicate requests.
     */
    boolean lookingForMore=true;
	
	/**
	 * actualPage is the 1-based page last loaded, mPageCount is the server's page_count, and
	 * actualMode is the active tab as an index into modes.
	 */
	private int actualPage=0, mPageCount=0, actualMode=1;
	
	private static final int PROFILE_EDITED =2 ;
	
	private APIConnectionPiwik Piwik;
	
	private boolean itsme=false, ifollow=false;

	/**
	 * These values index modes and match the case numbers in btnColor; actualMode below 3 means a
	 * home-style list, and above 2 means a follow list.
	 */
	private int M_QUERY=0, M_VOTE=1, M_FAVORITE=2, M_FOLL=3, M_IFOLL=4;
	
	/**
	 * Request codes for the image pickers; their results are handled in onActivityProfileResult.
	 */
	private static final int CAMERA_REQUEST_FRAG_PROFILE = 3001, SELECT_PICTURE_FRAG_PROFILE = 3002, GOOGLE_IMAGES_FRAG_PROFILE = 3003;
	/**
	 * URL path segment for each mode, e.g. mode 3 gives /user/<id>/followers/page/1/.
	 */
	private String[] modes = {"queries", "votes", "favorites", "followers", "following"};
	private String user_id="";
	
	private APIConnection APICSendPhoto, apiCFollowUser;
	/**
	 * Header image (eprofile or bg) that the current view or change action targets; sendImage
	 * picks the JSON key from it.
	 */
	private View view_selected;	
	
	/**
	 * Must run before onActivityCreated to take effect; activeTab is used as an index into modes,
	 * so it has to be 0 to 4.
	 */
	public void setFragmentProfile(String muser_id, int activeTab){
		user_id=muser_id;
		actualMode=activeTab;
	}
	
	@SuppressLint("InflateParams") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (container != null) container.removeAllViews();
		View vi;
		// Reuses the fragment's existing view when there is one instead of inflating a new layout.
		if (getView()==null) vi= inflater.inflate(R.layout.profile, container, false);
		else vi =  getView();
		
		
		lv = (ListView)vi.findViewById(R.id.profile_list); //LIST
		
		//HEADER
			if (lv_header==null) lv_header = getActivity().getLayoutInflater().inflate(R.layout.profile_header, null, false);
		 	lv.addHeaderView(lv_header);
		
		//FOOTER (loader)
			if (lv_footer==null) lv_footer = getActivity().getLayoutInflater().inflate(R.layout.footer_loader, null, false);
		 	lv.addFooterView(lv_footer);
		
		imageLoader = MyApplication.getImageLoader();
		
		//APPLICATION
			MyApp = (MyApplication)getActivity().getApplicationContext();      
		
		//INICIALIZAR
			cfg = ((ImageView)lv_header.findViewById(R.id.profile_img_cfg));
	 		btn_q= ((Button)lv_header.findViewById(R.id.profile_btn_queries));
	 		btn_v= ((Button)lv_header.findViewById(R.id.profile_btn_votes));
	 		btn_f= ((Button)lv_header.findViewById(R.id.profile_btn_favorite));
	 		btn_foll= ((Button)lv_header.findViewById(R.id.profile_btn_follower));
	 		btn_ifoll= ((Button)lv_header.findViewById(R.id.profile_btn_following));
			
	 		eprofile= ((ImageView)lv_header.findViewById(R.id.profile_img_photo));
	 		bg= ((ImageView)lv_header.findViewById(R.id.profile_bg));
	 		name = ((TextView)lv_header.findViewById(R.id.profile_name));
	 		street = ((TextView)lv_header.findViewById(R.id.profile_street));
	 		desc = ((TextView)lv_header.findViewById(R.id.profile_description));
	 		follow = ((Button)lv_header.findViewById(R.id.profile_img_followhim));
	 		follow_list = ((Button)lv_header.findViewById(R.id.profile_img_followhim_list));
	 		award = ((ImageView)lv_header.findViewById(R.id.profile_img_awards));

	 		cont_cfg = ((LinearLayout)lv_header.findViewById(R.id.profile_img_cfg_container));
	 		cont_foll = ((LinearLayout)lv_header.findViewById(R.id.profile_img_followhim_container));
	 		cont_awards = ((LinearLayout)lv_header.findViewById(R.id.profile_img_awards_container));
	 		cont_inbox = ((LinearLayout)lv_header.findViewById(R.id.profile_img_inbox_container));
	 		
	 		FollowOverlay= ((RelativeLayout)lv_header.findViewById(R.id.profile_no_follow_overlist)); 
		
		return vi;
	}
	
	@SuppressLint("InflateParams")
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {  
		super.onActivityCreated(savedInstanceState);
		
		//onClick events
			follow_list.setOnClickListener(this);
			btn_q.setOnClickListener(this);
			btn_v.setOnClickListener(this);
			btn_f.setOnClickListener(this);
			btn_foll.setOnClickListener(this);
			btn_ifoll.setOnClickListener(this);
			cfg.setOnClickListener(this);
			bg.setOnClickListener(this);
			eprofile.setOnClickListener(this);
			follow.setOnClickListener(this);
			award.setOnClickListener(this);
			cont_cfg.setOnClickListener(this);
			cont_foll.setOnClickListener(this);
			cont_awards.setOnClickListener(this);
			cont_inbox.setOnClickListener(this);
			
		// Stays true until the first page arrives, so scroll events cannot start paging early.
		lookingForMore=true;
		
		// A null or empty id (the default, when setFragmentProfile was not called) means the
		// user's own profile. setFragmentProfile must run before this point to show anyone else.
		if(user_id==null || user_id.equals("")){
			user_id = MyApp.my_id;
		}
		if(user_id.equals(MyApp.my_id)){
			itsme = true;
		}else{
			itsme = false;
		}
		// The inbox shortcut appears only on the user's own profile.
		cont_inbox.setVisibility(itsme ? View.VISIBLE : View.GONE);

		AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {

		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem,
		    		int visibleItemCount, int totalItemCount) {
		    		// Paging rules: the own profile always pages; another user's profile pages in
		    		// every tab except votes, and pages votes only while followed, matching the
		    		// overlay that hides them otherwise.
		    		if(user_id.equals(MyApp.my_id))
		    		{
		    			goForMore(firstVisibleItem,visibleItemCount,totalItemCount);
		    		}else{
		    			if(actualMode!=M_VOTE){
		    				goForMore(firstVisibleItem,visibleItemCount,totalItemCount);
		    			}else if(ifollow){
		    				goForMore(firstVisibleItem,visibleItemCount,totalItemCount);
		    			}
		    		}
		    }

		};

		lv.setOnScrollListener(scroll);
		// Both adapters are built here, and the list switches between them in onListFollType and
		// onListHomeType.
		lazyFollAdapter = new LazyFollAdapter(getActivity(), cxt, allEntries, false, this);
		lazyFollAdapter.setProfile(true);
		lazyFollAdapter.setMyInterface(this);
		lazyHomeAdapter = new LazyHomeAdapter(getActivity(), cxt, allEntries);
		lazyHomeAdapter.setInterface(this);
		// Highlights the tab stored in actualMode, which setFragmentProfile may have set.
		btnColor();
		
	}
	
	/**
	 * Fires when the last visible row is the last row, footer included: e.g. first 10 and visible
	 * 5 with total 15 gives 15 == 15. The flag is set before the request so later scroll events do
	 * nothing. A page is requested only while actualPage+1 <= mPageCount; with page_count 3 and
	 * actualPage 3 nothing is sent and the flag stays true until a tab reloads page 1.
	 */
	private void goForMore(int firstVisibleItem, int visibleItemCount, int totalItemCount){
		int lastInScreen = firstVisibleItem + visibleItemCount;
	    if((lastInScreen == totalItemCount) && !(lookingForMore)){ 
	    	lookingForMore = true;
	    	
	    	 if((actualPage+1)<=mPageCount){
	    		 actualPage++;
	    		 
	    		if(DEBUG) System.out.println(MyApplication.API_URL+"/user/"+user_id+"/"+modes[actualMode]+"/page/"+String.valueOf(actualPage)+"/");
	    		apiCNext = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/"+user_id+"/"+modes[actualMode]+"/page/"+String.valueOf(actualPage)+"/", getActivity(), "", 60);
	    		apiCNext.execute();
	    	}
	    }
	}
	
	@Override
	public void onDestroyView(){
		// Detaches the adapter and drops the header and footer so the next onCreateView inflates
		// new ones; lazyFollAdapter is built again in onActivityCreated.
		lv.setAdapter(null);
		lazyFollAdapter = null;
		lv_header = null;
		lv_footer = null;
		super.onDestroyView();

	}
	
	@Override
	public void onPause() {
		// Remembers the scroll position and marks the loaded data as reusable for onStart.
		lvPos = lv.getFirstVisiblePosition();
		fromStack=true;
		super.onPause();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// On first start the info is fetched; afterwards the header is redrawn from the cached
		// JSON, the current entries are bound again without network, and the saved position is
		// restored.
		if(myJasonInfo==null){
			iniciateValues();
		}else{
			printUserInfo(myJasonInfo);
			goListNoRefresh();
			lv.setSelection(lvPos);
		}
		
		btnColor();
		
	}
	
	
	/**
	 * The order of the items must match the cases 0 to 3 in startMode; this local modes array
	 * hides the field of the same name.
	 */
	public void showOptionsDialog(){
		 String[] modes = { 
				 getString(R.string.edit_profile), 
				 getString(R.string.edit_profile_suggest), 
				 getString(R.string.edit_profile_about), 
				 getString(R.string.loc_config_notif), 
		 
		 }; 
		
		 AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity()); 
		 qalert.setTitle(R.string.profile_configuration); 
		 qalert.setItems(modes,  new DialogInterface.OnClickListener() { 
		     public void onClick(DialogInterface dialog, int wich) { 
		    	 //callback
		    	 startMode(wich);
		     } 
		 }); 
		 qalert.show(); 
	}
	
	
	/**
	 * 0 opens EditProfile with the loaded profile JSON, so myJasonInfo must be non-null; 1 opens a
	 * mail chooser to the suggestion address; 2 opens the about page; 3 shows notification
	 * options.
	 */
	private void startMode(int wich){
        
        switch(wich){ 
        case 0: 
        	Intent i = new Intent().setClass(getActivity(), EditProfile.class);
			i.putExtra("json",myJasonInfo.toString());
			startActivity(i);
        	break;
        case 1: 
        	String mailTo = getActivity().getResources().getString(R.string.suggest_email);
 	        Intent email_intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto",mailTo, null));

 	        email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.suggest_title));
 	        email_intent.putExtra(android.content.Intent.EXTRA_TEXT, " ");
 	        
 	        startActivity(Intent.createChooser(email_intent," "));
        	break;
        case 2: 
        	Uri webpage = Uri.parse(getActivity().getResources().getString(R.string.about_website)); 
        	startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, webpage)," "));
        	break;
        case 3:	
        	MyApp.showNotificationsOptions(getActivity());
			break;
        } 
	}
	
	
	@Override
	public void onClick(View v) {
		// Several ids share one case because a button and its surrounding container do the same
		// thing.
		switch(v.getId()){
		case R.id.profile_img_followhim_list:
		case R.id.profile_img_followhim_container:
		case R.id.profile_img_followhim:
			// A followed user is unfollowed by sending "0"; otherwise "1" follows them.
			if(ifollow){
				APICIFollUser("0");
			}else{
				APICIFollUser("1");
			}
		break;
		case R.id.profile_bg:
			view_selected = bg;
			// On the own profile the user chooses between viewing and changing the image; on
			// others only full-screen viewing (mode 0) is offered.
			if(user_id.equals(MyApp.getMyId())){
				changeViewImage();
			}else{
				galleryCamera(0);
			}
		break;
		case R.id.profile_img_photo:
			view_selected = eprofile;
			if(user_id.equals(MyApp.getMyId())){
				changeViewImage();
			}else{
				galleryCamera(0);	
			}
		break;
		case R.id.profile_img_cfg_container:
		case R.id.profile_img_cfg:
			// Logged-out users get the login window; logged-in users see the options dialog only
			// on their own profile.
			if(MyApp.getLogedStatus()){
				if(itsme){showOptionsDialog();}
			}else{
				MyApp.showRegisterLoginWindow(getActivity());
			}
		break;
		case R.id.profile_img_awards_container:
		case R.id.profile_img_awards:
			MyApp.goAwards(getActivity(), false, user_id, 2);
		break;
		case R.id.profile_img_inbox_container:
			((MainActivity)getActivity()).goToInbox();
		break;
		case R.id.profile_btn_queries:
			// actualMode is set before btnColor because btnColor reads it, and a page-1 request
			// follows.
			actualMode=M_QUERY;
			showList();
			btnColor();
			APICQuery();
			break;
		case R.id.profile_btn_votes:
			actualMode=M_VOTE;
			btnColor();
			// Another user's votes load only when followed; otherwise the overlay is shown over an
			// emptied list and no request is sent.
			if(ifollow || user_id.equals(MyApp.getMyId())){
				APICVote();
			}else{
				showFollowListOverlay();
			}
			break;
		case R.id.profile_btn_favorite:
            actualMode=M_FAVORITE;
            showList();
            btnColor();
			APICFav();
			break;
		case R.id.profile_btn_follower:
            actualMode=M_FOLL;
            showList();
            btnColor();
			APICFoll();
			break;
		case R.id.profile_btn_following:
            actualMode=M_IFOLL;
            showList();
            btnColor();
			APICIFoll();
			break;
		}
	}
	
	/**
	 * Item 0 (view) and item 1 (change) map directly to the mode argument of galleryCamera.
	 */
	private void changeViewImage(){
		 String[] modes = { 
				 getString(R.string.loc_ver_imagen), 
				 getString(R.string.loc_cambiar_imagen)
		 }; 
		
		 AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity()); 
		 qalert.setTitle(R.string.profile_configuration); 
		 qalert.setItems(modes,  new DialogInterface.OnClickListener() { 
		     public void onClick(DialogInterface dialog, int wich) { 
		    	 //callback
		    	 galleryCamera(wich);
		     } 
		 }); 
		 qalert.show(); 
	}
	
	
	/**
	 * Mode 0 shows the selected image full screen, but only when its relative path is non-empty;
	 * both the normal and the big URL are the server base plus the path from the info JSON.
	 * Exceptions from the viewer are ignored. Mode 1 continues to the source picker.
	 */
	private void galleryCamera(int mode){
		
		if(mode==0){
			if(view_selected==eprofile){
				if(!MyApp.getJsonString(myJasonInfo,"avatar").equals("")){
					try{
						MyApp.showBitmapToFullScreen(getActivity(), MyApplication.API_URL_SERVER+MyApp.getJsonString(myJasonInfo,"avatar"), MyApplication.API_URL_SERVER+MyApp.getJsonString(myJasonInfo,"avatar_big"), imageLoader);
					}catch(Exception e){};
				}
			}else if(view_selected==bg){
				if(!MyApp.getJsonString(myJasonInfo,"bg_image").equals("")){
					try{
						MyApp.showBitmapToFullScreen(getActivity(), MyApplication.API_URL_SERVER+MyApp.getJsonString(myJasonInfo,"bg_image"), MyApplication.API_URL_SERVER+MyApp.getJsonString(myJasonInfo,"bg_image_big"), imageLoader);
					}catch(Exception e){};				}
			}
		}else if (mode == 1){choosePhotoMode();} 
	}
	
	
	/**
	 * Index 0 is camera, 1 is gallery and 2 is image search, passed with this fragment's request
	 * codes and no automatic search.
	 */
	public void choosePhotoMode(){
		String[] modes = { 
				getString(R.string.mcamera), 
				getString(R.string.mgallery), 
				getString(R.string.google_images)
		}; 
		
		AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity()); 
		qalert.setTitle(R.string.choose_mode); 
		qalert.setItems(modes,  new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int wich) { 
				//callback
				galleryCameraIntent(getActivity(), wich,CAMERA_REQUEST_FRAG_PROFILE, SELECT_PICTURE_FRAG_PROFILE, GOOGLE_IMAGES_FRAG_PROFILE, false, null);
			} 
		}); 
		qalert.show(); 
	}
	
	
	/**
	 * Every launch goes through the activity's startActivityForResult, so results reach the host
	 * activity's onActivityResult rather than this fragment's; onActivityProfileResult takes the
	 * same arguments for handling them.
	 */
	private void galleryCameraIntent(Activity activity, int modes, int camera_code, int gallery_code, int google_code, boolean google_auto_search, String searchFor)
	{
		switch(modes){ 
		case 0:
		    // The camera writes to a new QD_<millis>.jpg under the external QD folder. The URI is
		    // stored in MyApp because the capture result is read back from that file, not from the
		    // returned intent.
		    String fileName = "QD_" + System.currentTimeMillis()+".jpg";
		    File directory = new File(Environment.getExternalStorageDirectory() + "/QD/" );
		    directory.mkdirs();
		    File f = new File(directory, fileName);
		    Uri _imageUri = Uri.fromFile(f);
		    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		    cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, _imageUri);
		    
		    MyApp.setImgUri(_imageUri);
		
		    getActivity().startActivityForResult(cameraIntent,camera_code);
			break;
		case 1: 
			Intent intent = new Intent();
	        intent.setType("image/*");
	        intent.setAction(Intent.ACTION_PICK);
	        getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), gallery_code);
			break;
		case 2: 
			Intent google = new Intent();
			google.setClass(activity, APICGoogleSearch.class);
			google.putExtra("autoSearch", google_auto_search);
			// The search text is attached only when automatic search is requested.
			if(google_auto_search)google.putExtra("autoSearchString", searchFor);
			getActivity().startActivityForResult(google, google_code);
			break;
		default:
			break;
		}
	
	}
	
	/**
	 * Each branch decodes the chosen image down to ImageLoader.REQUIRED_SIZE, keeps a copy through
	 * bitmapToFile where present, converts it to Base64, and then uploads it through sendImage.
	 */
	@SuppressWarnings("deprecation")
	public void onActivityProfileResult(int requestCode, int resultCode, final Intent data) {
		Bitmap photo;
		String b_64="";
	    switch (requestCode){
	    case CAMERA_REQUEST_FRAG_PROFILE:
	    	Uri MURI = MyApp.getImgUri();
    		// The camera path comes from the URI saved in galleryCameraIntent, not from data.
    		String imagePath = MyApplication.getPath(MURI, getActivity());
    				
    		File myFile = new File(imagePath);
            photo = imageLoader.decodeFile(myFile, ImageLoader.REQUIRED_SIZE);
            MyApp.bitmapToFile(photo, getActivity(), String.valueOf(System.currentTimeMillis()));
	        
			b_64 = MyApp.decodeFileToBase64(photo);
		break;
	    case SELECT_PICTURE_FRAG_PROFILE:
	    	if(data!=null){
	    		Uri urimg=data.getData();
	    		String dir= MyApplication.getPath(urimg, getActivity());
	    		File f = new File(dir);
	    		photo = imageLoader.decodeFile(f, ImageLoader.REQUIRED_SIZE);
	    		MyApp.bitmapToFile(photo, getActivity(), String.valueOf(System.currentTimeMillis()));
		    	b_64 = MyApp.decodeFileToBase64(photo);
	    	}
  		break;
	    case GOOGLE_IMAGES_FRAG_PROFILE:
	    	Uri uri = data.getParcelableExtra("URI");
	    	Uri uri_xl = data.getParcelableExtra("URI_XL");
	    	try{
	    		File f = new File(uri_xl.toString().replace("file://", ""));
	    		photo = imageLoader.decodeFile(f, ImageLoader.REQUIRED_SIZE);
	    	}catch(RuntimeException e){
	    		e.printStackTrace();
	    		File f = new File(uri.toString().replace("file://", ""));
	    		photo = imageLoader.decodeFile(f, ImageLoader.REQUIRED_SIZE);
	    	}catch (Exception w){
	    		w.printStackTrace();
	    		File f = new File(uri.toString().replace("file://", ""));
	    		photo = imageLoader.decodeFile(f, ImageLoader.REQUIRED_SIZE);
	    	}
	    	b_64 = MyApp.decodeFileToBase64(photo);
		break;
	    }
	    sendImage(b_64);
	}
	
	
	
    /**
     * The JSON key follows view_selected: avatar_image for the photo and bg_image for the
     * background. The POST to /user/edit/ is answered in onDataArrival, which clears the cached
     * info and reloads the profile.
     */
    private void sendImage(String b_64){
		JSONObject jason = new JSONObject();
		try {
			if(view_selected==eprofile){
				jason.put("avatar_image", b_64);
			}
			if(view_selected==bg){
				jason.put("bg_image", b_64);
			}
			
			APICSendPhoto = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.POST, jason, MyApplication.API_URL+"/user/edit/", getActivity(), "");
    		APICSendPhoto.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 11 from the edit screen triggers a reload.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) { 
			case PROFILE_EDITED:
				int result = data.getIntExtra("result", 0);
				if(result==11){
					iniciateValues(); 
				}
			break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Builds "count\nname" and enlarges only the count by 1.6x; e.g. count "12" and name "Votes"
	 * span characters 0 to 2. An empty count gives a zero-length span, so only the label shows.
	 */
	public void textSizeString(Button btn, String count, String name)
	{
		int lenght = count.length();
		final SpannableString ss1 = new SpannableString(count+"\n"+name);
	    ss1.setSpan(new RelativeSizeSpan(1.6f), 0, lenght, 0);
	    btn.setText(ss1);
	}
    
	
	@Override
	public void onDataArrivalDOM(APIConnection apiConnection, Reader reader, int HttpResponseCode) { 
		// checkHttpStatus sets what onDataArrivalStatus reports; a failure only hides the progress
		// dialog.
		checkHttpStatus(HttpResponseCode, reader);
		if (!this.onDataArrivalStatus()) {
			this.hideDialog(apiConnection.prog_msg);
		}else if(apiConnection==APICDeleteQuery){
			// The LIKE pattern matches every cached URL containing /user/<id>/queries/page, so
			// page/1/ and page/2/ are removed together; performClick then reruns the queries tab
			// path and fetches fresh data.
			MyApp.getMyDbHelper().removeJsonContain(" like '%"+MyApplication.API_URL+"/user/"+user_id+"/queries/page%'");
			btn_q.performClick();
		}
	} 
	
	@Override
	public void onDataArrival(APIConnection apiConnection, JSONObject jason, JSONArray jasonArray, int httpResponseCode)
	{
		// The base class handles the response first; the branches below then dispatch on which
		// stored connection this is.
		super.onDataArrival( apiConnection,  jason,  jasonArray, httpResponseCode);
		
		if (!this.onDataArrivalStatus()) {
			this.hideDialog(apiConnection.prog_msg);
		}else if(apiConnection==apiCBasicInfo){
			// Kept for onStart, the edit screen and follow updates.
			myJasonInfo = jason;
			printUserInfo(jason);
		
		}else if(apiConnection== APICFollowUser){
			hideDialog("");
		}else if(apiConnection==apiCQuery){
			
			// Page 1 replaces the list: entries are tagged with action_type for the adapter,
			// paging restarts at page 1 and the tab count is updated. A missing key throws and
			// skips the remaining steps, leaving lookingForMore unchanged.
			try {
				allEntries = jason.getJSONArray("entries");
				mPageCount = jason.getInt("page_count");
				array_ids = jason.getJSONArray("id_list");
				allEntries = MyApp.putValueToJson(allEntries, "action_type", "QUERY");
				actualPage=1;
				onListHomeType();
				lookingForMore=false;
				textSizeString(btn_q, MyApp.getJsonString(jason, "total_count"),getResources().getString(R.string.profile_query));
			} catch (Exception e) { }
			hideDialog("");
		}else if(apiConnection==apiCVote){
			printVoteList(jason);
			hideDialog("");
		}else if(apiConnection==apiCFav){
			try {
				allEntries = jason.getJSONArray("entries");
				mPageCount = jason.getInt("page_count");
				array_ids = jason.getJSONArray("id_list");
				allEntries = MyApp.putValueToJson(allEntries, "action_type", "FAVORITE");
				actualPage=1;
				onListHomeType();
				lookingForMore=false;
				textSizeString(btn_f, MyApp.getJsonString(jason, "total_count"),getResources().getString(R.string.profile_fav));
			} catch (Exception e) { }
			hideDialog("");
			
		}else if(apiConnection==apiCFoll){
			try {
				allEntries = jason.getJSONArray("entries");
				mPageCount = jason.getInt("page_count");
				allEntries = MyApp.putValueToJson(allEntries, "action_type", "FOLLOWERS");
				onListFollType();
				actualPage=1;
				lookingForMore=false;
				textSizeString(btn_foll, MyApp.getJsonString(jason, "total_count"),getResources().getString(R.string.profile_followers));
			} catch (Exception e) {}
			hideDialog("");
		}else if(apiConnection==apiCIfoll){
			try {
				allEntries = jason.getJSONArray("entries");
				mPageCount = jason.getInt("page_count");
				allEntries = MyApp.putValueToJson(allEntries, "action_type", "FOLLOWING");
				onListFollType();
				actualPage=1;
				lookingForMore=false;
				textSizeString(btn_ifoll, MyApp.getJsonString(jason, "total_count"),getResources().getString(R.string.profile_following_tab));
			} catch (Exception e) {}
			hideDialog("");
			 
		}else if(apiConnection==apiCNext){
			// Appends the new page; if it has no entries, the list stays as it was. The whole
			// array is then retagged with the current mode's type, and the Next variants update
			// the adapter without resetting the scroll position.
			try {
				thisEntry = jason.getJSONArray("entries");
				allEntries = MyApp.concatArray(allEntries, thisEntry);
				
			} catch (JSONException e) { 
			
			}
				if(actualMode==M_QUERY){
					allEntries = MyApp.putValueToJson(allEntries, "action_type", "QUERY");
				}else if(actualMode==M_VOTE){
					allEntries = MyApp.putValueToJson(allEntries, "action_type", "VOTE");
				}else if(actualMode==M_FAVORITE){
					allEntries = MyApp.putValueToJson(allEntries, "action_type", "FAVORITE");
				}else if(actualMode==M_FOLL){
					allEntries = MyApp.putValueToJson(allEntries, "action_type", "FOLLOWERS");
				}else if(actualMode==M_IFOLL){
					allEntries = MyApp.putValueToJson(allEntries, "action_type", "FOLLOWING");
				}
				lookingForMore=false;
			if(actualMode<3){
				onListHomeTypeNext();
			}
			if(actualMode>2){
				onListFollTypeNext();
			}
			// Hides the footer spinner that beforeLoading showed for paging.
			lv_footer.findViewById(R.id.footer_spinner).setVisibility(View.GONE);
		}else if(apiConnection== apiCFollowUser){
			
			// ifollow still holds the state from before the toggle, because APICIFollUser does not
			// change it. Unfollowed to followed shows the list; followed to unfollowed on the
			// votes tab shows the overlay. iniciateValues then refreshes ifollow from the server
			// and reloads the tab.
			if(!ifollow){
				showList();
			}else if(ifollow && actualMode==M_VOTE){
				showFollowListOverlay();
			}
			iniciateValues();
		}else if(apiConnection==APICSendPhoto){
			// Removes the cached info for this user so the reload picks up the new image paths.
			MyApp.getMyDbHelper().removeJson(MyApplication.API_URL+"/user/"+user_id+"/");
			iniciateValues();
		}else if(apiConnection==APICDeleteQuery){
			MyApp.getMyDbHelper().removeJsonContain(" like '%"+MyApplication.API_URL+"/user/"+user_id+"/queries/page%'");
			btn_q.performClick();
		}else if(apiConnection==apiCNext){
			lv_footer.findViewById(R.id.footer_spinner).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void beforeLoading(APIConnection apiConnection){ 
		// Paging shows only the footer spinner; every other request uses the base class behaviour.
		if(apiConnection==apiCNext){
			lv_footer.findViewById(R.id.footer_spinner).setVisibility(View.VISIBLE);
		}else{ super.beforeLoading(apiConnection);}
		
	}	
	
	@Override
	public void afterLoading(APIConnection apiConnection){}
	
	
	
	
	
	/**
	 * Handles page 1 of votes the same way as the other home-style tabs, with the VOTE tag, and
	 * then offers the awards coach overlay.
	 */
	private void printVoteList(JSONObject jason){
		try {
			allEntries = jason.getJSONArray("entries");
			mPageCount = jason.getInt("page_count");
			array_ids = jason.getJSONArray("id_list");
			allEntries = MyApp.putValueToJson(allEntries, "action_type", "VOTE");
			actualPage=1;
			onListHomeType();
			lookingForMore=false;
			textSizeString(btn_v, MyApp.getJsonString(jason, "total_count"),getResources().getString(R.string.profile_vote));

			overlayHelper();

		} catch (Exception e) { } 
	}
	


	private void overlayHelper(){
		// shows the awards coach overlay once, on the own profile
		if(user_id.equals(MyApp.getMyId())){
    		// A stored "0" or an empty value means the overlay has not been shown yet; "1" is
    		// written before showing it.
    		String overlay_helper_award = MyApp.readPreferences(getActivity(), "overlayhelper_profile_awards", "overlayhelper");
	        if(overlay_helper_award.equals("0") || overlay_helper_award.equals("")){
	        	MyApp.writePreferences(getActivity(), "overlayhelper_profile_awards", "1", "overlayhelper");
	        	cxt = getActivity();
	        	int h = ((MainActivity)cxt).findViewById(R.id.main_header).getHeight();
	    		// The overlay's x is 0 and its y is the integer resource plus the main header's
	    		// height; e.g. 50 plus a 120-pixel header gives 170.
	    		int[] int_pos={ 0,Integer.valueOf(getString(R.integer.i_overlay_helper_profile_award))+h};
	    		MyApp.showOverlayHelper(getActivity(), lv_header.findViewById(R.id.profile_img_awards), getString(R.string.loc_coach_perfil_logros), int_pos, true, true);
	        }
    	}
	}
	
	
	
	/**
	 * Fills the location as "city age " and the description as "about\nweb", and sets each tab
	 * count from its *_count field.
	 */
	private void printUserInfo(JSONObject jason){
		
		try {
			name.setText(MyApp.getJsonString(jason, "fullname"));
			String full = MyApp.getJsonString(jason, "city")+" "+MyApp.getJsonString(jason, "age")+" ";
			street.setText(full);
			String full2 = MyApp.getJsonString(jason, "about")+"\n"+MyApp.getJsonString(jason, "web");
			desc.setText(full2);
		
			textSizeString(btn_q, MyApp.getJsonString(jason, "query_count"),getResources().getString(R.string.profile_query));
			textSizeString(btn_v, MyApp.getJsonString(jason, "vote_count"),getResources().getString(R.string.profile_vote));
			textSizeString(btn_f, MyApp.getJsonString(jason, "favorite_count"),getResources().getString(R.string.profile_fav));
			textSizeString(btn_foll, MyApp.getJsonString(jason, "follower_count"),getResources().getString(R.string.profile_followers));
			textSizeString(btn_ifoll, MyApp.getJsonString(jason, "following_count"),getResources().getString(R.string.profile_following_tab));
		
		} catch (Exception e) {}
		
		// The image views are tagged with the user id before loading, and that same id is passed
		// to load_image.
		eprofile.setTag(MyApp.getJsonString(jason, "id"));
		MyApp.load_image(getActivity(), imageLoader, eprofile, MyApp.getJsonString(jason, "id"), MyApplication.API_URL_SERVER+MyApp.getJsonString(jason, "avatar"), -1, true);
		
		bg.setTag(MyApp.getJsonString(jason, "id"));
		MyApp.load_image(getActivity(), imageLoader, bg, MyApp.getJsonString(jason, "id"), MyApplication.API_URL_SERVER+MyApp.getJsonString(jason, "bg_image"), 0, false);

		if(!user_id.equals(MyApp.my_id)){
			cfg.setVisibility(View.GONE);
			follow.setVisibility(View.VISIBLE);
			try{
				// For other users only "1" counts as followed; it sets ifollow and the follow
				// button's text, background and text colour.
				if(MyApp.getJsonString(jason, "followed_by_me").equals("1")){
					ifollow=true;
					follow.setText(getResources().getString(R.string.profile_following));
					follow.setBackgroundResource(R.drawable.btn_blank_seguir_on);
					follow.setTextColor(Color.WHITE);
				}else{
					ifollow=false;
					follow.setText(getResources().getString(R.string.profile_following1));
					follow.setTextColor(getActivity().getResources().getColor(R.color.dark_gray));
					follow.setBackgroundResource(R.drawable.btn_blank_seguir_off);
				}
			}catch(Exception e){}
		}else{
			follow.setVisibility(View.GONE);
			cfg.setVisibility(View.VISIBLE);
		}
		
		// A return from the back stack consumes fromStack here so the list is not fetched again;
		// any other call loads page 1 of the active tab.
		if(fromStack){
			fromStack=false;
		}else{
			goList();
		}
		
		// Sends a tracking request for the profile window, tagged with the own user id.
		Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, MyApp.setPiwikUrl("/window/profile/U"+MyApp.getMyId()), getActivity());
		Piwik.execute();
	}
	
	
	/**
	 * Loads page 1 for the active tab. For another user's votes without following, no request is
	 * made: the overlay shows and the dialog is hidden.
	 */
	private void goList(){
		if(actualMode==M_QUERY){
			APICQuery();
		}else if(actualMode==M_VOTE){
			
			if(!user_id.equals(MyApp.my_id)){
				if(!ifollow && actualMode==M_VOTE){
					showFollowListOverlay();
					hideDialog("");
				}else if(ifollow && actualMode==M_VOTE){
					showList();
					APICVote();
				}
				
			}else{
				APICVote();
			}
			
		}else if(actualMode==M_FAVORITE){
			APICFav();
		}else if(actualMode==M_FOLL){
			APICFoll();
		}else if(actualMode==M_IFOLL){
			APICIFoll();
		}
	}
	
	/**
	 * Binds the entries already held to the adapter for the mode, with no network, when the
	 * fragment comes back into view.
	 */
	private void goListNoRefresh(){
		if(actualMode==M_QUERY){
			onListHomeType();
		}else if(actualMode==M_VOTE){
			onListHomeType();
		}else if(actualMode==M_FAVORITE){
			onListHomeType();
		}else if(actualMode==M_FOLL){
			onListFollType();
		}else if(actualMode==M_IFOLL){
			onListFollType();
		}
	}
	
	private void showList(){
		lv.setVisibility(View.VISIBLE);
		FollowOverlay.setVisibility(View.GONE);
	}
	
	/**
	 * The adapter is emptied with null data so that nothing shows behind the overlay.
	 */
	private void showFollowListOverlay(){
		lv.invalidateViews(); 
		lv.setVisibility(View.VISIBLE);
		FollowOverlay.setVisibility(View.VISIBLE);
		lazyHomeAdapter.updateData(null, null);
		lv.setAdapter(lazyHomeAdapter);

		
	}
	
	
	
	/**
	 * Clears the header to plain labels, resets ifollow and actualPage, and hides the follow
	 * button until info arrives. It then requests /user/<id>/, whose response goes through
	 * printUserInfo.
	 */
	public void iniciateValues(){
		ifollow=false;
    	actualPage=1;
    	name.setText("");
    	street.setText("");
    	desc.setText("");
    	follow.setVisibility(View.INVISIBLE);
    	
    	btn_q.setText(getResources().getString(R.string.profile_query));
    	btn_v.setText(getResources().getString(R.string.profile_vote));
    	btn_f.setText(getResources().getString(R.string.profile_fav));
    	btn_foll.setText(getResources().getString(R.string.profile_followers));
    	btn_ifoll.setText(getResources().getString(R.string.profile_following_tab));
		
		apiCBasicInfo = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/"+user_id+"/", getActivity(), "", 60);
		apiCBasicInfo.execute();
	}
	
	/**
	 * Each loader reassigns its field before execute so onDataArrival can match the response; all
	 * request page 1.
	 */
	public void APICQuery(){

        apiCQuery = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/"+user_id+"/queries/page/1/", getActivity(), "", 60);
        apiCQuery.execute();
        
	}
	
	public void APICVote(){
		apiCVote = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/"+user_id+"/votes/page/1/", getActivity(), "", 60);
        apiCVote.execute();
	}
	
	public void APICFav(){
		apiCFav = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/"+user_id+"/favorites/page/1/", getActivity(), "", 60);
        apiCFav.execute();
	}
	
	public void APICFoll(){
		apiCFoll = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/"+user_id+"/followers/page/1/", getActivity(), "", 60);
        apiCFoll.execute();
	}
	
	public void APICIFoll(){
		apiCIfoll = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/"+user_id+"/following/page/1/", getActivity(), "", 60);
        apiCIfoll.execute();
	}
	
	/**
	 * Writes the new followed_by_me into myJasonInfo and the local cache under the user URL before
	 * posting, so cached reads already reflect it. myJasonInfo must be loaded first. The POST body
	 * is {follow_this_user, follow}.
	 */
	public void APICIFollUser(String followState){
		
		try {
			myJasonInfo.put("followed_by_me", followState);
			MyApp.getMyDbHelper().updateJson(MyApplication.API_URL+"/user/"+user_id+"/", myJasonInfo.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 
		try {
			JSONObject follow = new JSONObject();
			follow.put("follow_this_user",user_id);
			follow.put("follow", followState);
			apiCFollowUser = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.POST, follow, MyApplication.API_URL+"/user/follow/", getActivity(), "");

			apiCFollowUser.execute();
		} catch (JSONException e) {
		}	
	}
	
	/**
	 * setAdapter rebinds the list and starts it at the top; the Next variants only swap the data
	 * so the scroll position stays.
	 */
	public void onListFollType(){
		lazyFollAdapter.updateData(allEntries);
		lv.setAdapter(lazyFollAdapter);
	}
    
	public void onListFollTypeNext(){
		lazyFollAdapter.updateData(allEntries);
	}
    
    public void onListHomeType(){
    	lazyHomeAdapter.updateData(allEntries,array_ids);
		lv.setAdapter(lazyHomeAdapter);
    }
    
    public void onListHomeTypeNext(){
    	lazyHomeAdapter.updateData(allEntries,array_ids);
    }
    
    /**
     * Only stores the mode; btnColor must run afterwards for the highlight to change.
     */
    public void setBtnColor(int mode){
    	actualMode=mode;
    }
    
    
    /**
     * All five tabs are reset to the unselected colours first, and then the tab matching
     * actualMode is highlighted.
     */
    public void btnColor(){

    	int selected = getActivity().getResources().getColor(R.color.main_list_bg);
    	int unselected = getActivity().getResources().getColor(R.color.half_black);
    	
    	int txtSelected = getActivity().getResources().getColor(R.color.pestaña_select);
    	int txtUnselected = getActivity().getResources().getColor(R.color.white);
    	
    	btn_q.setBackgroundColor(unselected);
    	btn_q.setTextColor(txtUnselected);
    	
    	btn_v.setBackgroundColor(unselected);
    	btn_v.setTextColor(txtUnselected);
    	
    	btn_f.setBackgroundColor(unselected);
    	btn_f.setTextColor(txtUnselected);
    	
    	btn_foll.setBackgroundColor(unselected);
    	btn_foll.setTextColor(txtUnselected);
    	
    	btn_ifoll.setBackgroundColor(unselected);
    	btn_ifoll.setTextColor(txtUnselected);
    	
    	switch(actualMode){
    	case 0:
    		btn_q.setBackgroundColor(selected);
    		btn_q.setTextColor(txtSelected);
    	break;
    	case 1:
    		btn_v.setBackgroundColor(selected);
    		btn_v.setTextColor(txtSelected);
    	break;
    	case 2:
    		btn_f.setBackgroundColor(selected);
    		btn_f.setTextColor(txtSelected);
    	break;
    	case 3:
    		btn_foll.setBackgroundColor(selected);
    		btn_foll.setTextColor(txtSelected);
    	break;
    	case 4:
    		btn_ifoll.setBackgroundColor(selected);
    		btn_ifoll.setTextColor(txtSelected);
    	break;
    	}
    	

    }

	@Override
	public void delateMyQueryCallback(final JSONObject jobject) {
		// asks for confirmation before deleting the query
        AlertDialog.Builder qalert = new AlertDialog.Builder(getActivity()); 
        qalert.setTitle(getString(R.string.loc_delete_query)); 
        qalert.setMessage(getString(R.string.loc_estas_seguro)); 
        qalert.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            	// Deletes by the row's query_id; the success path clears the cached query pages
            	// and reloads the queries tab.
            	APICDeleteQuery = new APIConnection(FragmentProfile.this, getActivity(), APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/query/"+MyApp.getJsonString(jobject, "query_id")+"/delete/", getActivity(), "");
            	APICDeleteQuery.execute();
            } 
        }); 

        qalert.setNegativeButton(getString(R.string.cancel),  
        new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            // CLOSE DIALOG 
            } 
        }); 
        qalert.show(); 
	}

	@Override
	public void userFollowCallback(int position, JSONArray listArray) {}

	@Override
	public void userIgnoreCallback(int position, JSONArray listArray) {}
 
	/**
	 * Toggles a row in the follow list: "1" or "true" counts as followed, and the value written
	 * back is "true" or "false". E.g. a row with "1" becomes "false" and sends follow "0". The
	 * adapter is updated at once without waiting for the response, and a follow tracking event is
	 * sent.
	 */
	@Override
	public void userFollowForApiConnection(int position, JSONArray listArray) {
		try {
			
			String id = listArray.getJSONObject(position).getString("id");
			String me = listArray.getJSONObject(position).getString("followed_by_me");
			String follow_state;
			if(me.equals("1") || me.equals("true")){
				listArray.getJSONObject(position).put("followed_by_me", "false");
				follow_state = "0";
			}else{
				listArray.getJSONObject(position).put("followed_by_me", "true");
				follow_state = "1";
			}
			
			JSONObject follow = new JSONObject();
			follow.put("follow_this_user",id);
			follow.put("follow", follow_state);
			APICFollowUser = new APIConnection(this, getActivity(), APIConnection.APIConnectionMethod.POST, follow, MyApplication.API_URL+"/user/follow/", getActivity(), "");
			APICFollowUser.execute();
			
			lazyFollAdapter.updateData(listArray);
			Piwik = new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null,MyApp.setPiwikUrl("/event/follow/"), getActivity());
			Piwik.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
}
