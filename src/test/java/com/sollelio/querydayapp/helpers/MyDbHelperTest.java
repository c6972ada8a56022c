/*
 * Checks MyDbHelper's URL-keyed JSON cache. insertJson takes the URL, the body, a time, a duration
 * and an expiry in epoch seconds. getJson returns the body only before expiry. removeJson deletes
 * one URL and removeJsonContain deletes by a LIKE clause.
 */
package com.sollelio.querydayapp.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDbHelperTest {

	private final MyDbHelper db = new MyDbHelper(RuntimeEnvironment.getApplication());
	/**
	 * In seconds, matching the expiry values the helper compares against.
	 */
	private final long now = System.currentTimeMillis() / 1000;

	@Test
	public void entriesLiveUntilTheirExpiryInEpochSeconds() {
		db.insertJson("http://h/api/user/status/", "{\"a\":1}", now, 60L, now + 60);
		// Stored 100 s ago with expiry 50 s ago, so it is already expired when read.
		db.insertJson("http://h/api/countries/", "[]", now - 100, 50L, now - 50);

		assertEquals("{\"a\":1}", db.getJson("http://h/api/user/status/"));
		assertNull(db.getJson("http://h/api/countries/"));
		// the expired row is gone, so a fresh insert is the one read back
		db.insertJson("http://h/api/countries/", "[1]", now, 60L, now + 60);
		assertEquals("[1]", db.getJson("http://h/api/countries/"));
	}

	@Test
	public void entriesAreRemovedByUrlAndByPattern() {
		db.insertJson("http://h/api/user/1/", "{}", now, 60L, now + 60);
		db.insertJson("http://h/api/user/2/", "{}", now, 60L, now + 60);
		db.insertJson("http://h/api/query/3/", "{}", now, 60L, now + 60);

		db.removeJson("http://h/api/query/3/");
		assertNull(db.getJson("http://h/api/query/3/"));

		// The argument is the LIKE clause itself, leading space included, matching both user rows.
		db.removeJsonContain(" LIKE '%/user/%'");
		assertNull(db.getJson("http://h/api/user/1/"));
		assertNull(db.getJson("http://h/api/user/2/"));
	}
}
