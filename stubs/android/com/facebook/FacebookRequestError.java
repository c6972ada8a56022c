// Stand-in for the Facebook SDK 3.x FacebookRequestError: the error every stand-in Request
// answers with.
package com.facebook;

public class FacebookRequestError {

	private final int errorCode;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
