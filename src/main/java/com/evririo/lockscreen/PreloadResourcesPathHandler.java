/*
 * Finds the folder that holds preloaded theme resources by checking two fixed locations in turn:
 * the app cache directory and the external storage root. Each enum constant builds its location by
 * appending the same relative resource string to its base directory. getPath asks each constant in
 * declaration order whether its folder exists and returns the first match, or an empty string.
 * updatePreloadThemeLocationAtInnerStorage stores that result in the icon cache once, when inner
 * storage is enabled.
 */
package com.evririo.lockscreen;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

import java.io.File;

/**
 * ENUM which provides logic to obtain preload theme folder path in different locations
 * (external storage + inner cache directory)
 */
public enum PreloadResourcesPathHandler {

    CACHE {
        @Override
        protected String getLocation(Context context) {
            // The directory and the resource string are joined as plain strings with no separator
            // added, so the relative folder string decides where the path splits.
            return context.getCacheDir() + context.getResources().getString(R.string.relative_preload_theme_folder);
        }
    },
    EXTERNAL {
        @Override
        protected String getLocation(Context context) {
            return Environment.getExternalStorageDirectory() + context.getResources().getString(R.string.relative_preload_theme_folder);
        }
    };

    private static final String EMPTY_PATH = "";
    private static final String TAG = PreloadResourcesPathHandler.class.getSimpleName();

    /**
     * Saves the preload theme path when inner storage is enabled and no path has been saved yet
     * @param cacheManager cache manager
     */
    public static void updatePreloadThemeLocationAtInnerStorage(Context context, CacheManager cacheManager) {
        if (cacheManager.settingsCache.isInnerStorageEnabled()) {
            // Only an empty stored path triggers a lookup, so a found path is kept for later
            // calls. If getPath finds no folder it stores the empty string again, and the next
            // call retries.
            if (TextUtils.isEmpty(cacheManager.iconCache.preloadResourcesPath.get())) {
                final String path = getPath(context);
                Logger.d(TAG, "updatePreloadThemeLocationAtInnerStorage() - set preload resources path: " + path);
                cacheManager.iconCache.preloadResourcesPath.set(path);
            }
        }
    }

    public static String getPath(Context context) {
        // values() follows declaration order, so CACHE wins over EXTERNAL when both folders exist.
        for (PreloadResourcesPathHandler pathHandler : PreloadResourcesPathHandler.values()) {
            if (pathHandler.isPreloadFolderExists(context)) {
                return pathHandler.getLocation(context);
            }
        }
        // An empty string rather than null tells callers that neither folder exists.
        return EMPTY_PATH;
    }

    protected boolean isPreloadFolderExists(Context context) {
        return new File(getLocation(context)).exists();
    }

    protected abstract String getLocation(Context context);
}
