package com.sollelio.querydayapp.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to POST /query/vote/: the side voted and any awards won.
 */
public class AnswerQuery {
	public List<Award> awards = new ArrayList<Award>();
	public String choice = "";
}
