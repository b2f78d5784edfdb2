/*
 * A package theme whose thumbnail comes from a dedicated image in its package instead of a
 * scaled-down background. Its static loader hides PackageTheme2's loader of the same signature and
 * requests the "theme_thumbnail" path; InstalledTheme also uses it for icons.
 */
package com.evririo.lockscreen.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.utils.ConfigBitmapSpec;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;

/**
 * Represents theme that has thumbnail(Vtheme).
 */
public class ThumbnailTheme extends PackageTheme2 {
    private static final String TAG = ThumbnailTheme.class.getSimpleName();

    /**Constructor for theme with thumbnail
     * @param context - context
     * @param packege - package of the installed application
     * @throws ThemeException
     */
    public ThumbnailTheme(final Context context, final String packege) throws ThemeException {
        super(context, packege);
    }

    /**
     * Method for getting thumbnail of the theme
     */
    @Nullable
    public static BitmapDrawable loadBackgroundThumbnail(final Context c, final String pkg) {
        // Same retry rule as the background loader: up to two tries, with a garbage-collection
        // request after an OutOfMemoryError, and then null.
        for (int i = 0; i < 2; i++) {
            try {
                int width = c.getResources().getDimensionPixelSize(R.dimen.sm_theme_thumbnail_width);
                int height = c.getResources().getDimensionPixelSize(R.dimen.sm_theme_thumbnail_height);

                Uri uri = new Uri.Builder().scheme("apk").authority(pkg).appendPath("theme_thumbnail").build();

                ConfigBitmapSpec spec = new ConfigBitmapSpec(height, width, Bitmap.Config.RGB_565);
                Bitmap bitmap = BitmapResolver.getInstance().resolveBitmapWithTarget(uri.toString(), null, spec, null);
                return new BitmapDrawable(c.getResources(), bitmap);
            } catch (OutOfMemoryError oome) {
                Logger.e(TAG, "getThumbnailFromApk", oome);

                System.gc();
            }
        }
        return null;
    }

    @Nullable
    @Override
    public BitmapDrawable getThumbnail() {

        // Ignores the current background and loads the package's thumbnail image, which may be
        // null.
        return loadBackgroundThumbnail(getContext(), mPackage);
    }
}
