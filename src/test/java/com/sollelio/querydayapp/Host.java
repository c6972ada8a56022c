package com.sollelio.querydayapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the host's part for tests and the start harness: launches activities as Android would,
 * runs the main looper while the app's background tasks finish, and reads what a screen shows.
 */
public class Host {

	/** Runs the main looper until done is true or 10 s have passed; returns the last answer. */
	public static boolean runUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
	}

	/** Lets the main looper and the background tasks run for about ms milliseconds. */
	public static void run(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	public static <T extends Activity> T launch(Class<T> c, Intent intent) {
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * The system's media provider, which Robolectric lacks: for an app that targets an SDK below 30,
	 * Android hands the camera a file:// output as the content Uri that scan_file gives the file; a
	 * row inserted gets a file of its own in the cache.
	 */
	public static class Media extends ContentProvider {
		private long rows;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			if ("scan_file".equals(method)) out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ++rows));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File f = new File(getContext().getCacheDir(), "media_" + ContentUris.parseId(uri));
			return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, ++rows);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Waits for the next intent the app starts an activity with; null if none comes. */
	public static Intent startedIntent() throws Exception {
		final Intent[] started = new Intent[1];
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Waits for the next activity the app starts, and starts it as Android would. */
	public static Activity next() throws Exception {
		Intent started = startedIntent();
		if (started == null) return null;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		return launch(c, started);
	}

	/**
	 * A fast fling to the list's end: the list scrolls (and its scroll listener runs) at once, with
	 * no turn of the looper, so a page it asks for on the way is still in flight afterwards.
	 */
	public static void fling(android.widget.ListView lv) {
		for (int i = 0; i < 30 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) lv.scrollListBy(lv.getHeight() / 2);
	}

	/** The texts a view tree shows, one per line. */
	public static String texts(View v) {
		StringBuilder s = new StringBuilder();
		collect(v, s);
		return s.toString();
	}

	private static void collect(View v, StringBuilder s) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s);
	}

	/** The texts of the screen: the activity, then the dialog showing over it, if any. */
	public static String screen(Activity a) {
		String texts = texts(a.getWindow().getDecorView());
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) texts += "[dialog]\n" + texts(d.getWindow().getDecorView());
		return texts;
	}

	public static void png(Activity a, File file) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
