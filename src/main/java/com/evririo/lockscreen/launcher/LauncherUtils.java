package com.evririo.lockscreen.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

import java.util.List;

/**
 * Queries about the home (launcher) apps of the device and this app's place among them.
 */
public final class LauncherUtils {
    private static final String TAG = LauncherUtils.class.getSimpleName();

    private LauncherUtils() {
    }

    private static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /**
     * Every activity that can be the home screen.
     */
    public static List<ResolveInfo> getHomeActivities(Context context) {
        return context.getPackageManager().queryIntentActivities(homeIntent(), 0);
    }

    /**
     * The package of the default home app, or null when none is set (the system would ask).
     */
    @Nullable
    public static String getDefaultLauncherPackage(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        String packageName = info.activityInfo.packageName;
        // With no default the system's chooser ("android") resolves instead.
        return "android".equals(packageName) ? null : packageName;
    }

    public static boolean hasDefaultLauncher(Context context) {
        return getDefaultLauncherPackage(context) != null;
    }

    public static boolean isOwnLauncherDefault(Context context) {
        return context.getPackageName().equals(getDefaultLauncherPackage(context));
    }

    /**
     * Whether the home button leads to this app: its launcher is the default home app.
     */
    public static boolean isHomeButtonEnabled(Context context) {
        return isOwnLauncherDefault(context);
    }

    /**
     * Whether the launcher component should be on at start: the device policy makes this app the
     * home app, or the user turned the home-button solution on while the locker is enabled.
     */
    public static boolean shouldEnableLauncher(Context context) {
        return LauncherPreferences.isForceLauncherEnabled(context)
                || (!LauncherPreferences.isLauncherDisabled(context)
                && com.evririo.lockscreen.Application.getInstance().isLockerEnabled());
    }

    /**
     * Lets the user pick the home app to go to, leaving out this app's launcher.
     */
    public static void showLauncherChooser(Activity activity) {
        Intent chooser = Intent.createChooser(homeIntent(),
                activity.getString(R.string.hbw__set_launcher_after_unlock_dialog_title));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                    new ComponentName[]{HomeButtonWizardManager.getInstance().getLauncherComponent(activity)});
        }
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(chooser);
        } catch (RuntimeException e) {
            Logger.e(TAG, "showLauncherChooser", e);
        }
    }
}
