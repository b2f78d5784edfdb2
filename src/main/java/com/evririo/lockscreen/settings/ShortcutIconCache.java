/*
 * Downloads images through Picasso and stores them as PNG files in a disk LRU cache in a private
 * app directory. A second, legacy cache in the app cache directory is only read from, and its
 * entries move into the current cache when they are read. Callers pass plain filenames, which are
 * turned into keys by hashing. cacheFromUrl checks whether an entry exists, fetches the image if
 * not, writes it and returns the hashed key. getBitmap reads an entry and migrates it first if it
 * is only in the legacy cache. The class is reached as an app service through getInstance.
 */
package com.evririo.lockscreen.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.jakewharton.disklrucache.DiskLruCache;
import com.squareup.picasso.MemoryPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public class ShortcutIconCache implements AppService {
    private static final String TAG = ShortcutIconCache.class.getSimpleName();
    private final DiskCache diskCache;

    @Deprecated
    @NonNull
    public static ShortcutIconCache getInstance(Context context) {
        // Requires the application context to be the app's Application class, which hands out the
        // registered service instance.
        return ((Application)context.getApplicationContext()).getService(ShortcutIconCache.class);
    }

    public ShortcutIconCache(final Context context) {
        diskCache = new DiskCache(context);
    }

    public void remove(final String filename) {
        diskCache.removeEntry(filename);
    }

    /**
     * Hex of String.hashCode, for example "abc" gives 96354, which is "17862", and a negative hash
     * gives eight hex digits. Filenames with equal hash codes share one entry.
     */
    private static String hashKey(final String key) {
        return Integer.toHexString(key.hashCode());
    }

    public Bitmap getBitmap(final String filename) {
        return diskCache.readBitmap(filename);
    }

    public String cacheFromUrl(final String imageUrl, final String filename) {
        String result = null;
        final Uri uri = Uri.parse(imageUrl);
        // Skips the load only when data use is disallowed and the URI is remote: with data
        // disallowed a "file:" URL still loads, while an "https:" URL returns null. A URI with no
        // scheme counts as remote.
        boolean isSchemeNotFilterable = (!ConnectivityStateReceiver.getInstance().isDataAllowed())
                  && (!"file".equals(uri.getScheme())
                  && (!ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())));
        if (isSchemeNotFilterable) {
            Logger.i(TAG, "Connection not available. Aborting...");
        } else {
            Logger.d(TAG, "Loading bitmap: " + imageUrl);
            final String fixedLeafKey = hashKey(filename);
            // contains hashes the name itself, so it gets the raw filename here, while writeBitmap
            // below gets the already hashed key.
            if (!contains(filename)) {
                Bitmap b = null;
                try {
                    // Any exception thrown by the fetch is logged and leaves b null, so the method
                    // returns null.
                    b = fetchBitmap(imageUrl);
                } catch (Exception e) {
                    Logger.i(TAG, "unexpected error", e);
                }

                if (b != null) {

                    result = diskCache.writeBitmap(fixedLeafKey, b);
                } else {
                    Logger.i(TAG, "Failed loading bitmap: " + imageUrl);
                }
            } else {
                /* the bitmap is already there, just take return the filename */
                Logger.d(TAG, "loadLeafShortcutFromWeb()  - return " + fixedLeafKey);
                // Returned even when the entry exists only in the legacy cache; it moves into the
                // current cache on a later getBitmap.
                result = fixedLeafKey;
            }
        }
        return result;

    }

    public Bitmap fetchBitmap(String imageUrl) throws IOException {
        // Skips Picasso's memory cache for both reads and writes. get() blocks until the image
        // loads and must not run on the main thread.
        return BitmapResolver.getInstance()
                .getPicasso()
                .load(imageUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .get();
    }

    public boolean contains(final String key) {
        return diskCache.contains(key);
    }

    /**
     * Wraps a current cache and a legacy cache under the same directory name. Each method states
     * whether it expects a raw or an already hashed key.
     */
    private static class DiskCache {
        private DiskLruCache cache;
        @Deprecated
        private DiskLruCache legacyCache;

        private DiskCache(Context context) {
            final File cacheDir = getCacheDir(context, "LeafShortcatIcons");
            try {
                // App version 1, one value per entry, and a limit of 20 MiB (20971520 bytes) for
                // each cache.
                cache = DiskLruCache.open(cacheDir, 1, 1, 20 * 1024 * 1024);
                final File oldCacheDir = getLegacyCacheDir(context, "LeafShortcatIcons");
                legacyCache = DiskLruCache.open(oldCacheDir, 1, 1, 20 * 1024 * 1024);
            } catch (IOException e) {
                Logger.w(TAG, e);
                // A failure to open either cache is rethrown unchecked, so constructing
                // ShortcutIconCache fails too.
                throw new RuntimeException(e);
            }
        }

        private static File getCacheDir(Context context, final String cacheDirName) {
            // Mode 0 is Context.MODE_PRIVATE; getDir creates the directory if needed, under an
            // "app_" prefix in the app's data area.
            return context.getDir(cacheDirName, 0);
        }

        private static File getLegacyCacheDir(Context context, final String cacheDirName) {
            final String cachePath = context.getCacheDir().getPath();
            // Lives under the app's cache directory, which the system may clear.
            return new File(cachePath + File.separator + cacheDirName);
        }

        /**
         * Called with key hashed
         */
        @Nullable
        private synchronized String writeBitmap(final String key, final Bitmap bm) {
            try {
                // Used only to test whether the entry exists, so it is closed at once.
                final DiskLruCache.Snapshot existing = cache.get(key);
                AppUtils.closeQuietly(existing);
                if (existing == null) {
                    DiskLruCache.Editor editor = cache.edit(key);
                    if (editor != null) {
                        OutputStream out = editor.newOutputStream(0);
                        // PNG is lossless, so the quality argument of 100 has no effect.
                        final boolean compressed = bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        // A failed compress aborts the edit, so no partial entry is kept.
                        if (compressed) {
                            editor.commit();
                        } else {
                            editor.abort();
                        }
                        cache.flush();
                    }
                }
                // Also returned when the entry already existed or when edit returned null, which
                // happens while another edit of the same key is open.
                return key;
            } catch (IOException e) {
                Logger.w(TAG, e);
            }
            return null;
        }

        /**
         * Called with key not hashed
         */
        private void removeEntry(final String key) {
            try {
                final String hashedKey = hashKey(key);
                // Removed from both caches so that a later read cannot bring the entry back from
                // the legacy cache.
                cache.remove(hashedKey);
                legacyCache.remove(hashedKey);
            } catch (IOException e) {
                Logger.w(TAG, e);
            }
        }

        /**
         * Called with key not hashed
         */
        private boolean contains(final String key) {
            try {
                final String hashedKey = hashKey(key);
                // The current cache is checked first; the legacy cache is only checked when the
                // current one has no entry.
                final DiskLruCache.Snapshot current = cache.get(hashedKey);
                AppUtils.closeQuietly(current);
                if (current != null) {
                    return true;
                }
                final DiskLruCache.Snapshot legacy = legacyCache.get(hashedKey);
                AppUtils.closeQuietly(legacy);
                return legacy != null;
            } catch (IOException e) {
                Logger.w(TAG, e);
                // A read error counts as absent, so cacheFromUrl will fetch the image again.
                return false;
            }
        }

        /**
         * Called with key not hashed
         */
        private Bitmap readBitmap(final String key) {
            try {
                final String hashedKey = hashKey(key);
                final DiskLruCache.Snapshot s = getSnapshot(hashedKey);
                if (s != null) {
                    // Decodes the single value stored at index 0; decodeStream returns null for
                    // data it cannot decode.
                    final Bitmap bm = BitmapFactory.decodeStream(s.getInputStream(0));
                    s.close();
                    return bm;
                }
            } catch (Exception e) {
                Logger.w(TAG, e);
            }
            return null;
        }

        @Nullable
        private DiskLruCache.Snapshot getSnapshot(final String hashedKey) {
            DiskLruCache.Snapshot snapshotForRetrieval = null;
            DiskLruCache.Snapshot oldSnapshot = null;
            try {
                snapshotForRetrieval = cache.get(hashedKey);
                // A legacy entry takes priority: it is copied over the current one, even when the
                // current cache already has that key.
                oldSnapshot = legacyCache.get(hashedKey);
                if (oldSnapshot != null) {
                    Logger.log(TAG, "getSnapshotForRetrieval - have old: filename=%s", hashedKey);
                    // move the entry from the legacy cache into the current one
                    DiskLruCache.Editor editor = cache.edit(hashedKey);
                    // A null editor means another edit of this key is open; then no migration
                    // happens, the legacy entry stays and the current snapshot, possibly null, is
                    // returned.
                    if (editor != null) {
                        OutputStream out = editor.newOutputStream(0);
                        InputStream in = oldSnapshot.getInputStream(0);
                        AppUtils.copyStream(in, out);
                        in.close();
                        out.close();
                        editor.commit();
                        // remove old
                        legacyCache.remove(hashedKey);
                        AppUtils.closeQuietly(snapshotForRetrieval);
                        // Opened again after the commit so the caller reads the migrated data, not
                        // the snapshot taken before the copy.
                        snapshotForRetrieval = cache.get(hashedKey);
                    }
                }
            } catch (IOException e) {
                // After a copy error, the current snapshot taken before the copy is still
                // returned.
                Logger.i(TAG, "getSnapshotForRetrieval - error during copy", e);
            }
            AppUtils.closeQuietly(oldSnapshot);
            // The legacy snapshot is closed on every path; the caller must close the returned one,
            // as readBitmap does.
            return snapshotForRetrieval;
        }
    }
}
