// Stand-in for the Facebook SDK 3.x GraphUser: a type only; the stand-in never fetches a user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
