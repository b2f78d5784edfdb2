package com.evririo.lockscreen.viewbinding;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.evririo.lockscreen.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import dalvik.system.PathClassLoader;

/**
 * Loads the classes of installed dynamic-theme packages (e.g. {@code <package>.xpb.CustomViewWrap})
 * with this app's class loader as parent, so that the themes see this app's viewbinding classes.
 * A class is looked up in the installed package whose name is the longest prefix of the class's
 * package.
 */
public class ViewBindingClassLoader extends ClassLoader {
    private static final String TAG = ViewBindingClassLoader.class.getSimpleName();

    private static ViewBindingClassLoader instance;

    private Application application;
    /**
     * Loader of each theme package, by package name; dropped on init when the package's APK changed.
     */
    private final Map<String, PackageLoader> loaders = new HashMap<>();

    private ViewBindingClassLoader() {
        super(ViewBindingClassLoader.class.getClassLoader());
    }

    public static synchronized ViewBindingClassLoader getInstance() {
        if (instance == null) {
            instance = new ViewBindingClassLoader();
        }
        return instance;
    }

    /**
     * Sets the application whose package manager finds the themes; forgets the loaders of
     * packages that were updated or removed since they were made.
     */
    public synchronized void init(Application application) {
        this.application = application;
        PackageManager packageManager = application.getPackageManager();
        for (Map.Entry<String, PackageLoader> entry : new HashMap<>(loaders).entrySet()) {
            String sourceDir = null;
            try {
                sourceDir = packageManager.getApplicationInfo(entry.getKey(), 0).sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                // removed
            }
            if (sourceDir == null || !sourceDir.equals(entry.getValue().sourceDir)) {
                loaders.remove(entry.getKey());
            }
        }
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        if (application != null) {
            String packageName = name;
            int dot;
            while ((dot = packageName.lastIndexOf('.')) > 0) {
                packageName = packageName.substring(0, dot);
                PackageLoader loader = getLoader(packageName);
                if (loader != null) {
                    return loader.classLoader.loadClass(name);
                }
            }
        }
        throw new ClassNotFoundException(name);
    }

    private PackageLoader getLoader(String packageName) {
        PackageLoader loader = loaders.get(packageName);
        if (loader == null) {
            try {
                ApplicationInfo info = application.getPackageManager().getApplicationInfo(packageName, 0);
                loader = new PackageLoader(info.sourceDir,
                        new PathClassLoader(info.sourceDir, getParent()));
                loaders.put(packageName, loader);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            Logger.d(TAG, "loading classes of " + packageName);
        }
        return loader;
    }

    private static final class PackageLoader {
        final String sourceDir;
        final ClassLoader classLoader;

        PackageLoader(String sourceDir, ClassLoader classLoader) {
            this.sourceDir = sourceDir;
            this.classLoader = classLoader;
        }
    }
}
