/*
 * Caches decoded bitmaps in memory by URL for Volley's ImageLoader. Entries are weighed by their
 * pixel bytes, so the least recently used ones are evicted once the total passes the limit given
 * to the constructor.
 */
package com.renvebex.common.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for Volley's ImageLoader, sized in bytes.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	/**
	 * maxSize is in bytes, because sizeOf reports bytes; getCacheSize gives a value in these
	 * units.
	 */
	public LruBitmapCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Gives the bitmap's pixel buffer size. For example, a 100×50 ARGB_8888 bitmap has 400 row
		// bytes × 50 = 20,000.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}

	/**
	 * Three screens of ARGB_8888 pixels (4 bytes each).
	 */
	public static int getCacheSize(Context ctx) {
		DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
		// For example, 1080×1920×4 = 8,294,400 bytes per screen, so the cache is 24,883,200 bytes.
		int screenBytes = displayMetrics.widthPixels * displayMetrics.heightPixels * 4;
		return screenBytes * 3;
	}
}
