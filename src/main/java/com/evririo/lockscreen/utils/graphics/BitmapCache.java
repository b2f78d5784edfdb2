package com.evririo.lockscreen.utils.graphics;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Interface for the cache. Defines the way the caches
 * are used for bitmap loading.
 */
interface BitmapCache {
    /**
     * Gets the bitmap associated with the given {@code key}.
     * @param key The key of the interest.
     * @return A bitmap that is associated with the given {@code key} or {@code null}
     * if not bitmap is found.
     */
    @Nullable
    Bitmap get(@NonNull final String key);

    /**
     * Associates {@code key} attribute with the {@code bitmap} resource
     * in this cache.
     * @param key The key for the cache.
     * @param bitmap The bitmap to be associated with the {@code key} for the cache.
     */
    void put(@NonNull final String key, @NonNull final Bitmap bitmap);
}
