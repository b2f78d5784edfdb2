/*
 * Turns a BitmapTarget into a drawable request against a BitmapFetcher. Without a target it blocks
 * on loadBitmap and wraps the bitmap in a BitmapDrawable, returning null if loading fails. With a
 * target it subscribes a callback and returns null at once, and the result reaches the target
 * later. A static set holds each subscribed callback until it reports, and a successful bitmap
 * goes either straight into the target's ImageView on the UI thread or to target.onBitmap.
 */
package com.evririo.lockscreen.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.dataaccess.calls.OperationCallback;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BitmapDrawableResolver implements BitmapResolver.DrawableTarget {
    private static final String TAG = BitmapDrawableResolver.class.getSimpleName();
    // Keeps pending callbacks reachable until the fetcher reports a result.
    private static final Set<OperationCallback> PENDING_CALLBACKS =
        Collections.synchronizedSet(new HashSet<OperationCallback>());
    private final BitmapFetcher bitmapFetcher;
    private final Context context;

    public BitmapDrawableResolver(Context context, BitmapFetcher bitmapFetcher) {
        this.context = context;
        this.bitmapFetcher = bitmapFetcher;
    }

    @Nullable
    @Override
    public Drawable createDrawable(@Nullable final BitmapTarget target) {
        Drawable drawable;
        BitmapDrawable result = null;

        // The null-target branch runs loadBitmap on the calling thread, so it blocks; an
        // IOException is logged and null is returned.
        if (target == null) {
            Assert.assertNotReached();

            try {
                result = new BitmapDrawable(context.getResources(),
                    bitmapFetcher.loadBitmap());
            } catch (IOException e) {
                Logger.i(TAG, "resolve", e);
            }

            drawable = result;
        } else {
            drawable = null;

            // The returned drawable is null in this branch; the subscription delivers to the
            // target on whatever thread the fetcher calls back on, which for BitmapFetcherImpl is
            // its handler's thread.
            bitmapFetcher.subscribe(new OperationCallback() {
                {
                    // Registered in the instance initializer, before subscribe receives the
                    // callback; BitmapFetcherImpl keeps only a WeakReference, so without this
                    // entry the callback could be collected and the result dropped.
                    PENDING_CALLBACKS.add(this);
                }

                @Override
                public void onFailure(@Nullable Throwable t) {
                    PENDING_CALLBACKS.remove(this);
                    handleError((IOException) t);
                }

                @Override
                public void onSuccess(@Nullable Object value) {
                    PENDING_CALLBACKS.remove(this);
                    handleBitmap((Bitmap)value);
                }

                public void handleBitmap(@Nullable final Bitmap bitmap) {
                    // A null success value is reported to the target as an error rather than as a
                    // bitmap.
                    if (bitmap == null) {
                        target.onError(new Exception("no bitmap"));
                    } else {
                        final ImageView view = target.getView2();
                        // With a view, the bitmap is set on the UI thread and target.onBitmap is
                        // not called; without one, the target handles the bitmap itself.
                        if (view == null) {
                            target.onBitmap(bitmap);
                        } else {
                            ExecutorsController.INSTANCE.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setImageBitmap(bitmap);
                                    }
                                }
                            );
                        }
                    }
                }

                public void handleError(@Nullable IOException e) {
                    target.onError(e);
                }
            });
        }

        return drawable;
    }
}
