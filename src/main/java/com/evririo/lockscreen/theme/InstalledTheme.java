/*
 * Models a theme supplied by a separately installed application, layered on PackageTheme. Its icon
 * loads lazily. The first request starts a background task that fetches the package's thumbnail
 * through ThumbnailTheme.loadBackgroundThumbnail, stores it in icon and passes the bitmap to the
 * caller's target. Later requests return the stored drawable. Activation asks the application's
 * theme manager whether this package is already activated. If it is, the base activation runs and
 * the manager is notified; if not, the package's own activation activity is launched instead.
 */
package com.evririo.lockscreen.theme;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;

import java.util.EnumSet;
import java.util.List;

/**
 * Represents theme that originates from an installed application.
 */
public class InstalledTheme extends PackageTheme {
    private static final String TAG = InstalledTheme.class.getSimpleName();

    /**
     * Constructor for installed application theme
     *
     * @param context      - context
     * @param activityInfo - information about installed application
     */
    public InstalledTheme(final Context context, final ActivityInfo activityInfo) {
        super(context, activityInfo);

        // The loader answers synchronously only once icon is set; until then it returns null and
        // delivers the result later through the target.
        iconLoader = new IconLoader() {
            @Override
            public Drawable load(final BitmapTarget target) {
                if (icon != null) {
                    return icon;
                }
                // A request made before an earlier task finishes sees icon still null and starts
                // another task.
                executeTask(new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(final Void... params) {
                        BitmapDrawable drawable = ThumbnailTheme.loadBackgroundThumbnail(context, getPackageName());
                        // Setting icon inside the background step is what makes later load calls
                        // return immediately.
                        icon = drawable;
                        return drawable != null ? drawable.getBitmap() : null;
                    }

                    @Override
                    protected void onPostExecute(final Bitmap icon) {
                        super.onPostExecute(icon);
                        // A null target still fills icon, so the task is useful purely for warming
                        // the icon.
                        if (target != null) {
                            if (icon != null) {
                                target.onBitmap(icon);
                            } else {
                                // A missing thumbnail is reported to the target as an error with a
                                // null exception.
                                target.onError((Exception)null);
                            }
                        }
                    }
                });
                // Null here means "pending", not "no icon".
                return null;
            }
        };
    }

    /**
     * Constructor for a theme described by {@link Theme2}
     *
     * @param theme   - theme description {@link Theme2}
     * @param enabled - enabled flag
     */
    public InstalledTheme(final Theme2 theme, final boolean enabled, long time) {
        super(theme, enabled);
    }

    /**
     * Two installed themes are equal when their package names match ignoring case, so
     * "com.a.Theme" equals "com.a.theme".
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        InstalledTheme other = (InstalledTheme) obj;
        return (getPackageName().equalsIgnoreCase(other.getPackageName()));
    }

    @Override
    public EnumSet<SlimThemeCapability> getCapabilities() {
        // Built-in themes expose no capabilities; every other installed theme can only be deleted.
        return isBuiltIn() ? EnumSet.noneOf(SlimThemeCapability.class) :
                EnumSet.of(SlimThemeCapability.DELETE);
    }

    @Override
    public void activate(final Context context) {
        // The theme manager, not this object, records whether the package has been activated.
        if (isActivated()) {
            super.activate(context);

            String packageName = getPackageName();
            if (packageName != null) {
                Application.getInstance().getThemeManager().onThemeActivated(packageName);
            }
        } else {
            // Only the first activity in the package that handles the activation action is
            // started; if none handles it, nothing happens.
            List<ResolveInfo> resolvedActivities = AppUtils.queryActivities("com.evririo.lockscreen.ACTIVATE", context, getPackageName());
            if (!resolvedActivities.isEmpty()) {
                ActivityInfo activityInfo = resolvedActivities.get(0).activityInfo;
                Intent intent = new Intent("com.evririo.lockscreen.ACTIVATE");
                intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                // NEW_TASK is required because the given context need not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    private boolean isActivated() {
        return Application.getInstance().getThemeManager().isThemeActivated(getPackageName());
    }
}
