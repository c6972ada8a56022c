/*
 * Tests the NewQuery screen opened from MainActivity's right menu. newQuery seeds the server with
 * Ana and one query of Bob's, signs Ana in, starts NewQuery with Host.next and pauses MainActivity
 * by hand, since a launch by hand does not. Each test fills in the steps, reads the toasts the
 * accept button gives for what is missing, and then published waits for NewQuery to finish,
 * resumes MainActivity and reads the query the app kept.
 */
package com.sollelio.querydayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sollelio.querydayapp.dom.Query;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** A new query from the right menu, published and shown on the vote screen. */
public class NewQueryTest extends AppTest {

	/**
	 * The MainActivity behind NewQuery; published resumes it and the tests read its screen.
	 */
	private Activity main;

	/** Ana signed in taps the right menu's new-query button: the NewQuery screen (MainActivity paused behind it). */
	private Activity newQuery(String... installed) throws Exception {
		// Packages are installed before the app starts, so the share buttons find them.
		for (String p : installed) install(p);
		String ana = server.addUser("Ana Lopez", "ana@example.com", "secret1");
		server.addQuery(server.addUser("Bob Ruiz", "bob@example.com", "secret1"), "Tea or coffee?", "Tea", "Coffee", "1");
		signedIn(ana);
		main = startApp();
		// The right-menu button, then its new-query button.
		tap(main, R.id.main_btn_r, R.id.left_menu_new_query);
		Activity nq = Host.next();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		Host.run(500);
		while (shadowOf(nq).getNextStartedActivityForResult() != null);
		return nq;
	}

	private void tap(Activity a, int... ids) {
		// No looper turn between or after these taps, unlike MainScreenTest's tap.
		for (int id : ids) a.findViewById(id).performClick();
	}

