/*
 * Coordinates a single image load per key. The first request starts an ImageLoadTask, later
 * requests join the listener list, and ListenerNotifier delivers the result to everyone once.
 * Local results arrive through its SearchListener side and network results through its
 * DownloadListener2 side, both on the main thread because they come from onPostExecute. A success
 * is kept in mBitmap for later callers and copied to the memory cache and to disk. A failure
 * clears searchStarted so the next request tries again.
 */
package com.evririo.lockscreen.plugins.musicplayer.imagedownload;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shares one image load for a single type and search string among every listener that asks while
 * it runs. ImageSearchCache keeps one per cache key, held weakly, so a finished searcher and its
 * bitmap go once no load or caller holds them and the memory cache alone decides what stays.
 */
public class ImageSearcher {
    public enum Type {Artist, Album};

    private static final String TAG = ImageSearcher.class.getSimpleName();

    private final Type type;
    private final String searchString;
    private final int id;
    /**
     * Guards listeners and searchStarted; mBitmap is read without it on the fast path.
     */
    private final Object lock = new Object();
    private final List<ImageSearchCache.SearchListener> listeners;
    /**
     * Set when a load starts and cleared only when a download fails; after a success, mBitmap
     * short-circuits new requests, so it stays set.
     */
    private boolean searchStarted = false;
    private Bitmap mBitmap;

    ImageSearcher(Type type, int id, String searchString){
        this.id = id;
        this.type = type;
        this.searchString = searchString;
        listeners = new ArrayList<>();
    }


    public void requestImage(ImageSearchCache.SearchListener image) {
        Logger.logFormatted(TAG, "handleListener: type=%s searchString=%s", type, searchString);

        // A finished search answers at once on the caller's thread without touching the listener
        // list.
        if (mBitmap != null) {
            image.onComplete(mBitmap);
        } else {
            synchronized (lock) {
                listeners.add(image);
                // Only the first request made while no load is running starts one, and the
                // listener is added before that, so it is in the list before any result can
                // arrive.
                if (!searchStarted) {
                    searchStarted = true;

                    ListenerNotifier listenerNotifier = new ListenerNotifier();
                    String cacheKey = cacheKey(type, searchString);
                    ImageLoadTask loader = new ImageLoadTask(type, id, cacheKey, searchString, listenerNotifier, listenerNotifier);
                    loader.execute();
                }
            }
        }
    }

    public void removeListener(@NonNull ImageSearchCache.SearchListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    public static String cacheKey(Type type, String searchString) {
        // There is no separator: Album with "Abbey Road The Beatles" gives "AlbumAbbey Road The
        // Beatles".
        return type.name() + searchString;
    }

    private class ListenerNotifier implements ImageDownloader.DownloadListener2, ImageSearchCache.SearchListener {

        @Override
        public void onSuccess(@NonNull Bitmap result) {
            Logger.logFormatted(TAG, "onDownloadSuccess: type=%s searchString=%s result=%s", type, searchString, result);

            mBitmap = result;
            notifyListeners(result);

            // Listeners are notified before caching, and the disk save runs on a background thread
            // so the main thread does not compress and write the file.
            BitmapCache.putBitmap(cacheKey(type, searchString), result);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    BitmapFileStore.saveImage(cacheKey(type, searchString), mBitmap,
                            Application.getInstance());
                }
            });
        }

        @Override
        public void onFailure() {
            Logger.logFormatted(TAG, "onDownloadFailed: type=%s searchString=%s", type, searchString);
            synchronized (lock) {
                // Cleared before notifying, so a listener that asks again from inside its callback
                // starts a fresh load.
                searchStarted = false;
            }
            notifyListeners(null);
        }

        @Override
        public void onComplete(@Nullable Bitmap result) {
            Logger.logFormatted(TAG, "onComplete: type=%s searchString=%s result=%s", type, searchString, result);
            mBitmap = result;
            notifyListeners(result);
        }

        private void notifyListeners(@Nullable Bitmap result) {
            List<ImageSearchCache.SearchListener> listeners1;
            synchronized (lock) {
                // The list is copied and cleared under the lock and the callbacks run outside it,
                // so a callback that adds or removes listeners cannot disturb the loop, and each
                // listener is called once per result.
                listeners1 = new ArrayList<>(listeners);

                //remove and notify listeners
                removeListeners(listeners1);
            }
            for (ImageSearchCache.SearchListener searchListener : listeners1) {
                searchListener.onComplete(result);
            }
        }
    }

    private void removeListeners(@NonNull Collection<ImageSearchCache.SearchListener> artistImageListeners) {
        synchronized (lock) {
            listeners.removeAll(artistImageListeners);
        }
    }

}
