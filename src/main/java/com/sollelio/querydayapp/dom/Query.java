/*
 * Plain data object filled by field name from the server's JSON. Strings start empty and lists
 * empty rather than null. The two methods at the end track comment paging: comments counts what is
 * held, comment_count the server's total.
 */
package com.sollelio.querydayapp.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * A query as the server sends it (GET /query/{id}/, POST /query/). Field names are the JSON names.
 */
public class Query {
	public int id;
	public String title = "";
	public String q_url = "";
	public String url = "";
	public String timeago = "";
	public String categories_labels = "";
	public String vote_count_range = "";
	public String image = "";
	public String image_big = "";
	public String choiceA_image = "";
	public String choiceA_image_big = "";
	public String choiceB_image = "";
	public String choiceB_image_big = "";
	public String choiceA_name = "";
	public String choiceB_name = "";
	public int choiceA_vote_percent;
	public int choiceB_vote_percent;
	public boolean is_favorite;
	public String yourvote = "";
	public int can_revote;
	public int comment_count;
	public int comment_page;
	public List<Comment> comments = new ArrayList<Comment>();
	public List<Award> awards = new ArrayList<Award>();
	public Owner owner = new Owner();

	public static class Owner {
		public int id;
		public String fullname = "";
		public String avatar = "";
		public int followed_by_me;
	}

	public Owner getowner(){
		return owner;
	}

	/**
	 * True while fewer comments are held than the server reports: 10 held of 25 gives true.
	 */
	public boolean hasMoreComments(){
		return comments.size() < comment_count;
	}

	public void addPageToCommetsCount(){
		// Only advances the counter; the caller fetches that page and appends its comments.
		comment_page++;
	}
}
