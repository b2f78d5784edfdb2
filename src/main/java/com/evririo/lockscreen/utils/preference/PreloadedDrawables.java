/*
 * Loads theme drawables by file name. They come from PNG files in a preload folder when the
 * preload theme is enabled and caching isn't disabled; otherwise they come from a supplied
 * fallback or from a bundled drawable found through two parallel resource arrays. saveDrawable
 * fills that folder, and the loadDrawable family routes the same names through BitmapResolver with
 * an IconFactory preload-theme resolver. The folder path, the filename array and the cache switch
 * are static state shared by all callers.
 */
package com.evririo.lockscreen.utils.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.PreloadResourcesPathHandler;
import com.evririo.lockscreen.plugins.gallery.BitmapUtils;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.evririo.lockscreen.utils.graphics.Resolver;
import com.evririo.lockscreen.utils.graphics.icons.IconFactory;
import com.google.common.base.Supplier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class PreloadedDrawables {
    private static final String TAG = PreloadedDrawables.class.getSimpleName();

    /**
     * Prefers the path from PreloadResourcesPathHandler. When that is empty, the cache dir and the
     * relative string resource are joined with no separator added, so that string must begin with
     * one.
     */
    private static final SingleUseSupplier<String> preloadFolderPath = SingleUseSupplier.of(new Supplier<String>() {
        @Override
        public String get() {
            Resources resources = Application.getInstance().getResources();
            String folderPath = PreloadResourcesPathHandler.getPath(Application.getInstance());
            if (TextUtils.isEmpty(folderPath)) {
                folderPath = Application.getInstance().getCacheDir() + resources.getString(R.string.relative_preload_theme_folder);
                Logger.d(TAG, "preloadThemeFolderPath() - folderPath = " + folderPath);
            } else {
                Logger.d(TAG, "preloadThemeFolderPath() - path = " + folderPath);
            }
            return folderPath;
        }
    });

    /**
     * This method loads Drawable from cache or goes to assets
     *
     * @return Drawable
     */
    public static Drawable getDrawable(final String name) {
        return loadDrawable(name, null);
    }

    /**
     * Returns a target that loads the drawable by its name from cache or goes to assets
     *
     * @return BitmapResolver.DrawableTarget
     */
    public static BitmapResolver.DrawableTarget getBitmapResolver(final String name){
        // The BitmapTarget passed in is not used, and each call loads the drawable again through
        // loadDrawable.
        return new BitmapResolver.DrawableTarget() {
            @Override
            public Drawable createDrawable(BitmapTarget target) {
                return loadDrawable(name, null);
            }
        };
    }

    /**
     * @param fallback a {@link Supplier} that is used if drawable cannot be loaded by it's name.
     */
    @Deprecated
    public static Drawable loadDrawable(String name, @Nullable Supplier<Drawable> fallback) {
        // Builds a one-off resolver request and calls get on its drawable supplier at once, so the
        // result is whatever that supplier returns.
        return BitmapResolver.getInstance().newRequest(IconFactory.fromPreloadTheme(name, fallback)).getDrawableSupplier().get();
    }

    @NonNull
    public static Drawable loadCachedDrawable(String name, @Nullable Supplier<Drawable> suppliers) {
        Application application = Application.getInstance();
        Resources resources = application.getResources();
        File drawableFile = getPreloadFile(name);

        final Drawable drawable;
        // The file is tried only when caching isn't disabled, the preload theme setting is enabled
        // and the file exists. A file that fails to decode leaves bitmap null.
        final boolean drawFromFile = !cacheDisabled && application.getSettings().preloadTheme.isEnabled();
        Bitmap bitmap = null;
        if (drawFromFile && drawableFile.exists()) {
            //load bitmap from file
            bitmap = BitmapFactory.decodeFile(drawableFile.getAbsolutePath());
        }
        if (bitmap != null) {
            BitmapDrawable bmapDrawable = new BitmapDrawable(resources, bitmap);
            // Scales the bitmap for the current screen density rather than the drawable's default.
            bmapDrawable.setTargetDensity(resources.getDisplayMetrics());
            drawable = bmapDrawable;
        } else {
            // Fallbacks run in order: the file bitmap, then the caller's supplier, then the
            // bundled resource. A supplier that returns null also falls through, so with
            // cacheDisabled set and a null supplier the bundled drawable is returned.
            Drawable supplied = suppliers != null ? suppliers.get() : null;
            if (supplied != null) {
                drawable = supplied;
            } else {
                drawable = getPreloadDrawable(name, resources);
            }
        }
        return drawable;
    }

    /**
     * Joins the folder path, a slash and the name; the file may not exist.
     */
    @NonNull
    private static File getPreloadFile(String name) {
        //noinspection ConstantConditions
        String drawableFilePath = preloadFolderPath.get() + "/" + name;

        return new File(drawableFilePath);
    }

    @NonNull
    private static Drawable getPreloadDrawable(String name, Resources resources) {
        // Load resources drawable
        String[] preloadResourcesFilenamesValues = getPreloadFilenames(resources);
        TypedArray preloadResourcesIds = resources.obtainTypedArray(R.array.preload_resources_id_values);
        // The two resource arrays are parallel, so a name at index 3 of the filenames array maps
        // to the drawable at index 3 of the ids array. A missing name gives -1, which fails the
        // assertion check.
        int filenameIdx = Arrays.asList(preloadResourcesFilenamesValues).indexOf(name);
        Assert.assertTrue("provided bitmap name must be one of the preload resources for " + name, filenameIdx >= 0 && filenameIdx < preloadResourcesIds.length());
        Drawable drawable = preloadResourcesIds.getDrawable(filenameIdx);
        Assert.assertTrue("resource must contain valid drawable for " + name, drawable != null);
        assert drawable != null;
        // The TypedArray is recycled once the drawable has been taken from it, as the platform
        // expects.
        preloadResourcesIds.recycle();
        return drawable;
    }

    /**
     * Filled on first use and then reused, so the length check runs only on that first fill.
     */
    private static String[] preloadFilenames;

    @NonNull
    private static String[] getPreloadFilenames(Resources resources) {
        if (preloadFilenames == null) {
            preloadFilenames = resources.getStringArray(R.array.preload_resources_filenames_values);
            verifyPreloadResources(preloadFilenames, resources);
        }

        return preloadFilenames;
    }

    private static void verifyPreloadResources(String[] filenames, Resources resources) {
        // Will break here if mismatch (so the developer will know...)
        TypedArray ids = resources.obtainTypedArray(R.array.preload_resources_id_values);

        final int idsLength = ids.length();
        final int filenamesLength = filenames.length;

        // Checks only that the two arrays have the same length, not that their entries correspond.
        Assert.assertTrue(String.format(Locale.US, "preload_resources_filenames_values (%d) and preload_resources_id_values (%d) must match", filenamesLength, idsLength), idsLength == filenamesLength);
        ids.recycle();
    }

    public static void saveDrawable(Drawable drawable, String folderPath, String drawableName) {
        if (drawable == null) {
            return;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapUtils.drawableToBitmap(drawable);
            File file = new File(folderPath, drawableName);
            File dir = new File(folderPath);
            // An existing file is never overwritten, so a newer drawable with the same name is not
            // saved.
            if (!file.exists()) {
                try {
                    dir.mkdirs();
                    // A .nomedia file keeps the media scanner from listing these images in
                    // galleries.
                    createNoMediaFile(file.getParentFile());
                    file.createNewFile();
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(file);
                        // PNG is lossless, so the quality of 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                        os.flush();
                        os.close();
                    } catch (Exception e) {
                        Logger.d(TAG, e.getMessage());
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                    }
                } catch (IOException e2) {
                    Logger.d(TAG, e2.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.d(TAG, e.getMessage());
        }
    }

    private static void createNoMediaFile(File parentDir) throws IOException {
        File file = new File(parentDir, ".nomedia");
        if (!file.exists()) {
            parentDir.mkdirs();
            file.createNewFile();
        }
    }

    private static boolean cacheDisabled = false;

    /**
     * Passing true makes loadCachedDrawable skip the preload files.
     */
    public static void setCacheDisabled(boolean enable) {
        cacheDisabled = enable;
    }

    @NonNull
    public static Supplier<Drawable> createDrawableSupplier(@NonNull final Context context, @StringRes int preloadName, @DrawableRes final int fallbackDrawable) {
        // As in loadDrawable, the fallback supplier reads the given drawable resource from the
        // context.
        final Resolver resolver = IconFactory.fromPreloadTheme(context.getResources().getString(preloadName), new Supplier<Drawable>() {
            @Override
            public Drawable get() {
                return context.getDrawable(fallbackDrawable);
            }
        });
        // Returns the supplier itself rather than a drawable; loadDrawable is the same chain with
        // get applied.
        return BitmapResolver.getInstance().newRequest(resolver)
                .getDrawableSupplier();
    }

}
