/*
 * Keeps one row's image, name and two further image views, foll and ignore, so they can be reused.
 */
package com.sollelio.querydayapp;

import android.widget.ImageView;
import android.widget.TextView;

class FollViewHolder {
		
	ImageView img;
	TextView name;
	ImageView foll;
	ImageView ignore;
	
}
