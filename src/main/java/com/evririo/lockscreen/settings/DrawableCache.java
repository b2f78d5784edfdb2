/*
 * Holds one process-wide BitmapDrawable built from the latest bitmap passed in, and raises a
 * static flag each time that drawable is replaced.
 */
package com.evririo.lockscreen.settings;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class DrawableCache {

    private static boolean isDirty = false;
    private static BitmapDrawable cachedDrawable;

    public static void setCachedBitmap(final Resources resources, final Bitmap bitmap) {
        cachedDrawable = new BitmapDrawable(resources, bitmap);
        isDirty = true;
    }
}
