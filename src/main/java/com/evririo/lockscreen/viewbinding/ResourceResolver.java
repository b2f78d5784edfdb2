package com.evririo.lockscreen.viewbinding;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.evririo.lockscreen.utils.Logger;

/**
 * Resolves the resources of an installed theme package.
 */
public class ResourceResolver implements ResourceResolverInterface {
    private static final String TAG = ResourceResolver.class.getSimpleName();

    private final Context context;
    private final String packageName;
    private Resources resources;

    public ResourceResolver(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            try {
                resources = context.getPackageManager().getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "theme package not installed: " + packageName, e);
            }
        }
        return resources;
    }

    @Override
    public int getIdentifier(String name, String type) {
        Resources res = getResources();
        return res == null ? 0 : res.getIdentifier(name, type, packageName);
    }
}
