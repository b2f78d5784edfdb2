package com.evririo.lockscreen.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

/**
 * Common resolver implementation.
 *
 */
public abstract class BaseResolver implements Resolver {
    private final String id;

    protected BaseResolver(@NonNull String prefix, @NonNull String url) {
        // The id is prefix, colon, url. For example, "res" and "a.png" give "res:a.png".
        this(prefix + ":" + url);
    }

    protected BaseResolver(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final void resolve(@NonNull Context context, @NonNull Callback2<Bitmap> bitmapReceiver,
        @NonNull Callback2<Drawable> drawableReceiver, @NonNull Callback2<IOException> errorReceiver) {

        // True only when the drawable was a BitmapDrawable and its bitmap has been delivered.
        boolean resolved = false;
        try {
            Drawable drawable = loadDrawable(context);
            if (drawable == null) {
                // don't have an answer
            } else {

                // The drawable receiver is called even when a bitmap follows, so both receivers
                // can be filled.
                drawableReceiver.onResult(drawable);
                resolved = deliverBitmap(drawable, bitmapReceiver);
            }

        } catch (IOException e) {
            // The error is recorded, but resolveBitmap below still runs as a fallback, and a
            // delivered bitmap takes precedence with BitmapFetcherImpl.
            errorReceiver.onResult(e);
        }

        if (!resolved) {
            // The fallback runs when the drawable was null, was not a BitmapDrawable, or loading
            // threw.
            resolveBitmap(bitmapReceiver, errorReceiver);
        }
    }

    /**
     * At first attempt to load {@link Drawable}. If {@code drawable} is {@link BitmapDrawable},
     * the bitmap will be returned. If {@code null} is returned, the {@link #resolveBitmap(Callback2, Callback2)}
     * will be called.
     * @param context context for resources
     * @return loaded drawable or {@code null}
     * @throws IOException
     */
    @Nullable
    protected abstract Drawable loadDrawable(@NonNull Context context) throws IOException;

    protected abstract void resolveBitmap(@NonNull Callback2<Bitmap> bitmapReceiver,
            @NonNull Callback2<IOException> errorReceiver);

    private boolean deliverBitmap(@NonNull Drawable drawable, @NonNull Callback2<Bitmap> bitmapReceiver) {
        boolean resolved = drawable instanceof BitmapDrawable;
        if (resolved) {
            bitmapReceiver.onResult(((BitmapDrawable) drawable).getBitmap());
        }
        return resolved;
    }

    @NonNull
    protected static <T> T requireValue(@Nullable T value) throws IOException {
        if (value == null) {
            // Null becomes an IOException wrapping a NullPointerException, so callers take the
            // error path.
            throw new IOException(new NullPointerException());
        }
        return value;
    }

    @Override
    public String toString() {
        return "{" + "id=" + id + "}";
    }
}
