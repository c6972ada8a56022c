/*
 * Fragment counterpart of BaseActivity: it applies the same StrictMode policy on view creation and
 * resume, shows the same spinner around APIConnection loads, and maps HTTP codes to a status flag
 * and dialogs. It adds two cases: 206 replaces the screen with a FragmentNoDataView holding the
 * server's msg, and 401 opens the register/login window. Each response path first checks that the
 * fragment has an activity that is not finishing; otherwise it only sets status to false. It also
 * provides dp-to-pixel conversion and a helper that reads query_id from a JSON array.
 */
package com.sollelio.querydayapp;

import android.app.Dialog;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase base para los fragments
 * */	
public class BaseFragment extends Fragment implements View.OnClickListener, APIConnection.APIConnectionInterface  {
	
	/**
	 * Written only through setDataArrivalStatus and read by onDataArrivalStatus.
	 */
	protected boolean status;
	boolean DEBUG = false;
	protected Dialog dialog;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		MyApplication MyApp =  (MyApplication) getActivity().getApplicationContext();
		StrictMode.setThreadPolicy(MyApp.policy);
		// Returns null; subclasses call super to apply the policy and then return their own view.
		return null;
	}
	
	/**
	 * Adding 0.5 before the int cast rounds to nearest: 10dp at density 1.5 gives 15.5, which
	 * becomes 15, and 3dp gives 4.5 + 0.5, which becomes 5.
	 */
	protected int convertDpToPixel(int sizeInDp) {
	    // Get the screen's density scale
	    final float scale = getResources().getDisplayMetrics().density;
	    // Scale the value by the screen density
	    int sizeInPx = (int) (sizeInDp * scale + 0.5f);
	    
	    return sizeInPx;
	}
    
	
	@Override
	public void onResume(){
		super.onResume();
		MyApplication MyApp =   (MyApplication) getActivity().getApplicationContext();
		StrictMode.setThreadPolicy(MyApp.policy);
	}
	
	public void onClick(View arg0) {
	}
	
	public void onDataArrivalDOM(APIConnection caller, Reader in, int HttpResponseCode){
	}
	
	public void onDataArrival(APIConnection caller, final JSONObject jason, JSONArray jasonArray, int HttpResponseCode) {
		// When the fragment is detached or its activity is finishing, only the status is set, with
		// no UI.
		if (getActivity() != null && !getActivity().isFinishing()) {
			final MyApplication MyApp = (MyApplication) getActivity()
					.getApplicationContext();
			// Only 200, 201 and 406 set status to true.
			if (HttpResponseCode != 200 && HttpResponseCode != 201
					&& HttpResponseCode != 401 && HttpResponseCode != 406
					&& HttpResponseCode != 0 && HttpResponseCode != 500
					&& HttpResponseCode != 206) {
				try {
					// The msg dialog is posted to the UI thread; if msg is missing, the
					// JSONException is only printed.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								MyApp.showDialog(
										getActivity(),
										0,
										0,
										" ",
										jason.getString("msg"))
										.show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (Exception e) {
				}
				setDataArrivalStatus(false);
			} else {
				// For 206, msg becomes the text of a FragmentNoDataView (an empty string if
				// absent), which switchFragment puts in place of this screen.
				if (HttpResponseCode == 206) {
					setDataArrivalStatus(false);
					String dataFromServer = "";
					try {
						dataFromServer = jason.getString("msg");
					} catch (Exception e) {
					}
					FragmentNoDataView nodataview = new FragmentNoDataView();
					nodataview.setFragmentNoDataView(dataFromServer);
					MyApp.switchFragment(getActivity(), nodataview, false);
				} else if (HttpResponseCode == 401) {
					// An unauthorized response opens the register/login window instead of a
					// dialog.
					MyApp.showRegisterLoginWindow(getActivity());
					setDataArrivalStatus(false);
				} else if (HttpResponseCode == 0) {
					setDataArrivalStatus(false);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyApp.showDialog(
									getActivity(),
									0,
									0,
									" ",
									getActivity()
											.getResources()
											.getString(
													R.string.no_internet_connection))
									.show();
						}
					});
				} else if (HttpResponseCode == 500) {
					setDataArrivalStatus(false);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyApp.showDialog(
									getActivity(),
									0,
									0,
									" ",
									getActivity()
											.getResources()
											.getString(
													R.string.connection_error_500))
									.show();
						}
					});
				} else {
					setDataArrivalStatus(true);
				}
			}
		} else {
			setDataArrivalStatus(false);
		}

	}
    
	/**
	 * Stores s as given; it is public, so callers can reset the flag.
	 */
	public void setDataArrivalStatus(boolean s){
		if(s){
			status = true;
		} else {
			status = false;
		}
	}
	
	public boolean onDataArrivalStatus() {
		return status;
	}
	
	
	/**
	 * Returns the query_id of the object at posi, or "0" for a null array, an index out of range,
	 * a missing key or any other exception; for example, index 0 of an empty array gives "0".
	 */
	public String getIdFromPos(JSONArray jsar, int posi)  {  
		String i = "0";		
		
		try {					
			i = jsar.getJSONObject(posi).getString("query_id");
		} catch (JSONException e){
		} catch (NullPointerException e){
		} catch (Exception e){
		}
		
        return i;  
    }
	
	

	
	@Override
	public void beforeLoading(APIConnection caller) {
		showDialog(caller.prog_msg);
	}
 
	@Override
	public void afterLoading(APIConnection caller) { 
		hideDialog(caller.prog_msg);
	}
	
	protected void showDialog(String dialog_msg){
		if(dialog_msg != null){
			if (dialog == null || !dialog.isShowing()){
				// No spinner is made for a finishing activity.
				if (!getActivity().isFinishing()){
		 			dialog = new Dialog(getActivity(), R.style.TransparentProgressDialog);
		 			dialog.setContentView(R.layout.progress_dialog_spinner);
		 			TextView txt = (TextView)dialog.findViewById(R.id.progress_dialog_spinner_txt);
		 			txt.setText(dialog_msg); 
		 			dialog.show();
				}
			}
		} 
	}
 
	protected void hideDialog(String dialog_msg){
		if (dialog_msg != null){
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}    		 
		}
	}  
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    ((ViewGroup)getView()).removeAllViews();
	}
	
	@Override
	public void onDestroy(){	
		super.onDestroy();
		// The spinner is dismissed so that it does not outlive the fragment.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		
	}
	
	public void saveOnDbDOM(APIConnection caller, long timestamp,
			long savedFor, String url) {
	}
	
	/**
	 * Mirrors onDataArrival for a raw Reader parsed with Gson; each branch reads the Reader at
	 * most once.
	 */
	protected void checkHttpStatus(int HttpResponseCode, final Reader in){
		if (getActivity() != null && !getActivity().isFinishing()){

			if(HttpResponseCode != 200 && HttpResponseCode != 201 && HttpResponseCode != 401 && HttpResponseCode != 406 && HttpResponseCode != 0 && HttpResponseCode != 500 && HttpResponseCode != 206){
				try {
					// A body that is not JSON shows no dialog.
					JsonElement jelement = new JsonParser().parse(in);
					final JsonElement msg = jelement.getAsJsonObject().get("msg");
					final MyApplication MyApp =  (MyApplication) getActivity().getApplicationContext();
					
					getActivity().runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							MyApp.showDialog(getActivity(), 0, 0, " ", msg.getAsString()).show();
						}
					});
				} catch (Exception e) {
				}

				setDataArrivalStatus(false);
			} else {
				if(HttpResponseCode == 206){
					setDataArrivalStatus(false);
					String dataFromServer = "";
					try{
						// If the 206 body cannot be parsed or has no msg, the empty string is
						// passed on.
						JsonElement jelement = new JsonParser().parse(in);
						final JsonElement msg = jelement.getAsJsonObject().get("msg");
						dataFromServer = msg.getAsString();
					} catch(Exception e){
						
					}
					FragmentNoDataView nodataview = new FragmentNoDataView();
					nodataview.setFragmentNoDataView(dataFromServer);
					MyApplication MyApp =  (MyApplication) getActivity().getApplicationContext();
					MyApp.switchFragment(getActivity(), nodataview, false);
				} else if(HttpResponseCode == 401){
					final MyApplication MyApp =  (MyApplication) getActivity().getApplicationContext();
					MyApp.showRegisterLoginWindow(getActivity());
					setDataArrivalStatus(false);
				} else if(HttpResponseCode == 0){
					setDataArrivalStatus(false);
					final MyApplication MyApp =  (MyApplication) getActivity().getApplicationContext();
					getActivity().runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							MyApp.showDialog(getActivity(), 0, 0, " ", getActivity().getResources().getString(R.string.no_internet_connection)).show();
						}
					});
				} else if(HttpResponseCode == 500){
					setDataArrivalStatus(false);
					final MyApplication MyApp =  (MyApplication) getActivity().getApplicationContext();
					getActivity().runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							MyApp.showDialog(getActivity(), 0, 0, " ", getActivity().getResources().getString(R.string.connection_error_500)).show();
						}
					});
				} else {
					setDataArrivalStatus(true);
				}
			}
		} else {
			setDataArrivalStatus(false);
		}
 
    }
}
