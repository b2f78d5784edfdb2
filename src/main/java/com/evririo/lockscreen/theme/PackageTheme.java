/*
 * Theme listed by package, built either from an installed activity's info or by wrapping another
 * Theme2. The label is fixed at construction, getIcon asks a SingleUseSupplier, and getPreview
 * goes through an IconLoader chosen by the constructor: the activity-based one loads a background
 * thumbnail in an AsyncTask and keeps it in icon, while the Theme2-based one subscribes a callback
 * to a BitmapFetcher. Previews arrive through the BitmapTarget; load returns null unless the
 * activity-based loader already holds a thumbnail. Identity and matching use the package name
 * ignoring case, and preinstalled themes lose the rate and delete capabilities.
 */
package com.evririo.lockscreen.theme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.settings.ThemeSettingsActivity;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.graphics.BitmapFetcher;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.evririo.lockscreen.dataaccess.calls.OperationCallback;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A theme that using icon, packageName and label.
 */
public class PackageTheme extends ApplicableTheme {

    private static final String TAG = PackageTheme.class.getSimpleName();
    // Keeps pending callbacks reachable until the fetcher reports a result.
    private static final Set<OperationCallback> PENDING_CALLBACKS =
        Collections.synchronizedSet(new HashSet<OperationCallback>());

    /**
     * Theme label. Calculated once and used later as raw string.
     */
    private String label = null;

    /**
     * Icon for getIcon, taken from the activity info or from the wrapped theme's getIcon(null).
     */
    private final SingleUseSupplier<Drawable> iconSupplier;
    /**
     * false for installed-activity themes and the constructor's enabled flag for wrapped ones;
     * drives isEnabled and getCapabilities.
     */
    private boolean preinstalled;
    /**
     * Written on a worker thread by the activity-based loader and read on the caller's thread,
     * hence volatile. It may be stored as null when no thumbnail exists.
     */
    protected volatile Drawable icon;

    /**
     * Set by each constructor; getPreview delegates to it.
     */
    protected IconLoader iconLoader;

    /**
     * Implementations here return null when no drawable is ready and report the result later
     * through the target.
     */
    protected interface IconLoader {
        /**
         * Returns drawable if present or null.
         */
        Drawable load(BitmapTarget callback);
    }

