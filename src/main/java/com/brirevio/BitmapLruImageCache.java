/*
 * Adapts an android LruCache to Volley's ImageLoader cache interface, so the loader reads and
 * writes bitmaps by url and evicts the least recently used ones.
 */
package com.brirevio;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image loader's memory cache: bitmaps by url, up to maxSize bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxSize){
		super(maxSize);
	}

	@Override
	protected int sizeOf(String url, Bitmap bitmap){
		// maxSize therefore counts bytes: a 16x16 ARGB_8888 bitmap weighs 1024.
		return bitmap.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url){
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap){
		put(url, bitmap);
	}
}