	private void install(String p) {
		// A package known to the shadow package manager counts as installed to the app.
		PackageInfo info = new PackageInfo();
		info.packageName = p;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the category named name in step two's grid. */
	private void category(Activity nq, String name) throws Exception {
		Host.run(200); // the grid lays out its rows once step two shows
		ViewGroup grid = (ViewGroup) nq.findViewById(R.id.categoryGrid);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (Host.texts(grid.getChildAt(i)).equals(name + "\n")) grid.getChildAt(i).findViewById(R.id.grid_btn).performClick();
	}

	/** The next activity NewQuery started for a result. */
	private IntentForResult started(final Activity nq) throws Exception {
		final IntentForResult[] r = new IntentForResult[1];
		// Assigns while it polls; an entry with a negative request code is skipped and the wait
		// goes on.
		Host.runUntil(() -> (r[0] = shadowOf(nq).getNextStartedActivityForResult()) != null && r[0].requestCode >= 0);
		return r[0];
	}

	/** Taps the photo button, chooses item (camera, gallery, Google images) and returns result to NewQuery. */
	private Intent pick(Activity nq, int button, int item, Intent result) throws Exception {
		nq.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		IntentForResult r = started(nq);
		// Hands result back under the very intent NewQuery started.
		shadowOf(nq).receiveResult(r.intent, Activity.RESULT_OK, result);
		return r.intent;
	}

	private Uri picture(String name) throws Exception {
		File f = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		// A blank 60 x 40 JPEG in the cache, given as a file Uri as a gallery would give it.
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return Uri.fromFile(f);
	}

	/** Step two's accept when it gives a toast: the toast, back on step one. */
	private String refused(Activity nq) throws Exception {
		// Cleared first so that only a toast from these taps is read (null if none shows).
		ShadowToast.reset();
		tap(nq, R.id.new_query_txt_publicate, R.id.new_query_txt_publicate, R.id.new_query_close);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for NewQuery to close, goes back to MainActivity as Android would; the query published. */
	private Query published(final Activity nq) throws Exception {
		// Fails if NewQuery has not finished within the 10 s runUntil allows.
		assertTrue(Host.runUntil(nq::isFinishing));
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		Host.run(1000);
		// The query the app kept after publishing.
		return app.getAfterNewQueryDetails();
	}

	@Test
	public void newQueryWithAPhotoFromTheGallerySharedOnTwitter() throws Exception {
		Activity nq = newQuery("com.twitter.android");
		// With nothing typed, accept asks for the question.
		assertEquals(app.getString(R.string.new_query_flag_question), refused(nq));
		type(nq, R.id.new_query_question, "Beach or mountains?");
		Intent gallery = pick(nq, R.id.new_query_choose_photo_one_one, 1, new Intent().setData(picture("beach.jpg")));
		// The gallery item sends a chooser whose inner intent is ACTION_PICK.
		assertEquals(Intent.ACTION_PICK, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		type(nq, R.id.new_query_answer_a, "Beach");
		type(nq, R.id.new_query_answer_b, "Mountains");
		type(nq, R.id.new_query_url, "example.com/beach");
		tap(nq, R.id.new_query_txt_publicate);
		category(nq, "Sports");
		category(nq, "Travel");
		// Facebook then Twitter is chosen; accept then shares on Twitter, started for a result.
		tap(nq, R.id.new_query_share_facebook, R.id.new_query_share_twitter, R.id.new_query_txt_publicate);

		IntentForResult twitter = started(nq);
		Intent tweet = twitter.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", tweet.getPackage());
		// The tweet is the question, the hashtag and a link starting "http".
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("Beach or mountains? #QueryDay http"));
		shadowOf(nq).receiveResult(twitter.intent, Activity.RESULT_OK, null);
		Query q = published(nq);
		assertEquals("http://example.com/beach", q.url);
		// Category labels are joined in the order they were tapped.
		assertEquals("Sports, Travel", q.categories_labels);
		assertFalse(q.image.equals(""));
		String screen = Host.screen(main);
		assertTrue(screen, screen.contains("Ana Lopez asked\njust now\nBeach or mountains?\n") && screen.contains("Beach\nMountains\n"));
	}

	/** Each photo mode asks for its own images and answers; camera and Google images fill the two photos. */
	@Test
	public void eachPhotoModeAsksForItsImages() throws Exception {
		Activity nq = newQuery();
		type(nq, R.id.new_query_question, "Which dog?");
		tap(nq, R.id.new_query_txt_publicate);
		category(nq, "Sports");
		tap(nq, R.id.new_query_share_facebook, R.id.new_query_close);
		// Step one with no photo mode chosen refuses with the image flag.
		assertEquals(app.getString(R.string.new_query_flag_image), refused(nq));
		tap(nq, R.id.new_query_mode_none_photo);
		type(nq, R.id.new_query_answer_a, "Rex");
		// With no photos only one answer is typed, and the toast asks for answers.
		assertEquals(app.getString(R.string.new_query_flag_answer_image), refused(nq));
		tap(nq, R.id.new_query_mode_two_photo);
		// Camera results: the first hands back no "data" thumbnail, so the second, with one, is
		// needed to fill photo one.
		pick(nq, R.id.new_query_choose_photo_one_btn, 0, new Intent()); // a camera that hands back no thumbnail
		pick(nq, R.id.new_query_choose_photo_one_btn, 0, new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
		// With a second photo still missing, the two-image flag shows.
		assertEquals(app.getString(R.string.new_query_flag_two_image), refused(nq));
		type(nq, R.id.new_query_answer_b, "Max");
		Uri found = picture("max.jpg");
		Intent google = pick(nq, R.id.new_query_choose_photo_two, 2, new Intent().putExtra("URI", found).putExtra("URI_XL", found));
		assertEquals(APICGoogleSearch.class.getName(), google.getComponent().getClassName());
		// Google images searches with answer B's text, "Max", as its autoSearchString.
		assertEquals("Max", google.getStringExtra("autoSearchString"));
		tap(nq, R.id.new_query_txt_publicate, R.id.new_query_txt_publicate);
		Query q = published(nq);
		// Two-photo mode publishes no main image but both answer images.
		assertEquals("", q.image);
		assertFalse(q.choiceA_image.equals("") || q.choiceB_image.equals(""));
	}

	/** The suggested category, one needed for a public query, at most 3; the link checked, https kept. */
	@Test
	public void categoriesAndLink() throws Exception {
		Activity nq = newQuery();
		nq.findViewById(R.id.new_query_question).requestFocus();
		type(nq, R.id.new_query_question, "Beach Sports or city trip?");
		tap(nq, R.id.new_query_mode_none_photo);
		nq.findViewById(R.id.new_query_answer_a).requestFocus();
		type(nq, R.id.new_query_answer_a, "Beach");
		type(nq, R.id.new_query_answer_b, "City");
		// Gives time for a category to be suggested from the typed text.
		Host.run(1000);
		tap(nq, R.id.new_query_txt_publicate, R.id.new_query_share_facebook);
		category(nq, "Sports"); // the suggestion (the grid's first row), taken off again
		tap(nq, R.id.new_query_close);
		// A public query with no category is refused with the category flag.
		assertEquals(app.getString(R.string.new_query_flag_category), refused(nq));
		type(nq, R.id.new_query_url, "my link");
		// A link that is not a URL is refused with this message.
		assertEquals("Escriba una URL v\u00e1lida", refused(nq));
		type(nq, R.id.new_query_url, "https://example.com/trip");
		tap(nq, R.id.new_query_txt_publicate);
		// Four taps, but only the first three are kept.
		for (String c : new String[] { "Sports", "Music", "Movies", "Food" }) category(nq, c);
		tap(nq, R.id.new_query_txt_publicate);
		Query q = published(nq);
		// A link that already has https is kept as typed.
		assertEquals("https://example.com/trip", q.url);
		assertEquals("Sports, Music, Movies", q.categories_labels);
	}

	/** A private query needs WhatsApp and no category; its link is copied and offered to WhatsApp. */
	@Test
	public void privateQueryGoesToWhatsApp() throws Exception {
		Activity nq = newQuery();
		type(nq, R.id.new_query_question, "Pizza tonight?");
		tap(nq, R.id.new_query_mode_none_photo);
		type(nq, R.id.new_query_answer_a, "Yes");
		type(nq, R.id.new_query_answer_b, "No");
		tap(nq, R.id.new_query_btn_whatsapp);
		// With WhatsApp not installed, the button only shows this toast.
		assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
		install("com.whatsapp");
		tap(nq, R.id.new_query_btn_whatsapp);
		// Once a private query is chosen, the publish button reads accept.
		assertEquals(app.getString(R.string.accept), ((TextView) nq.findViewById(R.id.new_query_txt_publicate)).getText().toString());
		tap(nq, R.id.new_query_txt_publicate);
		IntentForResult wa = started(nq);
		assertEquals("com.whatsapp", ((Intent) wa.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
		// A cancelled WhatsApp share still publishes the query.
		shadowOf(nq).receiveResult(wa.intent, Activity.RESULT_CANCELED, null);
		Query q = published(nq);
		// The query's own link was copied to the clipboard.
		assertEquals(q.q_url, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		// The private query has no categories.
		assertEquals("", q.categories_labels);
		assertTrue(Host.screen(main).contains("Pizza tonight?"));
	}
}
