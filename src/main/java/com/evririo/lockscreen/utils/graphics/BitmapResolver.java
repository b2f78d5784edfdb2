package com.evririo.lockscreen.utils.graphics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.customization.NetworkFactory;
import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.plugins.gallery.BitmapUtils;
import com.evririo.lockscreen.plugins.gallery.ImageData;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.ui.utils.BitmapDecoder;
import com.evririo.lockscreen.ui.utils.ConfigBitmapSpec;
import com.evririo.lockscreen.ui.utils.ImageSize;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Preconditions;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.throttle.ConcurrentSet;
import com.evririo.lockscreen.utils.throttle.Deduplicator;
import com.google.common.base.Supplier;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.jakewharton.disklrucache.DiskLruCache;
import com.lantemex.okhttp.OkHttpDownloader;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Resolves bitmaps through an in-memory LRU cache, a disk cache under the app cache directory,
 * content and apk URIs, and the network. Callbacks are delivered on the main thread.
 */
public class BitmapResolver {
    private static final String TAG = BitmapResolver.class.getSimpleName();

    private final Context mContext;
    private final DiskLruCache diskCache;
    private final Handler mHandler;

    private final AtomicLong requestCount = new AtomicLong(0);
    private final AtomicLong memoryHitCount = new AtomicLong(0);
    private final AtomicLong diskHitCount = new AtomicLong(0);
    private final BitmapCache memoryCache;
    private final Supplier<Picasso> picassoSupplier;

    /**
     * Keeps track of the ongoing loadings
     */
    private final Deduplicator<String> loadingKeys = new ConcurrentSet<>();

    /**
     * Keeps track of pending callbacks
     */
    private final Multimap<String, BitmapTarget> pendingCallbacks =
            Multimaps.synchronizedMultimap(ArrayListMultimap.<String, BitmapTarget>create());

    private BitmapResolver(final Context context) {
        mContext = context;
        final LruBitmapCache lruBitmapCache = new LruBitmapCache(calculateMemoryCacheSize(context));
        final File diskCacheDir = getDiskCacheDir(context);
        try {
            // An IOException here is rethrown as a RuntimeException. Because this runs from
            // SingletonHolder, getInstance then fails with ExceptionInInitializerError.
            diskCache = DiskLruCache.open(diskCacheDir, 0, 1, 26_214_400);
        } catch (IOException e) {
            Logger.w(TAG, e);
            throw new RuntimeException(e);
        }
        // Bound to the main looper, so the enqueueLoad callbacks run on the UI thread.
        mHandler = new Handler(context.getMainLooper());
        memoryCache = lruBitmapCache.getBitmapCache();
        // Picasso is created on first use of getPicasso, not in this constructor.
        picassoSupplier = SingleUseSupplier.of(new Supplier() {
            /**
             * Gets a result.
             * @return result; a Picasso instance
             */
            @Override
            public Object get() {
                return createPicasso();
            }

            /**
             * @return a Picasso instance using the memory cache of this resolver
             */
            public Picasso createPicasso() {
                Assert.assertNotReached();
                final Context noNullContext = com.evririo.lockscreen.utils.Preconditions.checkNotNull(mContext);
                final Picasso.Builder builder = new Picasso.Builder(noNullContext);
                builder.downloader(new OkHttpDownloader(NetworkFactory.getHttpClient()));
                // Picasso shares the LRU behind memoryCache, so the 20% size limit in
                // LruBitmapCache also applies to what Picasso caches.
                builder.memoryCache(lruBitmapCache.getPicassoCache());
                final Picasso picasso = builder.build();
                // Picasso.setSingletonInstance throws if a singleton already exists, so this may
                // run at most once per process.
                Picasso.setSingletonInstance(picasso);
                picasso.setIndicatorsEnabled(false);
                picasso.setLoggingEnabled(false);
                return picasso;
            }
        });
        // Assigned here because final fields must be set in the constructor, even though they are
        // declared further down.
        cacheOwner = lruBitmapCache;
        fallbackCache = new FallbackCache();
    }

    /**
     * Gets singleton {@code BitmapResolver} instance.
     *
     * @return The singleton {@code BitmapResolver} instance.
     */
    @NonNull
    public static BitmapResolver getInstance() {
        return SingletonHolder.instance;
    }

    private static int calculateMemoryCacheSize(Context context) {
        // The size is in bytes because LruBitmapCache sizes entries by allocation bytes. 10 * 1024
        // * 1024 = 10,485,760. The context is not used.
        return 10 * 1024 * 1024;
    }

