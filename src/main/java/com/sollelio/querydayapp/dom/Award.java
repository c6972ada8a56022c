package com.sollelio.querydayapp.dom;

/**
 * An award won by voting, as the server sends it.
 */
public class Award {
	public String name = "";
	public String award_name = "";
	public String award_icon = "";
	public String award_level_for_user = "";
	public String award_votes_in_this_category = "";
	public String category_name = "";
	public String category_image = "";
}
