package com.evririo.lockscreen.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import java.io.IOException;

/**
 * Loads bitmap. Call the {@link Callback2#onResult(Object)} callback receivers only once.
 * It is possible to call multiple receivers.
 */
public interface Resolver {
    /**
     * Identifier of this resolver. Used for caching.
     * @return unique identifier
     */
    @NonNull
    String getId();

    /**
     * Should be lazy, it will be resolved on some worker thread.
     * @param context some context for interactions with views
     * @param bitmapReceiver end point for bitmap
     * @param drawableReceiver end point for drawable
     * @param errorReceiver end point for an exception
     */
    void resolve(@NonNull Context context, @NonNull Callback2<Bitmap> bitmapReceiver,
                 @NonNull Callback2<Drawable> drawableReceiver,
                 @NonNull Callback2<IOException> errorReceiver);

    /**
     * Call the {@link Callback2#onResult(Object)} receivers only once.
     * It is possible to call multiple receivers.
     * @param <T> type of data that should be delivered via this callback
     */
    interface Callback2<T> {
        /**
         * Called by the resolver when result is ready.
         * @param result resolved value (bitmap, drawable or error)
         */
        void onResult(@NonNull T result);
    }
}
