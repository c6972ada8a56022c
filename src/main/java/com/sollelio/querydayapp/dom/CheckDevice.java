package com.sollelio.querydayapp.dom;

/**
 * Reply to POST /check_version/.
 */
public class CheckDevice {
	public String required_android_version = "";
	public String redirect_android_url; // null when the server offers no store URL (Splash null-tests it)
	public String msg_use_not_allowed = "";
}
