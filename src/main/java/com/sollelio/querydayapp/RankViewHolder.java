/*
 * Holds references to the image, text and layout views of one row, and has no methods.
 */
package com.sollelio.querydayapp;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class RankViewHolder
{
	ImageView pprofile, ifire, istars, star;
	TextView text, text2, text3, text4, tfire;
	LinearLayout container, mquestion;
}
