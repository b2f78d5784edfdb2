/*
 * Deprecated singleton entry point for image requests. It rejects unusable search strings, answers
 * from the memory cache when it can, and otherwise shares one ImageSearcher per cache key among
 * all callers. Searchers are stored through weak references, and a cleared entry is replaced on
 * the next request for its key. Listeners may be called at once on the calling thread (on
 * rejection or a cache hit) or later by the searcher.
 */
package com.evririo.lockscreen.plugins.musicplayer.imagedownload;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evririo.lockscreen.ui.utils.ImageSize;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class ImageSearchCache {

    private static ImageSearchCache instance;

    /**
     * Guards the searchers map; the searcher's own requestImage is called only after this lock is
     * released.
     */
    private final Object lock = new Object();
    private Map<String, WeakReference<ImageSearcher>> searchers = new HashMap<>();

    private ImageSearchCache() {
    }

    public static ImageSearchCache getInstance() {
        if (instance == null) {
            instance = new ImageSearchCache();
        }
        return instance;
    }

    public void requestImage(ImageSearcher.Type type, int id, String searchString, ImageSize size, SearchListener listener) {
        if (searchString != null
                && !searchString.equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
            loadFromCacheOrRequest(type, id, searchString, size, listener);
        } else {
            listener.onComplete(null);
        }
    }

    private void loadFromCacheOrRequest(ImageSearcher.Type type, int id, String searchString, ImageSize size, SearchListener listener) {
        String cacheKey = ImageSearcher.cacheKey(type, searchString);
        Bitmap bitmap = BitmapCache.getBitmap(cacheKey);
        if (bitmap != null) {
            listener.onComplete(bitmap);
        } else {
            startSearch(type, id, cacheKey, searchString, listener);
        }
    }

    private void startSearch(ImageSearcher.Type type, int id, String key, String searchString, SearchListener listener) {
        // An empty string passes requestImage's check, so it is answered with null here.
        if (!TextUtils.isEmpty(searchString)) {
            ImageSearcher searcher;
            synchronized (lock) {
                WeakReference<ImageSearcher> ref = searchers.get(key);
                searcher = ref == null ? null : ref.get();
                if (searcher == null) {
                    searcher = new ImageSearcher(type, id, searchString);
                    searchers.put(key, new WeakReference<>(searcher));
                }
            }
            searcher.requestImage(listener);
        } else {
            listener.onComplete(null);
        }
    }

    public void cancelRequest(ImageSearcher.Type type, String searchString, SearchListener listener) {
        String key = ImageSearcher.cacheKey(type, searchString);
        synchronized (lock){
            WeakReference<ImageSearcher> ref = searchers.get(key);
            ImageSearcher imageSearcher = ref == null ? null : ref.get();
            // If the searcher has already been collected, there is no listener list left, so
            // nothing happens.
            if (imageSearcher != null) {
                imageSearcher.removeListener(listener);
            }
        }
    }

    public interface SearchListener {
        void onComplete(@Nullable Bitmap result);
    }
}