    private static File getDiskCacheDir(Context context) {
        final String cachePath = context.getCacheDir().getPath();
        return new File(cachePath + File.separator + "bitmaps");
    }

    private void putMemory(String url, Bitmap bmp) {
        memoryCache.put(url, bmp);
    }

    @Nullable
    private Bitmap getFromMemory(@NonNull final String url) {
        return memoryCache.get(url);
    }

    /**
     * Writes to memory first, so the bitmap stays in memory even if the disk write fails. An
     * existing disk entry for the key is never overwritten.
     */
    private void storeBitmap(String identifier, Bitmap bmp) {
        putMemory(identifier, bmp);
        try {
            // The lock makes the existence check and the write one step with respect to other
            // readers and writers of diskCache.
            synchronized (diskCache) {
                // The disk key is the decimal hashCode of the identifier. For example, "abc" maps
                // to "96354", and a negative hash keeps its minus sign.
                final DiskLruCache.Snapshot existing = diskCache.get(Integer.toString(identifier.hashCode()));
                if (existing != null) {
                    existing.close();
                } else {
                    DiskLruCache.Editor edit = diskCache.edit(Integer
                            .toString(identifier.hashCode()));
                    if (edit != null) {
                        OutputStream out = edit.newOutputStream(0);
                        // PNG is lossless, so the quality value 100 has no effect.
                        final boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        if (compressed) {
                            edit.commit();
                        } else {
                            edit.abort();
                        }
                        diskCache.flush();
                    }
                }
            }
        } catch (IOException e) {
            Logger.w(TAG, identifier, e);
            Logger.w(TAG, e);
        }
    }

    /**
     * Returns null when there is no disk entry or when reading it fails. The lock covers only the
     * lookup, so decoding happens outside it.
     */
    private Bitmap readFromDisk(String identifier) {
        DiskLruCache.Snapshot cached = null;
        Bitmap bmp = null;
        try {
            synchronized (diskCache) {
                cached = diskCache.get(Integer.toString(identifier
                        .hashCode()));
            }
            if (cached != null) {
                bmp = BitmapDecoder.decodeStream(cached.getInputStream(0));
            }
        } catch (IOException e) {
            Logger.w(TAG, e);
        } finally {
            if (cached != null) {
                cached.close();
            }
        }
        return bmp;
    }

    /**
     * Start loading the bitmap by the specified URL. The result is arrived in
     * the form of {@code DrawableTarget}.
     *
     * @param url The url to get the image data to
     * @return The {@code DrawableTarget} that is intended to get the image data asynchronously.
     * @see #forBitmap(Bitmap, Context)
     */
    public DrawableTarget loadUrl(String url) {
        final RequestCreator target = getPicasso().load(url);
        return toTarget(target);
    }

    /**
     * Start loading the bitmap by the specified resource id. The result is arrived in
     * the form of {@code DrawableTarget}.
     *
     * @param resId The resource id to get the image data to
     * @return The {@code DrawableTarget} that is intended to get the image data asynchronously.
     * @see #forBitmap(Bitmap, Context)
     */
    public DrawableTarget loadResource(@DrawableRes int resId) {
        return toTarget(getPicasso().load(resId));
    }

    /**
     * Wraps the {@code bitmap} in the {@code DrawableTarget}.
     * @param bitmap The {@code bitmap} to wrapped to.
     * @param context The context required for proper display of the wrapped result
     */
    public DrawableTarget forBitmap(final Bitmap bitmap, final Context context) {
        return new DrawableTarget() {
            /**
             * Create the drawable that is embedded in this target.
             *
             * @param target ignored.
             * @return A {@code Drawable} containing the desired bitmap. No verification for
             *        malformed bitmap is performed.
             */
            @Nullable
            @Override
            public Drawable createDrawable(@Nullable BitmapTarget target) {
                return new BitmapDrawable(context.getResources(), bitmap);
            }
        };
    }

