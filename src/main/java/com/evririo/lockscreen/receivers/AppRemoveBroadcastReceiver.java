package com.evririo.lockscreen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;

/**
 * When a theme package (classic or dynamic) is uninstalled, makes the theme manager look at the
 * installed themes again, so that the theme lists drop it and a removed current theme is replaced.
 * An update (EXTRA_REPLACING) is not a removal.
 */
public class AppRemoveBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = AppRemoveBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final Uri data = intent.getData();
        if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) || data == null
                || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        final Application app = Application.getInstance();
        if (!app.isLockerEnabled()) {
            return;
        }
        final String packageName = data.getSchemeSpecificPart();
        if (packageName != null && (packageName.startsWith("com.evririo.lockscreen.theme.")
                || packageName.endsWith(".dynamictheme"))) {
            Logger.d(TAG, "theme removed: " + packageName);
            app.getThemeManager().refresh();
        }
    }
}
