/*
 * Produces a bitmap or drawable for one Resolver, using a BitmapCache keyed by the resolver's id.
 * Each decode creates a ResolveState whose lookup either finds the cached bitmap or runs the
 * resolver on the current thread, filling three ResultHolders for bitmap, drawable and error.
 * decodeBitmap and decodeDrawable then pick a result, store any fresh bitmap in the cache, or
 * throw the delivered or a generic IOException. subscribe runs decodeBitmap on the executor and
 * posts the outcome through the handler, while loadBitmap and the suppliers run it on the caller's
 * thread, the suppliers turning failures into a logged null.
 */
package com.evririo.lockscreen.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.dataaccess.calls.OperationCallback;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

class BitmapFetcherImpl implements BitmapFetcher {
    private static final String TAG = BitmapFetcher.class.getSimpleName();

    /**
     * Yields null instead of throwing; get blocks on the calling thread while the cache lookup or
     * resolver runs.
     */
    private final Supplier<Bitmap> bitmapSupplier = new Supplier<Bitmap>() {
        @SuppressWarnings("InstanceMethodNamingConvention")
        @Override
        public Bitmap get() {
            Bitmap bitmap = resolveBitmapQuietly();
            return bitmap;
        }

        @Override
        public String toString() {
            return "BitmapSupplier{" + BitmapFetcherImpl.this + "}";
        }
    };
    /**
     * Handed out by getDrawableSupplier; get runs decodeDrawable synchronously and returns null,
     * after logging, when it fails.
     */
    private Supplier<Drawable> drawableSupplier = new Supplier<Drawable>() {
        @Override
        public Drawable get() {
            Drawable drawable = resolveDrawableQuietly();
            return drawable;
        }

        @Override
        public String toString() {
            return "DrawableSupplier{" + BitmapFetcherImpl.this + "}";
        }
    };

    private final Context context;
    private final Resolver resolver;
    private final BitmapCache cache;
    /**
     * Runs the decode for subscribe; the handler below is where the outcome is delivered, so
     * callbacks fire on the handler's thread.
     */
    private final Executor executor;
    private final Handler handler;

    BitmapFetcherImpl(@NonNull Context context, @NonNull Resolver resolver,
        @NonNull BitmapCache cache, @NonNull Executor executor, @NonNull Handler handler) {

        this.context = context;
        this.resolver = resolver;
        this.cache = cache;
        this.executor = executor;
        this.handler = handler;
    }

