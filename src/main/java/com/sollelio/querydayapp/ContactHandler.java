/*
 * Holds one contact row's child views, so ContactArrayAdapter finds them once and reuses them
 * through the row's tag.
 */
package com.sollelio.querydayapp;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

class ContactHandler {
	ImageView photo;
	ImageView tick;
	TextView name;
	TextView email;
	
	ProfilePictureView fb_photo_View;
	RelativeLayout fb_photo_View_container;
	LinearLayout click;
}
