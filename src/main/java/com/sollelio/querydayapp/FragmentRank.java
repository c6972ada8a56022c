/*
 * Shows a ranking list and lets the user narrow it to one country. onStart reuses entries kept
 * from an earlier run, or else starts a chain of requests. First comes the country list, taken
 * from the MyApp cache or /countries/. Then, when logged in, the user's minimal profile picks
 * their country, and finally the ranking is requested from /ranking2/, with country/<id>/ added
 * when a country is chosen. onDataArrival tells the responses apart by comparing the connection
 * with the field that started it. It turns each ranking into mEntries plus mList, a list of
 * query_id objects, and passes both to LazyAdapter.
 */
package com.sollelio.querydayapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollelio.querydayapp.helpers.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRank extends BaseFragment{

	/**
	 * Entries of the last ranking response. When this is non-empty, onStart rebinds it and sends
	 * no request.
	 */
	private JSONArray mEntries;

	private LazyAdapter lazyadapter;	

	private TextView country_name;
	private ImageView country_img;
	private String countryChoosenName="";
	private String countryChoosenImg="";
	/**
	 * "-1" stands for all countries and makes filterByCountryOrCategory request the unfiltered
	 * ranking.
	 */
	private String countryChoosenId="-1";
	private ListView lv;
	private TextView top;
	public ImageLoader imageLoader;
	private Activity mActvity;
	private MyApplication MyApp;
	/**
	 * The country list. The dialog treats item 0 as no country, so dialog item k maps to j entry
	 * k-1.
	 */
	private JSONArray j;
	private JSONObject jcf;
	private JSONArray jc;
	private APIConnection apiCCountry;
	private APIConnection apiCCategory;	
	private APIConnection apiCCountryFiltered;
	private APIConnection apiCUser;	
	private APIConnection apiCRanking;	


	private APIConnectionPiwik Piwik;
	private JSONArray mList;
	
	private String[] items;
	private String[] itemsCat;
	/**
	 * Saved in onPause and restored in onStart, so the list returns to the same scroll position.
	 */
	private int lvPos=0;



	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		
		if (container != null) 
		{
	    	container.removeAllViews();
	    }
		
		View v;
		// The layout is inflated only when the fragment has no view yet. Otherwise the existing
		// view is rebound.
		if (getView() == null)
			v = inflater.inflate(R.layout.list_rank, container, false);
		else 
			v = getView();
		
		country_name = (TextView)v.findViewById(R.id.rank_country_name);
		country_img = (ImageView)v.findViewById(R.id.rank_country_list);

		this.lv =  (ListView) v.findViewById(android.R.id.list);
		this.top =  (TextView) v.findViewById(R.id.rank_top);
		
		v.findViewById(R.id.rank_country_linear).setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	countryDialog();
		    }
		});
				
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		this.imageLoader=MyApplication.getImageLoader();
		this.MyApp=(MyApplication) getActivity().getApplicationContext();


		this.mActvity = this.getActivity();
		// The adapter is built here, before onStart runs, so onStart and onList can call
		// updateData on it. onDestroyView discards it, and the next onActivityCreated builds a new
		// one.
		this.lazyadapter=new LazyAdapter(this.mActvity, getActivity().getApplicationContext());
		this.lv.setAdapter(this.lazyadapter);
	} 
	
	@Override 
	public void onDestroyView() 
	{ 
		// The list lets go of the adapter before removeStatic runs and the field is cleared.
		this.lv.setAdapter(null); 
		this.lazyadapter.removeStatic();
		this.lazyadapter =null;
		super.onDestroyView(); 

	} 

	@Override
	public void onPause() 
	{
		this.lvPos=this.lv.getFirstVisiblePosition();
		super.onPause();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		// Entries from an earlier run are shown again with the saved country, and no request is
		// sent.
		if(this.mEntries!=null)
		{
			if(this.mEntries.length() > 0) 
			{
				if(this.lv.getAdapter()!=null)
				{
					this.lv.setAdapter(this.lazyadapter);
				}
				this.lazyadapter.updateData(this.mEntries, this.mList);
				// Without a chosen country the view keeps its globe.
				if (!this.countryChoosenImg.equals(""))
					this.MyApp.load_image(this.mActvity, this.imageLoader, this.country_img,null, MyApplication.API_URL_SERVER+this.countryChoosenImg, 0, false);
				this.country_name.setText(this.countryChoosenName);
				this.lv.setSelection(lvPos);
				
			}
			else
			{
				// With no stored entries, the whole request chain starts again.
				initAllValues();
			}
		}
		else
		{
			initAllValues();
		}
	}

	private void countryDialog()
	{
		// Choice 0 resets to all countries and the globe icon. Any other choice reads name,
		// icon_small and id from j[which-1]. Example: the third item (which 2) reads j[1]. Either
		// branch then requests the ranking for the chosen id.
		final AlertDialog.Builder qalert= new AlertDialog.Builder(this.mActvity );
		qalert.setTitle(this.mActvity.getResources().getString(R.string.choose_option))
		.setItems(this.items, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{

				if (which!=0)
				{
					try {
						countryChoosenName=j.getJSONObject(which-1).getString("name");
						countryChoosenImg=j.getJSONObject(which-1).getString("icon_small");
						countryChoosenId=j.getJSONObject(which-1).getString("id");
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					MyApp.load_image(mActvity, imageLoader, country_img, null, MyApplication.API_URL_SERVER+countryChoosenImg, 0, false);
				}
				else
				{
					countryChoosenName=items[0];
					countryChoosenImg="";
					countryChoosenId="-1";
					country_img.setImageResource(R.drawable.query_globe_off);
				}

				filterByCountryOrCategory(countryChoosenId);

				country_name.setText(countryChoosenName);
			}
		});
		qalert.show();
	}
	@Override
	public void onDataArrival(APIConnection con, JSONObject jason, JSONArray jasonArray, int code) 
	{
		super.onDataArrival(con, jason, jasonArray, code);

		if (super.onDataArrivalStatus())
		{
			// Both arrays are reset for every response, including the country and user ones, so
			// they stay empty until a ranking arrives.
			this.mEntries=new JSONArray();
			this.mList=new JSONArray();

			if (con==this.apiCCountry)
			{
				this.j=jasonArray;
				this.MyApp.setCountryArray(jasonArray);	
				this.items=this.MyApp.extractCountryNames(jasonArray);		
				setUserList();
			}
			else if (con==this.apiCUser)
			{
				try 
				{
					for(int i=0;i<this.j.length();i++) 
					{
						// The user's country code is matched against the country list. The first
						// match sets the filter and returns. If nothing matches, the ranking of the
						// filter held so far ("-1", all countries, at first) is asked for below.
						if(this.j.getJSONObject(i).getString("code").equals(this.MyApp.getJsonString(jason, "country_code"))) 
						{
							try {
								this.countryChoosenName=this.j.getJSONObject(i).getString("name");
								this.countryChoosenImg=this.j.getJSONObject(i).getString("icon_small");
								this.countryChoosenId=this.j.getJSONObject(i).getString("id");	
								this.MyApp.load_image(this.mActvity, this.imageLoader, this.country_img, null, MyApplication.API_URL_SERVER+this.j.getJSONObject(i).getString("icon_small"), 0, false);
								this.country_name.setText(this.countryChoosenName);
								filterByCountryOrCategory(this.countryChoosenId);
								return;
							}
							catch(JSONException e) 
							{
								e.printStackTrace();
							}
						}
					}
				}
				catch(NullPointerException | JSONException npe) 
				{

				};
				filterByCountryOrCategory(this.countryChoosenId);
			}
			else if (con==this.apiCRanking)
			{
				this.mList=new JSONArray();
				try {
					// Example: max_entries 10 and category "Science" give "Top 10 Science". If an
					// entry lacks query_id, the loop stops there, leaving mList shorter than
					// mEntries, and onList still runs.
					this.mEntries=jason.getJSONArray("entries");
					this.top.setText("Top "+jason.getString("max_entries")+" "+this.MyApp.getJsonString(jason, "category"));

					for (int i=0; i<this.mEntries.length(); i++) 
					{
						JSONObject jo = new JSONObject();
						String id = this.mEntries.getJSONObject(i).getString("query_id");
						jo.put("query_id", id);
						this.mList.put(jo);
					}
				} catch (JSONException e) {
				}
				onList();	//generate the list
				// Only this unfiltered response sends the request built by setPiwikUrl for the
				// ranking window. Filtered responses send none.
				this.Piwik=new APIConnectionPiwik(APIConnection.APIConnectionMethod.GET, null, this.MyApp.setPiwikUrl("/window/ranking/"), this.mActvity);
				this.Piwik.execute();
			}
			else if (con==this.apiCCountryFiltered)
			{
				// The filtered response is kept in jcf. Its header fields are read through
				// getJsonString before the entries are copied the same way as above.
				this.jcf=jason;
				this.top.setText("Top "+this.MyApp.getJsonString(this.jcf, "max_entries") + " "+this.MyApp.getJsonString(this.jcf, "category"));
				try
				{
					this.mEntries=this.jcf.getJSONArray("entries");		
					for (int i=0; i<this.mEntries.length(); i++) 
					{
						JSONObject jo = new JSONObject();
						String id = this.mEntries.getJSONObject(i).getString("query_id");
						jo.put("query_id", id);
						this.mList.put(jo);
					}
				}
				catch(JSONException e) 
				{
				}

				onList();//generate the list
			}

			else if (con==this.apiCCategory)
			{
				this.jc=jasonArray;
				// Slot 0 holds the all-categories label, so category i goes into slot i+1.
				this.itemsCat=new String [this.jc.length()+1];
				this.itemsCat[0]=getResources().getString(R.string.all_category);
				for(int i=0;i<this.jc.length()+1;i++)
				{
					try 
					{	
						String nombre= this.jc.getJSONObject(i).getString("name");
						this.itemsCat[i+1]=nombre.toString();
					} 
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}


	@Override
	public void beforeLoading(APIConnection con) 
	{
		super.beforeLoading(con);

	}

	@Override
	public void afterLoading(APIConnection con)
	{	
		super.afterLoading(con);
	}

	private void setUserList() 
	{
		// A logged-in user's profile is fetched first so their country can pick the filter.
		// Otherwise the unfiltered ranking is requested at once.
		if(this.MyApp.getLogedStatus()) 
		{
			this.apiCUser=new APIConnection(this, this.mActvity, APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/user/minimal/", this.mActvity, "", 3600);
			this.apiCUser.execute();
		}
		else
		{
			this.apiCRanking=new APIConnection(this, this.mActvity, APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/ranking2/", this.mActvity, "", 60);
			this.apiCRanking.execute();
		}
	}

	public void onList()
	{
		this.lazyadapter.updateData(this.mEntries, this.mList);
	}

	public void initAllValues()
	{
		// A cached country array skips the request. Otherwise onDataArrival stores the fetched
		// array with setCountryArray and then continues with setUserList.
		if (this.MyApp.getCountryArray()!=null)
		{
			this.j=this.MyApp.getCountryArray();
			this.items=this.MyApp.extractCountryNames(this.MyApp.getCountryArray());
			setUserList();
		}
		else
		{
			this.apiCCountry=new APIConnection(this, this.mActvity, APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/countries/", this.mActvity, "", 3600);
			this.apiCCountry.execute();	
		}
	}

	public void filterByCountryOrCategory(String cId)
	{
		String nId="";
		// Example: "-1" requests /ranking2/, while "7" requests /ranking2/country/7/.
		if (cId.equals("-1"))
		{
			nId="";
		}
		else
		{
			nId="country/"+cId+"/";
		}

		this.apiCCountryFiltered = new APIConnection(this, this.mActvity, APIConnection.APIConnectionMethod.GET, null, MyApplication.API_URL+"/ranking2/"+nId, this.mActvity, "", 3600);
		this.apiCCountryFiltered.execute();
	}
}