    @Override
    public void subscribe(@NonNull OperationCallback<Bitmap, IOException> callback) {
        // Only a weak reference is captured, so a queued task does not keep the subscriber alive;
        // if it is collected before delivery, the outcome is dropped without notice. Callers that
        // need the result must hold the callback strongly themselves.
        final WeakReference<OperationCallback<Bitmap, IOException>> callbackRef = new WeakReference<>(callback);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                Runnable result;
                try {
                    // Both outcomes are wrapped in a Runnable so that the callback is invoked on
                    // the handler's thread, not the executor's.
                    bitmap = decodeBitmap();

                    result = new Runnable() { // onSuccess
                        @Override
                        public void run() {
                            OperationCallback<Bitmap, IOException> callback = callbackRef.get();
                            if (callback == null) {
                                // callback was garbage collected
                                return;
                            }

                            callback.onSuccess(bitmap);
                        }
                    };

                } catch (final IOException e) {
                    result = new Runnable() {
                        @Override
                        public void run() {
                            OperationCallback<Bitmap, IOException> callback = callbackRef.get();
                            if (callback == null) {
                                // callback was garbage collected
                                return;
                            }

                            callback.onFailure(e);
                        }
                    };
                }

                // Checked here to skip the post when the subscriber is already gone; the posted
                // Runnable checks again because collection can still happen before it runs.
                OperationCallback<Bitmap, IOException> callback = callbackRef.get();
                if (callback == null) {
                    // eliminate unnecessary call
                    return;
                }

                handler.post(result);
            }
        });
    }

    @NonNull
    @SuppressWarnings("InstanceMethodNamingConvention")
    @Override
    @WorkerThread
    public Bitmap loadBitmap() throws IOException {
        return decodeBitmap();
    }

    @NonNull
    @Override
    public Supplier<Drawable> getDrawableSupplier() {
        return drawableSupplier;
    }

    @NonNull
    @WorkerThread
    private Bitmap decodeBitmap() throws IOException {
        // A fresh ResolveState per call means the holders never carry a result over from an
        // earlier resolve.
        ResolveState state = new ResolveState()
            .lookup();

        Bitmap result;
        if (state.isFromCache()) {
            result = state.getCachedBitmap();
        } else {
            ResultHolder<Bitmap> bitmapHolder = state.getBitmapResult();
            String id = state.getId();
            // Only the bitmap receiver counts here: a resolver that delivered just a drawable
            // still ends in createError.
            if (!bitmapHolder.isCalled()) {
                throw createError(state, id);
            }

            result = bitmapHolder.getResult();
            // Caching the fresh bitmap makes the next decode with the same id take the cache
            // branch and skip the resolver.
            cache.put(id, result);
        }

        return result;
    }

    @NonNull
    @WorkerThread
    private Drawable decodeDrawable() throws IOException {
        ResolveState state = new ResolveState()
            .lookup();

        Drawable result;
        if (state.isFromCache()) {
            result = toDrawable(state.getCachedBitmap());
        } else {
            ResultHolder<Bitmap> bitmapHolder = state.getBitmapResult();
            String id = state.getId();
            ResultHolder<Drawable> drawableHolder = state.getDrawableResult();
            // Order of preference: with a bitmap, cache it and return the resolver's drawable if
            // one came, else wrap the bitmap; with only a drawable, return it uncached; with
            // neither, throw. For example, BaseResolver given a BitmapDrawable delivers both, so
            // that same drawable is returned and its bitmap is cached.
            if (bitmapHolder.isCalled()) {
                Bitmap bitmap = bitmapHolder.getResult();

                cache.put(id, bitmap);

                if (drawableHolder.isCalled()) {
                    result = drawableHolder.getResult();
                } else {
                    result = toDrawable(bitmap);
                }

            } else if (drawableHolder.isCalled()) {
                result = drawableHolder.getResult();
            } else {
                throw createError(state, id);
            }
        }

        return result;
    }

    @Nullable
    @WorkerThread
    private Bitmap resolveBitmapQuietly() {
        Bitmap bitmap;
        try {
            bitmap = decodeBitmap();
        } catch (IOException e) {
            Logger.i(TAG, "resolveBitmapNoException for:" + resolver.getId(), e);
            bitmap = null;
        }

        return bitmap;
    }

    @NonNull
    private IOException createError(ResolveState state, String id) {
        IOException result;
        ResultHolder<IOException> errorHolder = state.getErrorResult();
        if (errorHolder.isCalled()) {
            result = errorHolder.getResult();
        } else {
            //"silently" failed result
            result = new IOException("resolver silently failed to resolve bitmap for:" + id);
        }

        return result;
    }

    @Nullable
    @WorkerThread
    private Drawable resolveDrawableQuietly() {
        Drawable drawable;
        try {
            drawable = decodeDrawable();
        } catch (IOException e) {
            Logger.i(TAG, "resolveDrawableNoException for:" + resolver.getId(), e);
            drawable = null;
        }

        return drawable;
    }

    @NonNull
    private BitmapDrawable toDrawable(@NonNull Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public String toString() {
        return "ResolveRequestImpl{" +
                    "resolver=" + resolver +
                "}";
    }

    /**
     * Holder of {@link BitmapFetcherImpl} state.
     */
    private class ResolveState {
        /**
         * These three holders are the receivers passed to Resolver.resolve; they are read right
         * after lookup returns, so only results delivered before resolve returns are seen.
         */
        private final ResultHolder<Bitmap> bitmapResult = new ResultHolder<>();
        private final ResultHolder<Drawable> drawableResult = new ResultHolder<>();
        private final ResultHolder<IOException> errorResult = new ResultHolder<>();
        /**
         * Read once when the state is created and used both as the cache key and in error text.
         */
        private final String id = BitmapFetcherImpl.this.resolver.getId();

        private boolean fromCache;
        private Bitmap cachedBitmap;

        @SuppressWarnings("ReturnOfThis")
        @NonNull
        public ResolveState lookup() throws IOException {
            // A null from the cache is a miss; only then does the resolver run, so a hit never
            // fills any holder.
            cachedBitmap = BitmapFetcherImpl.this.cache.get(id);
            fromCache = cachedBitmap != null;

            if (!fromCache) {
                BitmapFetcherImpl.this.resolver.resolve(BitmapFetcherImpl.this.context, bitmapResult,
                    drawableResult, errorResult);
            }

            return this;
        }

        @NonNull
        public ResultHolder<Drawable> getDrawableResult() {
            return drawableResult;
        }

        @NonNull
        public ResultHolder<IOException> getErrorResult() {
            return errorResult;
        }

        @NonNull
        public String getId() {
            return id;
        }

        boolean isFromCache() {
            return fromCache;
        }

        @SuppressWarnings("ReturnOfNull")
        @NonNull
        public Bitmap getCachedBitmap() {
            // Guards against reading the cached bitmap after a miss, where it would be null.
            if (!fromCache) {
                throw new IllegalStateException("don't have result from cache");
            }

            return cachedBitmap;
        }

        public ResultHolder<Bitmap> getBitmapResult() {
            return bitmapResult;
        }
    }
}
