package com.evririo.lockscreen.theme;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Interface for objects that identifies your instance.
 *
 */
public interface ThemeIdentity2 {

    /**
     * Never null. SetterTheme.equals compares themes by this value.
     */
    @NonNull String getPackageName();

    /**
     * Return the theme version.
     */
    @Nullable
    String getVersion();

    /**
     * Return the theme author.
     */
    @NonNull
    String getAuthor();
}
