package com.evririo.lockscreen.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.graphics.BaseResolver;
import com.evririo.lockscreen.utils.graphics.Resolver;

import java.io.IOException;

/**
 * Resolver task keyed by "ThemeThumbnail" and the theme's package name, which supplies the theme's
 * thumbnail as its drawable through requireValue.
 */
class ThemeThumbnailTask extends BaseResolver {

    private final Theme2 themeSource;

    ThemeThumbnailTask(final Theme2 themeSource) {
        super("ThemeThumbnail", themeSource.getPackageName());
        this.themeSource = themeSource;
    }

    @Override
    @NonNull
    protected Drawable loadDrawable(@NonNull final Context c) throws IOException {
        return requireValue(themeSource.getThumbnail());
    }

    @Override
    protected void resolveBitmap(@NonNull final Resolver.Callback2<Bitmap> onSuccess, @NonNull final Resolver.Callback2<IOException> onFailure) {
    }

}
