// Stand-in for the Facebook SDK 3.x ProfilePictureView: a plain empty view that only stores the
// profile id and crop flag (no picture is fetched).
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

	private boolean cropped;
	private String profileId;

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCropped(boolean cropped) {
		this.cropped = cropped;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
}
