/*
 * Keeps recently used bitmaps in memory by string key, and evicts the least recently used ones
 * once their total byte count passes the limit.
 */
package com.evririo.lockscreen.plugins.musicplayer.imagedownload;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {
    private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(3686400) {
        // The limit is in bytes.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // A 600x600 bitmap at 4 bytes per pixel counts as 1,440,000, so two such bitmaps fit
            // and adding a third evicts the oldest.
            return value.getByteCount();
        }
    };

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
