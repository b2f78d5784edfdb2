package com.evririo.lockscreen.utils.reflection;

import android.content.Context;
import android.support.annotation.NonNull;

import dalvik.system.DexClassLoader;

/**
 * Loads the classes of a dex file that a server theme was unpacked to, with this app's class
 * loader as parent, so that the theme's classes see this app's viewbinding classes.
 */
public class ReflectionClassLoader extends DexClassLoader {

    public ReflectionClassLoader(@NonNull final Context context, @NonNull final String dexPath) {
        super(dexPath, context.getCodeCacheDir().getPath(), null, ReflectionClassLoader.class.getClassLoader());
    }
}
