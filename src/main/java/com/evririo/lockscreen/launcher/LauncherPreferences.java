package com.evririo.lockscreen.launcher;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;

/**
 * The launcher (home-button) state as set by the user and by the device policy.
 */
public final class LauncherPreferences {

    private LauncherPreferences() {
    }

    /**
     * True unless the user turned the home-button solution on in the settings.
     */
    public static boolean isLauncherDisabled(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.setting_enable_home_button_solution_key), false);
    }

    /**
     * The home-button solution is forced by the device policy: a system install with the DPC on.
     */
    public static boolean isForceLauncherEnabled(Context context) {
        Application application = Application.getInstance();
        return application.isSystemApp() && application.getSettings().settingsCache.dpcActive.get();
    }

    /**
     * Whether pressing home comes to this app's launcher.
     */
    public static boolean isLauncherActive(Context context) {
        return isForceLauncherEnabled(context) || LauncherUtils.isOwnLauncherDefault(context);
    }
}
