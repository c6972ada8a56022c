/*
 * Holds references to the image, text and layout views of one list row, and has no methods.
 */
package com.sollelio.querydayapp;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder
{
	ImageView pprofile, ifire, istar, delete;
	TextView time, what, query, vote, tfire;
	LinearLayout cont;
	LinearLayout llout;
}
