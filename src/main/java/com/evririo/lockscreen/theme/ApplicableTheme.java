/*
 * Base for themes that become the active lock screen theme by package name. activate marks the
 * package active in ThemeManager, saves it as the last package and then opens LockerActivity,
 * finishing any activities above an existing instance of it.
 */
package com.evririo.lockscreen.theme;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;

/**
 * Theme that could become active after {@link #activate(Context)}.
 */
public abstract class ApplicableTheme extends ThemeIdentity implements Theme {

    public ApplicableTheme(String packageName, @Nullable String version) {
        super(packageName, version);
    }

    /**
     * Takes the name directly instead of resolving it from the package name.
     */
    public ApplicableTheme(String packageName, @Nullable String version, String name) {
        super(packageName, version, name);
    }

    @Override
    public void activate(Context context) {
        ThemeManager themeManager = Application.getInstance()
                .getService(ThemeManager.class);
        String packageName = getPackageName();
        themeManager.setActive(packageName, context, true);
        themeManager.saveLastPackage(packageName);

        Intent startActivityIntent = new Intent(context, LockerActivity.class);
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(startActivityIntent);
    }

    /**
     * True for the literal package name or for the running app's own package name.
     */
    protected boolean isBuiltIn() {
        // Exact, case-sensitive match against the app's own package (the built-in theme's name).
        return "com.evririo.lockscreen".equals(getPackageName())
                || Application.getInstance().getPackageName().equals(getPackageName());
    }
}
