package com.sollelio.querydayapp.dom;

/**
 * A comment on a query, as the server sends it.
 */
public class Comment {
	public int id;
	public int user_id;
	public String user_name = "";
	public String user_avatar = "";
	public String timeago = "";
	public String message = "";
	public String his_vote = "";
	public int my_rating;
	public int c_comment_rating;
}
