/*
 * Public entry point for building icon resolvers: each static method wraps one package-private
 * resolver class, so callers outside this package depend only on the Resolver type. File icons
 * decode a bitmap from disk, the three saved-icon variants read a bitmap from the dynamic data
 * store under the given identifier, and preload-theme icons supply a drawable instead.
 */
package com.evririo.lockscreen.utils.graphics.icons;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.plugins.dynamic.DynamicDataStore;
import com.evririo.lockscreen.utils.graphics.Resolver;
import com.google.common.base.Supplier;

import java.io.File;

public class IconFactory {

    @NonNull
    public static Resolver savedExpandedIcon(@NonNull DynamicDataStore dataStore, @NonNull String identifier) {
        return RepositoryIcon.savedExpandedIcon(dataStore, identifier);
    }

    @NonNull
    public static Resolver fromFile(@NonNull File file) {
        return new FileIcon(file);
    }

    @NonNull
    public static Resolver savedCollapsedIcon(@NonNull DynamicDataStore dataStore, @NonNull String identifier) {
        return RepositoryIcon.savedCollapsedIcon(dataStore, identifier);
    }

    @NonNull
    public static Resolver fromPreloadTheme(@NonNull String themeName, @Nullable Supplier<Drawable> drawableSupplier) {
        return new PreloadThemeIcon(themeName, drawableSupplier);
    }

    @NonNull
    public static Resolver savedSettingsIcon(@NonNull DynamicDataStore dataStore, @NonNull String identifier) {
        return RepositoryIcon.savedSettingsIcon(dataStore, identifier);
    }
}