    /**
     * Converts the {@code request} to a {@code DrawableTarget}.
     * In case of {@code target != null} and a non-null view of the target the {@code request}
     * is loaded into that view. Otherwise, the request is fetched and the target's
     * callbacks are used. Nothing is done for a {@code null} target.
     *
     * @param request The request to wrap to a {@code DrawableTarget}.
     * @return The {@code DrawableTarget} wrapper around {@code request}
     */
    @NonNull
    private DrawableTarget toTarget(@NonNull final RequestCreator request) {
        com.evririo.lockscreen.utils.Preconditions.checkNotNull(request);
        return new DrawableTarget() {
            @Override
            public Drawable createDrawable(final BitmapTarget target) {
                Drawable drawable = null;
                if (target != null) {
                    final ImageView view = target.getView2();
                    if (view != null) {
                        request.into(view);
                        drawable = view.getDrawable();
                    } else {
                        request.fetch(new Callback() {
                            @Override
                            public void onSuccess() {
                                // RequestCreator.get() blocks, and Picasso rejects calling it on
                                // the main thread, so it runs off the UI thread here. Only the
                                // result is posted back.
                                ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            final Bitmap bitmap = request.get();
                                            if (bitmap == null) {
                                                // A null bitmap is turned into an IOException so
                                                // that it goes through the same onError path.
                                                throw new IOException("fetch returned null");
                                            }
                                            ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    target.onBitmap(bitmap);
                                                }
                                            });
                                        } catch (IOException e) {
                                            Logger.i(TAG, "onSuccess - exception during fetch", e);
                                            onError();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError() {
                                ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The exception passed to the target is always null.
                                        target.onError(null);
                                    }
                                });
                            }
                        });
                    }
                }
                return drawable;
            }
        };
    }

    public Bitmap resolveBitmap(final String url, final FetchMode mode) {
        return resolveBitmapWithTarget(url, mode, null, null);
    }

    /**
     * Checks memory only. On a miss it returns null and loads on SERIAL_EXECUTOR, then delivers
     * the result to target and stores it under the path.
     */
    public Bitmap resolveGalleryBitmap(@NonNull final ImageData imageData,
                                       @NonNull final ImageSize imageSize,
                                       @Nullable final BitmapTarget target) {
        final String path = imageData.getPath();
        Bitmap result = getFromMemory(path);
        if (result == null) {
            enqueueLoad(new Callable<Bitmap>() {
                            /**
                             * Computes a result, or throws an exception if unable to do so.
                             *
                             * @return computed result
                             * @throws Exception if unable to compute a result
                             */
                            @Override
                            public Bitmap call() throws Exception {
                                return BitmapUtils.loadCroppedBitmap(
                                                                imageData.getPath(),
                                                                imageData.getAngle(),
                                                                imageSize);
                            }
                        }, path, target, true
            );
        }
        return result;
    }

    /**
     * Lookup order is memory, then a "content" or "apk" prefix, then disk, then network. A null or
     * empty url returns null without being counted. With ASYNCHRONOUS the result is null now and
     * arrives later through target. With FORBIDDEN nothing is fetched.
     */
    @Nullable
    public Bitmap resolveBitmapWithTarget(@Nullable final String url,
                                          @NonNull final FetchMode fetchMode,
                                          @Nullable final ImageSize imageSize,
                                          @Nullable final BitmapTarget target) {
        System.nanoTime();
        Bitmap result = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                // requestCount counts every non-empty call. memoryHitCount and diskHitCount count
                // the hits among those calls.
                requestCount.incrementAndGet();
                result = getFromMemory(url);
                if (result != null) {
                    memoryHitCount.incrementAndGet();
                } else if (url.startsWith("content")) {
                    // load from the local content provider
                    Uri uri = Uri.parse(url);
                    try {
                        ContentResolver cr = mContext.getContentResolver();
                        if (cr != null) {
                            result = MediaStore.Images.Media.getBitmap(cr, uri);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "bitmap does not exist locally for uri: " + url);
                    }
                } else if (url.startsWith("apk")) {
                    result = loadApkIcon(url, imageSize);
                } else {
                    result = readFromDisk(url);
                    if (result != null) {
                        diskHitCount.incrementAndGet();
                    } else {
                        final Callable<Bitmap> action = new Callable<Bitmap>() {
                            @Override
                            public Bitmap call() throws Exception {
                                return fetchNetwork(url, imageSize);
                            }
                        };
                        switch (fetchMode) {
                            case SYNCHRONOUS:
                                // With SYNCHRONOUS, the network fetch runs on the caller's thread.
                                result = action.call();
                                if (result != null) {
                                    storeBitmap(url, result);
                                }
                                break;
                            case ASYNCHRONOUS:
                                enqueueLoad(action, url, target, false);
                                break;
                        }
                    }
                }
                // Results from a content URI, an apk URI or disk are also placed in memory here.
                if (result != null) {
                    putMemory(url, result);
                }
            } catch (Exception e) {
                Logger.w(TAG, "Unexpected error", e);
            }
        }
        return result;
    }

    @NonNull
    public BitmapFetcher newRequest(@NonNull final Resolver resolver) {
        return new BitmapFetcherImpl(mContext,
                                     resolver,
                                     memoryCache,
                                     ExecutorsController.INSTANCE.QUEUE_EXECUTOR,
                                     ExecutorsController.INSTANCE.UI_THREAD);
    }

    @NonNull
    public BitmapFetcher newUrlRequest(@NonNull final String url) {
        final Resolver resolver = new NetworkResolver(url);
        return new BitmapFetcherImpl(mContext,
                                     resolver,
                                     fallbackCache,
                                     ExecutorsController.INSTANCE.QUEUE_EXECUTOR,
                                     ExecutorsController.INSTANCE.UI_THREAD);
    }

    private Bitmap loadApkIcon(final String url, final ImageSize imageSize) {
        Bitmap b;
        String app = null; // for debug at exception
        try {
            Uri apkUri = Uri.parse(url);
            app = apkUri.getAuthority();
            PackageManager mgr = mContext.getPackageManager();
            Resources res = mgr.getResourcesForApplication(app);
            String resIdStr = apkUri.getFragment();
            List<String> path = apkUri.getPathSegments();
            int id = -1;
            if (resIdStr != null) {
                id = Integer.parseInt(apkUri.getFragment());
            } else if (path != null && path.size() > 0) {
                id = res.getIdentifier(path.get(path.size() - 1), "drawable",
                                       app);
            }
            if (imageSize != null) {
                BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
                if (imageSize instanceof ConfigBitmapSpec) {
                    factoryOptions.inPreferredConfig = ((ConfigBitmapSpec) imageSize).getConfig();
                }
                // A width or height of -1 means that dimension has no bound, and the image is
                // decoded at full size.
                if (imageSize.width != -1
                    && imageSize.height != -1) {
                    factoryOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(res, id, factoryOptions);
                    // Sampling applies only when both dimensions exceed the requested size. For
                    // example, 400x300 into 100x100 gives ratios 4 and 3, so the sample size is 3.
                    // BitmapFactory rounds this down to a power of two, so 2 is used.
                    if (factoryOptions.outWidth > imageSize.width
                        && factoryOptions.outHeight > imageSize.height) {
                        int widthRatio = (int)((float)factoryOptions.outWidth / imageSize.width);
                        int heightRatio = (int)((float)factoryOptions.outHeight / imageSize.height);
                        factoryOptions.inSampleSize = Math.min(heightRatio, widthRatio);
                    }
                }
                // This must be reset, otherwise decodeResource returns only the bounds and no
                // bitmap.
                factoryOptions.inJustDecodeBounds = false;
                b = BitmapFactory.decodeResource(res, id, factoryOptions);
            } else {
                b = BitmapFactory.decodeResource(res, id);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Problem getting icon resource from APK: " + app, e);
            b = null;
        }
        return b;
    }

    public Drawable resolveDrawable(String url, FetchMode fetchMode, ImageSize imageSize, BitmapTarget target) {
        Bitmap bitmap = resolveBitmapWithTarget(url, fetchMode, imageSize, target);
        return toDrawable(bitmap);
    }

    public Drawable toDrawable(Bitmap bitmap) {
        return bitmap != null ? new BitmapDrawable(mContext.getResources(), bitmap) : null;
    }

    /**
     * The target is registered before the duplicate check, so a caller that arrives while the same
     * key is loading still receives that load's result. The synchronous flag only selects
     * SERIAL_EXECUTOR; it never blocks the caller.
     */
    private void enqueueLoad(final Callable<Bitmap> loader, final String key, final BitmapTarget target, final boolean synchronous) {
        if (target != null) {
            pendingCallbacks.put(key, target);
        }
        if (loadingKeys.isNew(key)) {
            loadingKeys.add(key);

            (synchronous ? ExecutorsController.INSTANCE.SERIAL_EXECUTOR : ExecutorsController.INSTANCE.QUEUE_EXECUTOR).submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Bitmap bitmap = loader.call();
                        if (bitmap != null) {
                            storeBitmap(key, bitmap);
                        }
                        for (final BitmapTarget callback : pendingCallbacks.removeAll(key)) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (bitmap != null) {
                                        callback.onBitmap(bitmap);
                                    } else {
                                        // A loader that returned null is reported as onError with
                                        // a null exception.
                                        callback.onError(null);
                                    }
                                }
                            });
                        }
                    } catch (final Exception e) {
                        Logger.w(TAG, e);
                        for (final BitmapTarget callback : pendingCallbacks.removeAll(key)) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    } finally {
                        // The key is always released, even on failure, so a later request can
                        // retry it.
                        loadingKeys.remove(key);
                        if (pendingCallbacks.containsKey(key)) {
                            enqueueLoad(loader, key, null, synchronous);
                        }
                    }

                }
            });
        }
    }

    /**
     * Returns a bitmap defined by the given URL address.
     * <br>The downloading image data fetched from the server is checked for integrity.
     * @param url The url for image loading.
     * @return If the request was relatively successful,
     * the result will contain the actual {@link Bitmap} object, otherwise
     * <code>null</code> is returned.
     */
    @Nullable
    private Bitmap fetchNetwork(@NonNull final String url, @Nullable final ImageSize imageSize) {
        Bitmap result = null;
        if (ConnectivityStateReceiver.getInstance().isDataAllowed()) {
            try {
                result = downloadBitmap(url, imageSize);
            } catch (Exception e) {
                Logger.w(TAG, e);
            }
        } else {
            Logger.d(TAG, "Device in roaming mode.");
        }
        return result;
    }

    @NonNull
    private Bitmap downloadBitmap(@NonNull final String url, @Nullable final ImageSize imageSize) throws IOException {
        final Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        final ResponseBody responseBody = FirebasePerfOkHttpClient.execute(NetworkFactory.getHttpClient().newCall(request)).body();
        final InputStream stream = responseBody.byteStream();
        final Bitmap decodedBitmap;
        // Without a size, the full image is decoded. With a size, decoding goes through a cache
        // file keyed by url.
        try {
            if (imageSize == null) {
                decodedBitmap = BitmapDecoder.decodeStream(stream);
            } else {
                decodedBitmap = BitmapDecoder.decodeViaCacheFile(mContext,
                                                                 stream,
                                                                 imageSize,
                                                                 url);
            }
        } finally {
            responseBody.close();
        }
        try {
            Preconditions.verify(decodedBitmap, "bitmap from returned decode");
        } catch (VerificationException e) {
            throw new IOException(e);
        }
        return decodedBitmap;
    }

    private final Reloadable cacheOwner;
    /**
     * Intended just for a fall back use. Provides an access to the same media under
     * the cache hierarchy as it's described in the {@code memoryCache}, falling back to the disk cache.
     * @see #memoryCache
     */
    private final BitmapCache fallbackCache;

    /**
     * Gets the Picasso instance that uses the memory cache of this resolver.
     *
     * @return an object providing access to the Picasso functionality.
     */
    @NonNull
    public Picasso getPicasso() {
        return picassoSupplier.get();
    }

    /**
     * Clears the memory cache. All the data is gone and requires new loading.
     */
    public void clearMemoryCache() {
        cacheOwner.reset();
    }

    /**
     * Load an image using an AsyncTask. The image will be stored in both memory cache
     * and disk cache.
     * <p>This method uses
     * {@link ExecutorsController#QUEUE_EXECUTOR} as executor where it enqueues the
     * loading task.
     * </p>
     *
     * @param url The url for the image
     * @param target When using AsyncTask the target will be called in UI thread
     */
    @UiThread
    public void loadAsync(final String url, final BitmapTarget target) {
        AsyncTask<Void, Void, Void> getBitmapTask = new AsyncTask<Void, Void, Void>() {

            Bitmap bitmap;
            Exception error;

            @Override
            protected Void doInBackground(final Void... params) {
                bitmap = getFromMemory(url);
                if (bitmap == null) {
                    bitmap = readFromDisk(url);
                    if (bitmap == null) {
                        try {
                            final Request request = new Request.Builder().url(url).build();
                            final Response response = FirebasePerfOkHttpClient.execute(NetworkFactory.getHttpClient().newCall(request));
                            final int responseCode = response.code();
                            // Any status of 300 or above, redirects included, becomes an error,
                            // and the body is closed first.
                            if (responseCode >= 300) {
                                response.body().close();
                                throw new Exception("Server returned code "
                                                    + responseCode
                                                    + ": "
                                                    + response.message());
                            }
                            if (response.body() != null) {
                                InputStream str = response.body().byteStream();
                                if (str != null) {
                                    bitmap = BitmapDecoder.decodeStream(str);
                                    response.body().close();
                                    if (bitmap == null) {
                                        error = new Exception("Server image data could not be decoded");
                                    } else {
                                        storeBitmap(url, bitmap);
                                    }
                                } else {
                                    throw new Exception("Server returned empty body");
                                }
                            } else {
                                throw new Exception("Server returned empty body");
                            }

                        } catch (Exception e) {
                            Logger.e(TAG, "loadImageAsyncWithCallback", e);
                            error = e;
                        }
                    }
                }

                return null;

            }

            @Override
            protected void onPostExecute(Void result) {
                if (target != null) {
                    if (bitmap == null) {
                        target.onError(error);
                    } else {
                        target.onBitmap(bitmap);
                    }
                }
            }


        };
        getBitmapTask.executeOnExecutor(ExecutorsController.INSTANCE.QUEUE_EXECUTOR);
    }

    /**
     * Initialization-on-demand holder of the singleton.
     */
    private static final class SingletonHolder {
        private static final BitmapResolver instance = new BitmapResolver(Application.getInstance());
    }

    /**
     * {@code Resolver} based on a network resource
     */
    private class NetworkResolver extends BaseResolver {
        private final String url;

        /**
         * Constructor
         *
         * @param uri  URL of the network resource to resolve.
         */
        NetworkResolver(String uri) {
            super(uri);
            url = uri;
        }

        @Nullable
        @Override
        protected Drawable loadDrawable(@NonNull final Context context) {
            return null;
        }

        @Override
        protected void resolveBitmap(@NonNull final Resolver.Callback2<Bitmap> onBitmap,
                                     @NonNull final Resolver.Callback2<IOException> onError) {
            try {
                // Always downloads. This method does not consult memory or disk itself.
                final Bitmap result = downloadBitmap(url, null);
                onBitmap.onResult(result);
            } catch(final IOException e) {
                Logger.i(TAG, "ResolverNetwork.resolveBitmap", e);
                onError.onResult(e);
            }
        }
    }

    /**
     * The interface for the bitmap resolver result. It allows to get a drawable by the
     * specified implementation.
     * See the implementation class example usage in {@link #forBitmap(Bitmap, Context)},
     * {@link #loadResource(int)}, {@link #loadUrl(String)}.
     *
     * @see #resolveBitmapWithTarget(String, FetchMode, ImageSize, BitmapTarget)
     * @see #resolveDrawable(String, FetchMode, ImageSize, BitmapTarget)
     *
     * @see BitmapTarget#onError(Exception)
     * @see BitmapTarget#onBitmap(Bitmap)
     */
    public interface DrawableTarget {
        /**
         * Create the drawable that is embedded in this target.
         *
         * @param target target to associate with the returned drawable. May
         *               be {@code null}, in which case the association is not
         *               created.
         * @return A {@code Drawable} containing the desired bitmap
         * or {@code null} if it is not available.
         */
        @Nullable
        Drawable createDrawable(@Nullable final BitmapTarget target);
    }

    public enum FetchMode {
        /**
         * Do not load image data
         */
        FORBIDDEN,
        /**
         * Load image data synchronously
         */
        SYNCHRONOUS,
        /**
         * Load image data asynchronously
         */
        ASYNCHRONOUS
    }

    /**
     * A disk hit is returned without being promoted into memory.
     */
    private class FallbackCache implements BitmapCache {

        private final AtomicLong diskHits = new AtomicLong();
        private final AtomicLong misses = new AtomicLong();

        /**
         * Gets the bitmap associated with the given {@code key} from the memory cache,
         * or from the disk cache if it is not in memory. Updates the hit / miss counters.
         *
         * @param key The key of the interest.
         * @return A bitmap that is associated with the given {@code key} or {@code null}
         * if not bitmap is found.
         */
        @Nullable
        @Override
        public Bitmap get(@NonNull String key) {
            Bitmap result = getFromMemory(key);
            if (result == null) {
                result = readFromDisk(key);
                if (result != null) {
                    diskHits.incrementAndGet();
                } else {
                    misses.incrementAndGet();
                }
            }
            return result;
        }

        /**
         * Associates {@code key} attribute with the {@code bitmap} resource
         * in the memory and disk caches.
         *
         * @param key The key for the cache.
         * @param bitmap The bitmap to be associated with the {@code key} for the cache.
         */
        @Override
        public void put(@NonNull String key, @NonNull Bitmap bitmap) {
            storeBitmap(key, bitmap);
        }
    }
}
