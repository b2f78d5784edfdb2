/*
 * Theme background that prefers an image the user picked, whose path is stored under
 * custom_image_path in the default shared preferences, and otherwise falls back to a subclass
 * default or the active theme's background. The chosen image is kept as a ThemeBitmap in a cache
 * that getBackground fills lazily, setWallpaperPath replaces, and reset, clearCache and invalidate
 * drop. setWallpaperPath, reset, getBackground and clearCache are synchronized, and the cache
 * field is volatile so invalidate can read it without the lock. Subclasses supply how a drawable
 * is applied, the default image and the change notification.
 */
package com.evririo.lockscreen.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.background.BackgroundStorage;

import java.io.File;

public abstract class CustomImageTheme extends ThemeIdentity implements Theme2 {
    private final static String CUSTOM_IMAGE_PATH = "custom_image_path";

    private final SharedPreferences mSharedPreferences;
    private final Context mContext;

    private volatile ThemeBitmap cachedDrawable = null;
    /**
     * Starts at 0, so the first createDrawable call counts as an orientation change when the
     * configuration reports portrait (1) or landscape (2).
     */
    private int lastOrientation;


    /**
     * Called by setWallpaperPath after a new image has been loaded and cached.
     */
    protected abstract void applyDrawable(Drawable d);
    /**
     * forceUpdate is true when the orientation differs from the one seen at the previous build.
     * Returning null falls back to the active theme's background.
     */
    protected abstract Drawable createDefaultDrawable(boolean forceUpdate);
    /**
     * Called by reset after the custom image has been removed.
     */
    protected abstract void notifyImageChanged();

    public CustomImageTheme(String packageName, String version, Context context) {
        super(packageName, version);
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Runs last, because it reads mSharedPreferences through getPreferences.
        migrateLegacyPrefs(packageName);
    }

    /**
     * For external themes, moves the custom image path from the legacy
     * "&lt;package&gt;_preferences" shared preferences to the default shared preferences.
     */
    private void migrateLegacyPrefs(String packageName) {
        // Themes whose package matches this app's, ignoring case, have no legacy store to move.
        boolean isExternalTheme = !mContext.getPackageName().equalsIgnoreCase(packageName);
        if (isExternalTheme) {
            String pathLegacyKey = CUSTOM_IMAGE_PATH;
            SharedPreferences legacyPrefs = mContext.getApplicationContext().
                    getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences currentPrefs = getPreferences();
            if (legacyPrefs.contains(pathLegacyKey)) {
                // An existing value in the default preferences wins; the legacy key is removed
                // whether or not it was copied.
                if (!currentPrefs.contains(CUSTOM_IMAGE_PATH)) {
                    SharedPreferences.Editor edit = currentPrefs.edit();
                    String imagePath = legacyPrefs.getString(pathLegacyKey, "");
                    edit.putString(CUSTOM_IMAGE_PATH, imagePath).apply();
                }
                legacyPrefs.edit().remove(pathLegacyKey).apply();
            }
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected SharedPreferences getPreferences() {
        return mSharedPreferences;
    }

    @Override
    public final synchronized void setWallpaperPath(String wallpaperPath) {
        BitmapDrawable drawable = BackgroundStorage.loadDrawable(getContext(), wallpaperPath);
        // If the image can't be loaded, neither the stored path nor the cache changes and
        // applyDrawable isn't called.
        if(drawable != null) {
            // Built with true, as createDrawable does for custom images; invalidate compares
            // isTinted() with hasCustomImage.
            ThemeBitmap bitmap = ThemeBitmap.create(drawable.getBitmap(), getContext().getResources(), true);
            cachedDrawable = bitmap;
            getPreferences().edit().putString(CUSTOM_IMAGE_PATH, wallpaperPath).apply();
            applyDrawable(drawable);
        }
    }

    public final boolean hasCustomImage() {
        // getCustomImagePath returns an empty string when no path is stored, so this is false then
        // and for an empty saved path.
        return !com.google.common.base.Strings.isNullOrEmpty(getCustomImagePath());
    }

    public String getCustomImagePath() {
        return getPreferences().getString(CUSTOM_IMAGE_PATH, "");
    }

    @Override
    public final synchronized void reset() {
        // The path is read before the key is removed, since afterwards it reads as empty.
        File pictureFile = new File(getCustomImagePath());
        getPreferences().edit().remove(CUSTOM_IMAGE_PATH).apply();
        pictureFile.delete();
        // With the cache cleared, the next getBackground rebuilds from the default image.
        cachedDrawable = null;
        notifyImageChanged();
    }

    @Override
    public final synchronized Drawable getBackground() {
        // Built on first use and after any reset, clearCache or invalidate that dropped it.
        if (cachedDrawable == null) {
            cachedDrawable = createDrawable();
        }
        return cachedDrawable.getDrawable();
    }

    @Override
    public synchronized void clearCache() {
        cachedDrawable = null;
    }

    /**
     * A custom image is used when its path is set and it loads; otherwise the subclass default,
     * then the active theme's background. In portrait, the first call passes forceUpdate true,
     * later calls false, until a rotation to landscape makes it true once more.
     */
    protected ThemeBitmap createDrawable() {
        final Configuration configuration = getContext().getResources().getConfiguration();
        final int orientation = configuration.orientation;
        ThemeBitmap result = null;
        Context context = getContext();

        if (hasCustomImage()) {
            BitmapDrawable customDrawable = BackgroundStorage.loadDrawable(context, getCustomImagePath());

            if (customDrawable != null) {
                result = new ThemeBitmap(customDrawable, context.getResources(), true);
            }
        }

        // This branch runs whenever no custom bitmap was loaded, including when a saved path no
        // longer loads.
        if (result == null || (orientation != lastOrientation && !hasCustomImage())) {
            Drawable drawable = createDefaultDrawable(orientation != lastOrientation);
            if (drawable == null) {
                drawable = Application.getInstance()
                        .getThemeManager()
                        .getActiveTheme()
                        .getBackground();
            }
            Bitmap bitmap;
            // Non-bitmap drawables are rendered into a bitmap so ThemeBitmap.create always
            // receives a Bitmap.
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                bitmap = BackgroundStorage.toBitmap(drawable);
            }
            result = ThemeBitmap.create(bitmap, context.getResources(), false);
        }

        // Recorded after the build so the next call compares against this one.
        if(orientation != lastOrientation) {
            lastOrientation = orientation;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses only the package name, as equals does, so equal themes share a hash code.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getPackageName() == null) ? 0 : getPackageName().hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Accepts any Theme2, not just this class, and compares package names case-sensitively.
        if (!(obj instanceof Theme2)) return false;
        Theme2 other = (Theme2) obj;
        if (getPackageName() == null) {
            if (other.getPackageName() != null) return false;
        } else if (!getPackageName().equals(other.getPackageName())) return false;
        return true;
    }

    @Override
    public void invalidate() {
        // Reads the volatile field once so the null check and comparison see the same object
        // without taking the lock. The cache is dropped when a custom image was set or removed
        // since it was built.
        ThemeBitmap cached = cachedDrawable;
        if (cached != null) {
            boolean customBackgroundUsed = hasCustomImage();
            if (cached.isTinted() != customBackgroundUsed) {
                cachedDrawable = null;
            }
        }
    }

    @Override
    public String toString() {
        return "[getName()=" + getName() + ", getPackageName()=" + getPackageName() + "]";
    }

}
