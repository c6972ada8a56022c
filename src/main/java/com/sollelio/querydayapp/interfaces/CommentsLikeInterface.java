/*
 * Callbacks for like, dislike and delete on the comment at a position within the given list.
 */
package com.sollelio.querydayapp.interfaces;

import com.sollelio.querydayapp.dom.Comment;

import java.util.List;

public interface CommentsLikeInterface {
	void meGusta(int position, List<Comment> comments);
	void noMeGusta(int position, List<Comment> comments);
	void eliminarComentario(int position, List<Comment> comments);

}
