package com.belvenix.mobile.utils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import org.app.util.NetUtils;

/**
 * Loads network images into ImageViews. Downloads run on a small shared pool; the bitmap is set on
 * the UI thread, and only if the view still waits for that url (list rows are reused). Loaded
 * bitmaps stay in a memory cache of this loader, keyed by url.
 */
public class AsyncImageLoader {
	/**
	 * The pool is static, so every loader shares these three threads and at most three fetches run
	 * at once across the app.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final Map<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	/**
	 * Maps each view to the last url asked for it. Weak keys let views that are no longer used be
	 * collected.
	 */
	private final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public Map<String, SoftReference<Bitmap>> getImageCache() {
		return imageCache;
	}

	/** Shows the cached image at once; else fetches it in the background. The view keeps its current image until then. */
	public void LoadImage(final String url, final ImageView imageView) {
		// This is recorded before the empty-url and cache checks. A reused row given an empty or
		// cached url therefore also drops its older pending download.
		synchronized (pending) {
			pending.put(imageView, url);
		}
		if (url == null || "".equals(url.trim()))
			return;
		Bitmap cached = fromCache(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		pool.execute(new Runnable() {
			public void run() {
				final Bitmap bm = load(url);
				if (bm == null)
					return;
				handler.post(new Runnable() {
					public void run() {
						synchronized (pending) {
							// Runs on the main thread. The bitmap is dropped if the view has since
							// been asked for another url.
							if (!url.equals(pending.get(imageView)))
								return;
							pending.remove(imageView);
						}
						imageView.setImageBitmap(bm);
					}
				});
			}
		});
	}

	/** The image of url from the cache or the network (fetched off the calling thread, waited for); null when it cannot be had. */
	public Bitmap getBitmapByUrl(final String url) {
		Bitmap cached = fromCache(url);
		if (cached != null || url == null)
			return cached;
		try {
			// Blocks the caller until the pooled download ends. A failure or an interruption gives
			// null.
			return pool.submit(new Callable<Bitmap>() {
				public Bitmap call() {
					return load(url);
				}
			}).get();
		} catch (Exception e) {
			return null;
		}
	}

	private Bitmap fromCache(String url) {
		SoftReference<Bitmap> ref = url == null ? null : imageCache.get(url);
		Bitmap bm = ref == null ? null : ref.get();
		// A recycled bitmap counts as a miss, so the image is fetched again.
		return bm == null || bm.isRecycled() ? null : bm;
	}

	private Bitmap load(String url) {
		// Checked again on the worker thread, because another task may have loaded the same url
		// after this one was queued.
		Bitmap bm = fromCache(url);
		if (bm != null)
			return bm;
		HttpURLConnection conn = null;
		try {
			conn = NetUtils.openConnection(url);
			InputStream in = conn.getInputStream();
			bm = BitmapFactory.decodeStream(in);
			in.close();
			if (bm != null)
				imageCache.put(url, new SoftReference<Bitmap>(bm));
		} catch (Exception e) {
			Log.w("AsyncImageLoader", "load " + url + ": " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return bm;
	}
}
