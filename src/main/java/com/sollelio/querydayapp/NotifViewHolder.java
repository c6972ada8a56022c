/*
 * Holds references to one row's text, image and layout views and has no behaviour.
 */
package com.sollelio.querydayapp;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class NotifViewHolder {
    TextView mname;
    ImageView thumb, pprofile;
    LinearLayout llout;
    TextView query, mchoice, mtime;
}
