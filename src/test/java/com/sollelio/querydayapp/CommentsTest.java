/*
 * Tests the comment list of the result screen. resultsWithComments seeds Bob's query with comments
 * through the server's REST API, signs Ana in, votes and closes the follow dialog so the results
 * are on screen, and keeps the user and query ids in fields for serverComments. The test then
 * pages through the list, posts, likes and deletes, checking both the rows built by rows and row
 * and the server's own first comments page.
 */
package com.sollelio.querydayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The comments of the result screen. */
public class CommentsTest extends AppTest {

	/**
	 * Set by resultsWithComments and read by serverComments, so that helper must run first.
	 */
	private String ana, bob;
	private int query;

	/** Ana, signed in, voted Bob's query, which has n comments by both of them: its result screen. */
	private Activity resultsWithComments(int n) throws Exception {
		ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		bob = server.addUser("Bob Ruiz", "bob@example.com", "secret1");
		query = server.addQuery(bob, "Tea or coffee?", "Tea", "Coffee", "1");
		// Odd numbers are Bob's and even numbers Ana's, posted in order: with 23, comment 23 is
		// Bob's and comment 22 is Ana's.
		for (int i = 1; i <= n; i++) call(i % 2 == 0 ? ana : bob, "/query/comment/", "{\"query_id\":\"" + query + "\",\"message\":\"comment " + i + "\"}");
		signedIn(ana);
		final Activity main = startApp();
		Host.runUntil(() -> Host.screen(main).contains("Tea or coffee?"));
		// Voting answer A leads to the results, together with an offer to follow the query's
		// author, which is dismissed.
		main.findViewById(R.id.vote_btn_answer_a).performClick();
		Host.runUntil(() -> Host.screen(main).contains("Do you want to follow Bob Ruiz?"));
		ShadowDialog.getLatestDialog().dismiss();
		return main;
	}

	/** The comment rows the list holds, one text line each: "name|message|likes". */
	private String rows(ListView lv) {
		StringBuilder s = new StringBuilder();
		// Counting starts at adapter position 1, so position 0 is never read as a comment row.
		for (int i = 1; i < lv.getAdapter().getCount(); i++)
			s.append(Host.texts(lv.getAdapter().getView(i, null, lv)).trim().replace("\njust now", "").replace("\nLike", "").replace('\n', '|')).append('\n');
		return s.toString();
	}

	/** Scrolls to the last row and waits for the list to grow; false when it did not. */
	private boolean scrollToEnd(final ListView lv) throws Exception {
		final int before = lv.getCount();
		// Selecting the last row is what triggers the next page; the wait returns false when the
		// count never grows.
		lv.setSelection(before - 1);
		return Host.runUntil(() -> lv.getCount() > before);
	}

	/** The row showing text, scrolled into view as laid out on the screen. */
	private View row(ListView lv, String text) throws Exception {
		for (int i = 1; i < lv.getAdapter().getCount(); i++)
			if (Host.texts(lv.getAdapter().getView(i, null, lv)).contains(text + "\n")) {
				lv.setSelection(i);
				Host.run(200);
				// Child views are indexed from the first visible row, not from the adapter's
				// start.
				return lv.getChildAt(i - lv.getFirstVisiblePosition());
			}
		throw new AssertionError("no row " + text);
	}

	private JSONArray serverComments() throws Exception {
		// The server's first page lists the newest comment first, so index 0 is the latest and
		// index 1 the one below it.
		return new JSONArray(call(ana, "/query/" + query + "/comments/page/1/", null));
	}

	@Test
	public void commentsPagePostLikeAndDelete() throws Exception {
		final Activity main = resultsWithComments(23);
		final ListView lv = (ListView) main.findViewById(R.id.result_cake_list_comments);
		final TextView number = (TextView) main.findViewById(R.id.result_cake_number_comments);
		EditText box = (EditText) main.findViewById(R.id.result_comment_msg);
		assertEquals("23", number.getText().toString());
		// All 23 are counted, but the first page shows only 10.
		assertEquals(10, rows(lv).split("\n").length);
		assertTrue(rows(lv).startsWith("Bob Ruiz|comment 23\nAna Lopez|comment 22\n"));
		// Two more pages bring the list to 10 + 10 + 3 = 23 rows, ending with the oldest comment.
		assertTrue(scrollToEnd(lv) && scrollToEnd(lv)); // pages 2 and 3
		assertEquals(23, rows(lv).split("\n").length);
		assertTrue(rows(lv).contains("|comment 14\nBob Ruiz|comment 13\n") && rows(lv).endsWith("Ana Lopez|comment 2\nBob Ruiz|comment 1\n"));

		box.setText(" "); // blank: nothing is sent
		main.findViewById(R.id.result_comment_btn).performClick();
		Host.run(500);
		// The newest comment on the server is still comment 23, showing the blank message was not
		// posted.
		assertEquals("comment 23", serverComments().getJSONObject(0).getString("message"));

		box.setText("Nice one");
		main.findViewById(R.id.result_comment_btn).performClick();
		assertTrue(Host.runUntil(() -> number.getText().toString().equals("24")));
		assertTrue(rows(lv).startsWith("Ana Lopez|Nice one\nBob Ruiz|comment 23\n"));
		// Only Ana's own comment gets a delete button; Bob's comment shows none.
		assertEquals(View.VISIBLE, row(lv, "Nice one").findViewById(R.id.row_comment_delete).getVisibility());
		assertEquals(View.GONE, row(lv, "comment 23").findViewById(R.id.row_comment_delete).getVisibility());

		row(lv, "comment 23").findViewById(R.id.row_comment_like).performClick();
		// The like shows on the row at once, before the server confirms it.
		assertTrue(rows(lv).contains("Bob Ruiz|comment 23|1\n"));
		// "Nice one" is now first on the server, so comment 23 sits at index 1.
		assertTrue(Host.runUntil(() -> serverComments().getJSONObject(1).getInt("my_rating") == 1));
		row(lv, "comment 23").findViewById(R.id.row_comment_like).performClick();
		// A second tap takes the like back, and the count disappears from the row.
		assertTrue(rows(lv).contains("Bob Ruiz|comment 23\n"));
		assertTrue(Host.runUntil(() -> serverComments().getJSONObject(1).getInt("my_rating") == 0));

		row(lv, "Nice one").findViewById(R.id.row_comment_delete).performClick();
		// Deletion waits for the confirm dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(300);
		assertTrue(rows(lv).startsWith("Bob Ruiz|comment 23\n"));
		assertTrue(Host.runUntil(() -> serverComments().getJSONObject(0).getString("message").equals("comment 23")));
	}
}
