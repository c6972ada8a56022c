/*
 * DisplayImage is the entry point. A memory-cache hit is shown at once; otherwise a job on a
 * four-thread pool downloads the URL into the file cache if it is not there, decodes it, crops or
 * rings it, caches the result and hands it to the UI thread. The memory key includes round, color
 * and scaled, so one URL can have several cached variants, while the file cache keeps one raw
 * download per URL. An optional listener hears of each image set into a view.
 */
package com.sollelio.querydayapp.helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs in the background, with a memory cache and a file cache in the
 * activity's cache dir (one file per URL, named after the URL's hash code).
 */
public class ImageLoader {
	/**
	 * Target edge in pixels for scaled decoding; decodeFile stops halving before either side would
	 * fall below it.
	 */
	public static int REQUIRED_SIZE = 600;

	public interface ImageLoaderInterface {
		void imageLoaded(ImageView iv);
	}

	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	/**
	 * The limit is in bytes, an eighth of the VM's heap limit, because sizeOf reports each
	 * bitmap's byte count; the least recently used bitmaps are evicted first.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap b) {
			return b.getByteCount();
		}
	};
	private volatile ImageLoaderInterface listener;

	public ImageLoader() {
	}

	public void setImageLoaderInterface(ImageLoaderInterface listener) {
		this.listener = listener;
	}

	/**
	 * Shows url in iv (or, with iv null, only fills the caches). With a tag, the image is set only
	 * if iv's tag still equals it. round crops to a circle; color != 0 draws a ring of that colour;
	 * scaled decodes at REQUIRED_SIZE instead of full size.
	 */
	public void DisplayImage(final String url, final Activity act, final ImageView iv, final Object tag,
			final boolean round, final int color, final boolean scaled, boolean clearWhileLoading) {
		// url "u", round true, color 0, scaled true gives the key "u|true|0|true".
		final String key = url + "|" + round + "|" + color + "|" + scaled;
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			if (iv != null) show(act, iv, tag, cached);
			return;
		}
		// Clears the old picture so a reused view does not show a previous image while this one
		// loads.
		if (iv != null && clearWhileLoading) iv.setImageBitmap(null);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap b = getBitmap(url, act, scaled);
				// A failed download or decode caches nothing, so the next call for this URL tries
				// again.
				if (b == null) return;
				b = frame(b, round, color);
				memoryCache.put(key, b);
				if (iv != null) show(act, iv, tag, b);
			}
		});
	}

	private void show(Activity act, final ImageView iv, final Object tag, final Bitmap b) {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A reused row whose tag now belongs to another image keeps that image; with tag
				// null the check is skipped.
				if (tag != null && !tag.equals(iv.getTag())) return;
				iv.setImageBitmap(b);
				iv.setVisibility(View.VISIBLE);
				// Read once into a local so a listener replaced on another thread cannot change
				// between the null test and the call.
				ImageLoaderInterface l = listener;
				if (l != null) l.imageLoaded(iv);
			}
		});
	}

	private File getFile(String url, Activity act) {
		// String.hashCode can be negative, so file names may start with a minus sign.
		return new File(act.getCacheDir(), String.valueOf(url.hashCode()));
	}

	private Bitmap getBitmap(String url, Activity act, boolean scaled) {
		File f = getFile(url, act);
		try {
			if (!f.exists()) {
				// Downloads into a temp file named per thread and renames it only after a full
				// copy, so a half-written file never looks cached and two threads fetching one URL
				// write to different files.
				File tmp = new File(f.getPath() + ".tmp" + Thread.currentThread().getId());
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				// Gives up after 15 seconds trying to connect or 30 seconds waiting for data.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(tmp);
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) != -1) os.write(buf, 0, n);
				os.close();
				is.close();
				conn.disconnect();
				tmp.renameTo(f);
			}
			// Catching Throwable also turns an OutOfMemoryError from a full-size decode into null.
			return scaled ? decodeFile(f, REQUIRED_SIZE) : BitmapFactory.decodeFile(f.getPath());
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Circle crop and/or coloured ring; the bitmap as it is when neither applies. */
	private Bitmap frame(Bitmap b, boolean round, int color) {
		if (!round && color == 0) return b;
		int w = b.getWidth(), h = b.getHeight();
		// A 300x200 bitmap gives s 200; the shader shifts by -50 and 0, so the circle shows the
		// centre square.
		int s = Math.min(w, h);
		// Without round the bitmap is copied as mutable, so the ring is drawn on the copy and not
		// on the decoded bitmap.
		Bitmap out = round ? Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888) : b.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(out);
		if (round) {
			BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix m = new Matrix();
			m.setTranslate(-(w - s) / 2f, -(h - s) / 2f);
			shader.setLocalMatrix(m);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setShader(shader);
			c.drawCircle(s / 2f, s / 2f, s / 2f, p);
		}
		if (color != 0) {
			// Ring width is a twentieth of the shorter side, at least 2: s 200 gives 10.
			float sw = Math.max(2f, s / 20f);
			Paint r = new Paint(Paint.ANTI_ALIAS_FLAG);
			r.setStyle(Paint.Style.STROKE);
			r.setColor(color);
			r.setStrokeWidth(sw);
			// Inset by half the stroke width so the whole ring stays inside the bitmap.
			if (round) c.drawCircle(s / 2f, s / 2f, s / 2f - sw / 2, r);
			else c.drawRect(sw / 2, sw / 2, w - sw / 2, h - sw / 2, r);
		}
		return out;
	}

	/** Decodes f sampled down by powers of two to about size pixels; null on failure. */
	public Bitmap decodeFile(File f, int size) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), o);
			int scale = 1;
			while (o.outWidth / scale / 2 >= size && o.outHeight / scale / 2 >= size) scale *= 2;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeFile(f.getPath(), o2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bitmap decodeBitmapFromResource(Resources res, int resId, int reqW, int reqH) {
		// A resource id of 0 is never valid, so null comes back without decoding.
		if (resId == 0) return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, o);
		int scale = 1;
		while (o.outWidth / scale / 2 >= reqW && o.outHeight / scale / 2 >= reqH) scale *= 2;
		// The bounds pass left its options set; clearing inJustDecodeBounds makes this second
		// decode produce pixels.
		o.inJustDecodeBounds = false;
		o.inSampleSize = scale;
		return BitmapFactory.decodeResource(res, resId, o);
	}

	public Uri getUriFromFile(String url, Activity act) {
		return Uri.fromFile(getFile(url, act));
	}

	/**
	 * Reads only the file cache; null when the URL has not been downloaded or the file cannot be
	 * decoded.
	 */
	public Bitmap getBitmapFromFile(String url, Activity act) {
		return BitmapFactory.decodeFile(getFile(url, act).getPath());
	}
}
