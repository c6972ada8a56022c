// Stand-in for the Facebook SDK 3.x FacebookOperationCanceledException: how the stand-in's
// login and dialogs end, since no one is ever signed in.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
