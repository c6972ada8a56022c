package com.sollelio.querydayapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The system re-creates this fragment (after a rotation or a restored process) through the
 * constructor without arguments: it keeps its arguments but not the activity, field and object
 * handed to the other constructor, so a date picked then is not written back. The lint check
 * against that other constructor is suppressed.
 */
@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	int actual_year;
	int actual_month;
	int actual_day;
	Date date;
	Activity ac;
	public EditText mtxt;
	public Object mo;


	public DatePickerFragment()
	{
	}

	public DatePickerFragment(Activity m_ac, EditText m_txt, Object m_Obj)
	{
		this.ac=m_ac;
		this.mtxt=m_txt;
		this.mo=m_Obj;
	}
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Use the date passed in "actual", or a fixed default when it is unset
		String all=getArguments().getString("actual");
		// "actual" is read as "dd / MM / yyyy", the same format onDateSet writes, so "11 / 3 /
		// 2014" becomes "11-3-2014".
		all=all.replace(" / ", "-");
		if (!all.equals("00-00-0000"))
		{
			extractDate(all);
		}
		else
		{
			this.actual_year= 1980;
			// Calendar months are zero-based, so 10 is November.
			this.actual_month= 10;
			this.actual_day=11;
		}

		final Calendar c = Calendar.getInstance();
		// Passing through Calendar normalises out-of-range parts, for example day 32 rolls into
		// the next month.
		c.set(this.actual_year, this.actual_month, this.actual_day);

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);


		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	public void onDateSet(DatePicker view, int year, int month, int day) 
	{
		// The picker's month is zero-based, hence the +1. 5 March 2014 is written as "5 / 3 /
		// 2014".
		StringBuilder mdate = new StringBuilder().append(day).append(" / ")
				.append(month+1).append(" / ").append(year).append("");
		if (this.mtxt != null) this.mtxt.setText(mdate);
		this.mo=mdate.toString();
	}

	public void extractDate(String cadena)
	{ 
		String smonth="";
		String sday="";
		try 
		{
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
			// If parsing fails, the year, month and day keep their earlier values.
			date = df.parse(cadena);	 
			actual_year = Integer.valueOf(cadena.substring(cadena.length() - 4, cadena.length()));

			if (cadena!=null && cadena.length() > 0) 
			{
				int last = cadena.lastIndexOf("-");
				int start = cadena.indexOf("-");
				// The month sits between the first and last dash and the day comes before the
				// first dash. "11-3-2014" gives day 11 and month 3, which is stored as 2.
				smonth = cadena.substring(start + 1, last);
				sday=cadena.substring(0, start);
			}
			this.actual_month = Integer.valueOf(smonth)-1;
			this.actual_day=Integer.valueOf(sday);

		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}  
	} 
}
