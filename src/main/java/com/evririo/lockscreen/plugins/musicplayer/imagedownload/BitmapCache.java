package com.evririo.lockscreen.plugins.musicplayer.imagedownload;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * A process-wide in-memory cache keyed by ImageSearcher.cacheKey. It is checked before any disk or
 * network load.
 */
public class BitmapCache {
    private static LruCache<String, Bitmap> cache = new LruCache<>(3686400);

    public static synchronized Bitmap getBitmap(String imageId) {
        synchronized (cache) {
            return cache.get(imageId);
        }
    }

    public static synchronized void putBitmap(String imageId, Bitmap bmp) {
        synchronized (cache) {
            cache.put(imageId, bmp);
        }
    }
}
