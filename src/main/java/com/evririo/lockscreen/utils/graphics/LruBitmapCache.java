/*
 * Holds decoded bitmaps in one in-memory LRU store whose limit is total allocation bytes. It
 * exposes that store through two views: the app's own get/put interface and Picasso's cache
 * interface. Puts from either view skip any bitmap larger than a fifth of the limit. Reset and
 * Picasso's clear both empty the whole shared store.
 */
package com.evririo.lockscreen.utils.graphics;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.evririo.lockscreen.plugins.gallery.BitmapUtils;

final class LruBitmapCache implements Reloadable {
    private static final String TAG = LruBitmapCache.class.getSimpleName();
    private final LruCache<String, Bitmap> lruCache;

    LruBitmapCache(final int size) {
        // The size is a byte budget, not an entry count, because sizeOf reports bitmap allocation
        // bytes; BitmapResolver passes 10 MiB.
        lruCache = new LruCache<String, Bitmap>(size) {
            @Override
            protected void entryRemoved(final boolean evicted, final String key,
                                        final Bitmap oldValue, final Bitmap newValue) {
                this.onEntryRemoved(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(final String key, final Bitmap value) {
                return this.sizeOfEntry(key, value);
            }
            /**
             * Returns the size of the entry as the allocation size of the bitmap.
             */
            protected int sizeOfEntry(final String key, final Bitmap value) {
                return sizeOfBitmap(value);
            }
            // Empty hook, so an evicted bitmap is only dropped from the map.
            protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {}
        };
    }

    private int sizeOfBitmap(@NonNull final Bitmap bitmap) {
        return BitmapUtils.getAllocationBytes(bitmap);
    }

    private final BitmapCache bitmapCache = new BitmapCache() {
        @Nullable
        @Override
        public Bitmap get(@NonNull String key) {
            return lruCache.get(key);
        }
        @Override
        public void put(@NonNull String key, @NonNull Bitmap bitmap) {
            final double cacheFraction = 0.2;
            // With the 10 MiB budget, the cutoff is 2,097,152 bytes. A 3 MB bitmap is skipped, so
            // a later get returns null, while a 1 MB bitmap is stored.
            if (sizeOfBitmap(bitmap) <= (cacheFraction * lruCache.maxSize())) {
                lruCache.put(key, bitmap);
            }
        }
    };
    private final com.squareup.picasso.Cache picassoCache = new com.squareup.picasso.Cache() {
        @Override
        public Bitmap get(String key) {
            // Picasso's writes go through bitmapCache, so they obey the same one-fifth rule.
            return bitmapCache.get(key);
        }

        @Override
        public void set(String key, Bitmap bitmap) {
            bitmapCache.put(key, bitmap);
        }

        @Override
        public int size() {
            return lruCache.size();
        }

        @Override
        public int maxSize() {
            return lruCache.maxSize();
        }

        @Override
        public void clear() {
            lruCache.evictAll();
        }

        /**
         * Removes the entries of one image: Picasso's keys start with the URI and a newline.
         */
        @Override
        public void clearKeyUri(String uri) {
            final String prefix = uri + '\n';
            // Loops over a snapshot copy, so removing keys does not disturb the iteration.
            for (String key : lruCache.snapshot().keySet()) {
                if (key.startsWith(prefix)) {
                    lruCache.remove(key);
                }
            }
        }

    };

    @NonNull
    BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    @NonNull
    com.squareup.picasso.Cache getPicassoCache() {
        return picassoCache;
    }

    @Override
    public void reset() {
        // Empties the store Picasso also uses.
        lruCache.evictAll();
    }
}
