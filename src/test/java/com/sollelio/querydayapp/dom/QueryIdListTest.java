/*
 * Walks the position cursor of QueryIdList over three ids. Out-of-range reads give -1, the first
 * and more-queries checks report the cursor's place against the two ends, and
 * isNoMoreQueriesWindow holds only once the cursor equals the list size.
 */
package com.sollelio.querydayapp.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueryIdListTest {

	@Test
	public void positionsWalkTheIdsAndReportTheEnds() {
		QueryIdList list = new QueryIdList();
		list.addToList(5);
		list.addToList(7);
		list.addToList(9);

		assertTrue(list.isFirstQuery());
		assertEquals(5, list.getIdFromPos(0));
		assertEquals("9", list.getIdFromPosToString(2));
		assertEquals(-1, list.getIdFromPos(3));
		assertEquals(-1, list.getIdFromPos(-1));
		assertTrue(list.hasMoreQueriesLoadNext());

		list.addPositionArray();
		assertFalse(list.isFirstQuery());
		assertTrue(list.hasMoreQueries());
		// At position 1 of 3 one more id remains, but hasMoreQueriesLoadNext is already false.
		assertFalse(list.hasMoreQueriesLoadNext());

		list.addPositionArray();
		assertFalse(list.hasMoreQueries());
		assertFalse(list.isNoMoreQueriesWindow());

		// the callers move past the last id to show "no more"
		list.actualPosition = list.id_list.size();
		assertTrue(list.isNoMoreQueriesWindow());
		list.backPositionArray();
		assertEquals(9, list.getIdFromPos(list.actualPosition));
	}
}
