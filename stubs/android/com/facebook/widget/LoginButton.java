// Stand-in for the Facebook SDK 3.x LoginButton: a plain Button. A click signs no one in; it
// tells the user-info callback that there is no user (null).
package com.facebook.widget;

import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.model.GraphUser;

public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfoChangedCallback != null)
					userInfoChangedCallback.onUserInfoFetched(null);
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}
}
