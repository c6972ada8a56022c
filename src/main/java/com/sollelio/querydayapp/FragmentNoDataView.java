/*
 * Shows one message: the text given to setFragmentNoDataView, or the no_more_queries string when
 * none was given.
 */
package com.sollelio.querydayapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentNoDataView extends BaseFragment{
	/**
	 * Starts empty, so the default text is shown unless a message is set before onActivityCreated.
	 * Setting an empty string also gives the default.
	 */
	private String msg="";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		View v = inflater.inflate(R.layout.no_data, container, false);
		return v;
	}
	public void setFragmentNoDataView(String m_msg)
	{
		this.msg = m_msg;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// getView is not null here, because onCreateView has already returned the inflated layout.
		TextView txt=(TextView) getView().findViewById(R.id.no_data_text);
		if(this.msg.equals("")) 
		{
			txt.setText(getResources().getString(R.string.no_more_queries));
		}
		else
		{
			txt.setText(this.msg);
		}
	}	
}
