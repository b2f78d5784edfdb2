package com.evririo.lockscreen.utils.reflection;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.viewbinding.ResourceResolverInterface;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Resolves the resources of a server theme from the folder it was unpacked to (its res folder and
 * compiled resource table), through an AssetManager whose hidden addAssetPath is called by
 * reflection.
 */
public class ReflectionResourceResolver implements ResourceResolverInterface {
    private static final String TAG = ReflectionResourceResolver.class.getSimpleName();

    /** Application packages get ids 0x7fTTEEEE: package 0x7f, type TT, entry EEEE. */
    private static final int APP_PACKAGE_ID = 0x7f000000;

    private final Resources resources;
    private String packageName;

    /**
     * @param resDir the theme's res folder; its parent folder is loaded as the asset path
     * @throws ReflectiveOperationException when the hidden AssetManager API is not there
     */
    public ReflectionResourceResolver(@NonNull final Context context, @NonNull final File resDir)
            throws ReflectiveOperationException {
        final AssetManager assets = AssetManager.class.newInstance();
        final Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
        final String themeDir = resDir.getParentFile() != null ? resDir.getParentFile().getPath() : resDir.getPath();
        final Object cookie = addAssetPath.invoke(assets, themeDir);
        if (cookie instanceof Integer && (Integer) cookie == 0) {
            Logger.w(TAG, "no resources in " + themeDir);
        }
        final Resources appResources = context.getResources();
        resources = new Resources(assets, appResources.getDisplayMetrics(), appResources.getConfiguration());
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public int getIdentifier(final String name, final String type) {
        final String pkg = getPackageName();
        return pkg == null ? 0 : resources.getIdentifier(name, type, pkg);
    }

    /**
     * The theme's package, read from the first resource type that has an entry.
     */
    @Nullable
    private synchronized String getPackageName() {
        if (packageName == null) {
            for (int type = 1; type <= 0xff && packageName == null; type++) {
                try {
                    packageName = resources.getResourcePackageName(APP_PACKAGE_ID | (type << 16));
                } catch (Resources.NotFoundException e) {
                    // no entry of this type
                }
            }
        }
        return packageName;
    }
}
