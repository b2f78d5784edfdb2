package com.evririo.lockscreen.customtabs;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsService;

/**
 * Finds the browsers on this device that can show Custom Tabs.
 */
final class CustomTabsPackages {

    private CustomTabsPackages() {
    }

    /**
     * @return the package that provides Custom Tabs, the default browser first, or null when no
     * installed browser provides them
     */
    @Nullable
    static String findPackageName(@NonNull final Context context) {
        return CustomTabsClient.getPackageName(context, null, false);
    }

    /**
     * @return whether the given package provides the Custom Tabs service on this device
     */
    static boolean isCustomTabsSupportedForCurrentDevice(@NonNull final Context context, @Nullable final String packageName) {
        if (packageName == null) {
            return false;
        }
        final Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
        return context.getPackageManager().resolveService(serviceIntent, 0) != null;
    }
}
