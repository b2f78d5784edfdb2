/*
 * Immutable holder of a theme's package name, optional version and author name; the two-argument
 * constructor looks the name up from the package through ThemeManager.resolveName. The getters for
 * package and version are final, so subclasses can't change identity.
 */
package com.evririo.lockscreen.theme;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Provides access to theme's identity information.
 */
public class ThemeIdentity implements ThemeIdentity2 {

    private final String mPackageName;
    private final String version;
    /**
     * Holds the author passed to the constructor; getAuthor returns it.
     */
    private final String name;

    /**
     *  Resolves the author from the package name via {@link ThemeManager#resolveName(String)}.
     *  @param packageName package name
     */
    public ThemeIdentity(String packageName, String version) {
        this(packageName, version, ThemeManager.resolveName(packageName));
    }

    public ThemeIdentity(@NonNull String packageName, @Nullable String version, String author) {
        this.mPackageName = packageName;
        this.version = version;
        this.name = author;
    }

    @Override
    @NonNull
    public final String getPackageName() {
        return mPackageName;
    }

    @Override
    @Nullable
    public final String getVersion() {
        return version;
    }

    @Override
    @NonNull
    public String getAuthor() {
        return name;
    }
}