    public PackageTheme(final Context context, final ActivityInfo activityInfo) {
        // The version comes from the installed APK's archive info; the label goes through
        // String.valueOf, so a null label becomes the text null.
        super(activityInfo.packageName, resolveVersion(activityInfo, context.getPackageManager()));
        PackageManager pm = context.getPackageManager();
        label = String.valueOf(activityInfo.loadLabel(pm));

        iconSupplier = SingleUseSupplier.of(new Supplier<Drawable>() {
            @Override
            public Drawable get() {
                PackageManager packageManager = context.getPackageManager();
                return activityInfo.loadIcon(packageManager);
            }
        });

        preinstalled = false;

        iconLoader = new IconLoader() {
            @Override
            public Drawable load(final BitmapTarget callback) {

                // A held thumbnail is returned directly and the callback is not invoked.
                if (icon != null) {
                    return icon;
                }

                // Each call made before a thumbnail is held starts another task.
                PackageTheme.executeTask(new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... args) {
                        return loadBitmap(args);
                    }

                    private Bitmap loadBitmap(Void... args) {
                        // Runs off the main thread; the result is kept in icon even when null.
                        BitmapDrawable bitmap =
                                PackageTheme2.loadBackgroundThumbnail(context, getPackageName());
                        icon = bitmap;
                        return bitmap == null ? null : bitmap.getBitmap();
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (callback != null) {
                            if (bitmap != null) {
                                callback.onBitmap(bitmap);
                            } else {
                                callback.onError((Exception) null);
                            }
                        }
                    }
                });

                return null;
            }
        };
    }

    public PackageTheme(final Theme2 theme, boolean enabled) {
        // The wrapped theme's author is passed as the name.
        super(theme.getPackageName(), theme.getVersion(), theme.getAuthor());
        final Theme2 skinEntry = checkNotNull(theme);
        this.label = theme.getName();
        iconSupplier = SingleUseSupplier.of(new Supplier<Drawable>() {
            @Override
            public Drawable get() {
                return theme.getIcon(null);
            }
        });
        this.preinstalled = enabled;

        // One fetcher per theme; every preview request subscribes a new callback to it.
        final BitmapFetcher fetcher = BitmapResolver.getInstance()
                .newRequest(new ThemeThumbnailTask(skinEntry));

        iconLoader = new IconLoader() {

            @Override
            public Drawable load(final BitmapTarget target) {
                Logger.d(TAG, "resolve: theme=" + getPackageName());
                fetcher.subscribe(new OperationCallback<Bitmap, IOException>() {
                    {
                        // Added in the instance initializer, before subscribe receives the
                        // callback, and removed on either outcome.
                        PENDING_CALLBACKS.add(this);
                    }

                    @Override
                    public void onFailure(@Nullable IOException validationError) {
                        PENDING_CALLBACKS.remove(this);
                        notifyError(validationError);
                    }

                    @Override
                    public void onSuccess(@Nullable Bitmap bitmap) {
                        PENDING_CALLBACKS.remove(this);
                        deliverBitmap(bitmap);
                    }

                    // A successful result without a bitmap is turned into an IOException naming
                    // the package.
                    public void deliverBitmap(@Nullable Bitmap bitmap) {
                        if (bitmap != null) {
                            target.onBitmap(bitmap);
                        } else {
                            target.onError(new IOException("null data. theme: " + getPackageName()));
                        }
                    }

                    public void notifyError(@Nullable IOException error) {
                        target.onError(error);
                    }
                });

                return null;
            }
        };
    }

    private static String resolveVersion(ActivityInfo activityInfo, PackageManager packageManager) {
        // Falls back to unknown_version when there is no application info or the archive can't be
        // parsed; a parsed versionName is used as is, even if null.
        String version = "unknown_version";
        ApplicationInfo appInfo = activityInfo.applicationInfo;
        if (appInfo != null) {
            PackageInfo packageInfo =
                    packageManager.getPackageArchiveInfo(appInfo.publicSourceDir,
                            PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                version = packageInfo.versionName;
            }
        }
        return version;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int hashCode() {
        // Lowercasing with Locale.ROOT keeps the hash consistent with the case-insensitive equals:
        // Com.Foo and com.foo hash alike.
        return getPackageName().toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so subclasses never equal a plain PackageTheme.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PackageTheme other = (PackageTheme) obj;
        return getPackageName().equalsIgnoreCase(other.getPackageName());
    }

    @Override
    public boolean matches(Theme2 theme) {
        // Unlike equals, accepts any Theme2 implementation with the same package ignoring case.
        return theme != null && getPackageName().equalsIgnoreCase(theme.getPackageName());
    }

    @Override
    public boolean isEnabled() {
        return preinstalled;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public EnumSet<SlimThemeCapability> getCapabilities() {
        // A new set on each call, so callers may change it. Preinstalled themes keep only SHARE.
        EnumSet<SlimThemeCapability> capabilities =
                EnumSet.of(SlimThemeCapability.SHARE, SlimThemeCapability.RATE,
                        SlimThemeCapability.DELETE);

        if (preinstalled) {
            capabilities.remove(SlimThemeCapability.RATE);
            capabilities.remove(SlimThemeCapability.DELETE);
        }
        return capabilities;
    }

    @Override
    public void openSettings(ThemeSettingsActivity activity) {
        // Opens the system uninstall prompt for the package; request code 100 comes back to the
        // activity's onActivityResult.
        final Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        activity.startActivityForResult(uninstallIntent, 100);
    }

    @Override
    public Drawable getIcon(BitmapTarget callback) {
        // The callback is ignored; the icon is returned synchronously.
        return iconSupplier.get();
    }

    @Override
    public Drawable getPreview(BitmapTarget target) {
        return iconLoader.load(target);
    }

    protected static void executeTask(AsyncTask<Void, Void, Bitmap> task) {
        // Tasks go to the executor from ExecutorsController rather than AsyncTask's default.
        task.executeOnExecutor(ExecutorsController.INSTANCE.SERIAL_EXECUTOR);
    }
}
