/*
 * Holds the ids a vote screen steps through and a cursor, actualPosition. The cursor moves one
 * step per call with no bounds check, so callers test hasMoreQueries or isFirstQuery before moving
 * it.
 */
package com.sollelio.querydayapp.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered query ids, as in {"id_list":[{"query_id":...}]}, and the position being shown.
 */
public class QueryIdList {
	public List<Item> id_list = new ArrayList<Item>();
	public int actualPosition = 0;

	public static class Item {
		public int query_id;
	}

	public QueryIdList(){
	}

	public void addToList(int id){
		Item i = new Item();
		i.query_id = id;
		id_list.add(i);
	}

	public int getIdFromPos(int pos){
		// -1 for any position outside the list, so getIdFromPosToString then gives "-1".
		if(pos < 0 || pos >= id_list.size()) return -1;
		return id_list.get(pos).query_id;
	}

	public String getIdFromPosToString(int pos){
		return String.valueOf(getIdFromPos(pos));
	}

	public boolean hasMoreQueries(){
		return actualPosition + 1 < id_list.size();
	}

	public boolean hasMoreQueriesLoadNext(){
		// With 5 ids at position 2, hasMoreQueries is true (3 < 5) and this is true (4 < 5); at
		// position 3 only hasMoreQueries holds.
		return actualPosition + 2 < id_list.size();
	}

	public void addPositionArray(){
		actualPosition++;
	}

	public void backPositionArray(){
		actualPosition--;
	}

	public boolean isFirstQuery(){
		return actualPosition == 0;
	}

	public boolean isNoMoreQueriesWindow(){
		return actualPosition >= id_list.size();
	}
}
