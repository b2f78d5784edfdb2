/*
 * Resolves a theme preview as a drawable rather than a bitmap: the theme name and optional
 * supplier are kept and handed to the preloaded-drawables cache whenever a drawable is requested.
 */
package com.evririo.lockscreen.utils.graphics.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.utils.graphics.BaseResolver;
import com.evririo.lockscreen.utils.graphics.Resolver;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;
import com.google.common.base.Supplier;

import java.io.IOException;

class PreloadThemeIcon extends BaseResolver {

    private final String themeName;
    private final Supplier<Drawable> drawableSupplier;

    PreloadThemeIcon(@NonNull String themeName, @Nullable Supplier<Drawable> drawableSupplier) {
        super("PreloadThemeDrawable", themeName);
        this.themeName = themeName;
        this.drawableSupplier = drawableSupplier;
    }

    /**
     * Each call goes to the cache lookup keyed by theme name, passing the supplier through even
     * when it is null; the result may be null.
     */
    @Nullable
    @Override
    public Drawable loadDrawable(@NonNull Context context) {
        // bitmap - never
        return PreloadedDrawables.loadCachedDrawable(themeName, drawableSupplier);
    }

    /**
     * Neither callback is invoked, so this resolver yields nothing on the bitmap path.
     */
    @Override
    protected void resolveBitmap(@NonNull Resolver.Callback2<Bitmap> bitmapCallback, @NonNull Resolver.Callback2<IOException> exceptionCallback) {
        // NA
    }
}
