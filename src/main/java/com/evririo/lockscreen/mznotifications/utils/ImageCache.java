/*
 * Stores downscaled bitmaps as PNG entries in a DiskLruCache inside the app cache directory, keyed
 * by a hash of the image URL. getInstance returns one shared instance. cacheBitmap reopens the
 * disk cache if it was closed, writes the bitmap unless an entry already exists or overwrite is
 * requested, and returns the key. Utils.downloadImage puts that key into a content URI.
 */
package com.evririo.lockscreen.mznotifications.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.evririo.lockscreen.utils.Logger;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCache {
    
    private DiskLruCache diskCache;
    private Context mContext;
    
    /**
     * isClosed always returns false, so once created this instance is reused for the life of the
     * process.
     */
    private static ImageCache instance;
    
    /**
     * Synchronized, so concurrent first calls open the disk cache only once.
     */
    public static synchronized ImageCache getInstance(final Context context) {
        if (instance == null || instance.isClosed()) {
            instance = new ImageCache(context);
        }
        return instance;
    }
    
    private ImageCache(final Context context) {
        this.mContext = context;
        openDiskCache(context);
    }
    
    private void openDiskCache(final Context context) {
        final File cacheDir = getCacheFile(context);
        try {
            final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();

            final Point point = new Point();
            display.getSize(point);
            // The cache size depends on the shorter screen side: above 1440 px it is 15 MiB,
            // otherwise 7 MiB. A 1440 x 2560 screen gives 1440, which is not above the limit, so
            // it gets 7 MiB.
            int minAxle = Math.min(point.x, point.y);

            final int maxSize = minAxle > 1440 ? 15 * 1024 * 1024 : 7 * 1024 * 1024;
            // Uses app version 1 and one value per entry; cacheBitmap writes that single value at
            // index 0.
            diskCache = DiskLruCache.open(cacheDir, 1, 1, maxSize);
        } catch (final IOException e) {
            Logger.e("MzSdk:ImageCache", e.getMessage());
            // A cache that cannot be opened is rethrown unchecked, so getInstance can fail with a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }
    
    public static File getCacheFile(final Context context) {
        final File cacheDir = context.getCacheDir();
        return new File(cacheDir.getAbsolutePath() + File.separator + "ComEvririoMagazinesdkCache");
    }
    
    public synchronized String cacheBitmap(final String url, final Bitmap bitmap, final boolean overwrite)
            throws IOException {
        
        // Reopens the cache after it has been closed. Otherwise it recreates the directory in case
        // it was deleted while the cache stayed open.
        if (diskCache.isClosed()) {
            openDiskCache(mContext);
        } else {
            final File cacheDir = getCacheFile(mContext);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
        }
        
        final String key;
        // With overwrite false, an existing entry is kept and only its key is returned, so the
        // same URL yields the same key without rewriting.
        if (overwrite || !contains(url)) {
            key = toCacheKey(url);
            // DiskLruCache returns a null editor while another edit of the same key is in
            // progress, which is reported as an IOException.
            final DiskLruCache.Editor editor = diskCache.edit(key);
            if (editor != null) {
                OutputStream out = null;
                try {
                    out = editor.newOutputStream(0);
                    // PNG is lossless, so the quality value of 100 is ignored.
                    final boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    if (!compressed) {
                        throw new IOException("Bitmap compression failed");
                    }
                    editor.commit();
                } catch (IOException e) {
                    // Aborting discards the partial entry. A compression failure also lands here,
                    // so every write failure surfaces with the same IOException message.
                    editor.abort();
                    throw new IOException("File caching failed - writing failed");
                } finally {
                    // Flushes the cache whether the write succeeded or failed.
                    diskCache.flush();
                    if (out != null) {
                        out.close();
                    }
                }
            }
            else {
                throw new IOException("File caching failed - editor is empty");
            }
        } else {
            key = toCacheKey(url);
        }
        
        return key;
    }
    
    /**
     * Any IOException or IllegalStateException while reading is logged and treated as absent,
     * which makes cacheBitmap write the entry.
     */
    private boolean contains(final String url) {
        boolean result = false;
        try {
            final DiskLruCache.Snapshot snapshot = diskCache.get(toCacheKey(url));
            result = snapshot != null ? true : false;
            if (snapshot != null) {
                snapshot.close();
            }
        } catch (IOException e) {
            Logger.e("MzSdk:ImageCache", e.getMessage());
        } catch (IllegalStateException e) {
            Logger.e("MzSdk:ImageCache", e.getMessage());
        }
        return result;
    }
    
    private static String toCacheKey(final String string) {
        // The key is the lowercase hex of String.hashCode: for example, "a" hashes to 97 and gives
        // "61". That form fits DiskLruCache's key character rules and becomes the last path
        // segment of the URI built in Utils.
        return Integer.toHexString(string.hashCode());
    }
    
    private boolean isClosed() {
        return false;
    }
}
