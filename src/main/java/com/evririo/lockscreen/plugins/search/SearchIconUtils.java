/*
 * Supplies the inner search icon bitmap for a search provider, fetched from the provider's URL,
 * with a bundled drawable as the fallback. Two default bitmaps are decoded lazily into static
 * fields on first use and then shared by every later call.
 */
package com.evririo.lockscreen.plugins.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;

public class SearchIconUtils {

    private static Bitmap settingsBitmap;
    private static Bitmap defaultInnerBitmap;

    /**
     * Initialize search/settings icons.
     */
    private static void initDefaultBitmaps(final Context context) {
        // Each bitmap is decoded at most once while the class stays loaded; later calls reuse the
        // cached one.
        if (defaultInnerBitmap == null) {
            defaultInnerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.search_icon_my);
        }

        if (settingsBitmap == null) {
            settingsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.settings_icon_search);
        }
    }

    /**
     * A null URL yields the default. Otherwise the asynchronous fetch's result is returned as is,
     * and the caller replaces a null result with the default.
     */
    private static Bitmap resolveIconBitmap(Context context, String url,
                                            Bitmap defaultBitmap) {
        Bitmap iconBitmap;
        if (url == null) {
            iconBitmap = defaultBitmap;
        } else {
            iconBitmap = BitmapResolver.getInstance().resolveBitmap(url,
                    BitmapResolver.FetchMode.ASYNCHRONOUS);
        }
        return iconBitmap;
    }

    /**
     * Get inner icon bitmap.
     * @param context Android Context
     * @param searchProvider provider whose inner icon is resolved
     * @return  inner icon bitmap
     */
    public static Bitmap getInnerIconBitmap(final Context context, final SearchProviderEntity searchProvider) {
        initDefaultBitmaps(context);
        Logger.d("SearchUtils", "defaultInnerIconBitmap after initBitmaps = " + defaultInnerBitmap);

        Bitmap iconBitmap = null;
        if (searchProvider != null) {
            iconBitmap = resolveIconBitmap(context, searchProvider.getInnerIconUrl(),
                    defaultInnerBitmap);
        }
        // Covers a null provider as well as a fetch that returned null.
        if (iconBitmap == null) {
            iconBitmap = defaultInnerBitmap;
        }
        return iconBitmap;
    }
}
