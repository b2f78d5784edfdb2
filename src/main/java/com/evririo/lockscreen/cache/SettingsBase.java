/*
 * Base for the settings holders: stores the Context, rejecting null through
 * Preconditions.checkNotNull, and the ResourceRegistry before subclass field initializers run, so
 * those initializers can call getContext() and getSettings().
 */
package com.evririo.lockscreen.cache;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.preference.ResourceRegistry;
import com.google.common.base.Preconditions;

abstract class SettingsBase {
    protected final Context context;
    private final ResourceRegistry settings;

    SettingsBase(@NonNull Context context, ResourceRegistry settings) {
        this.context = Preconditions.checkNotNull(context);
        this.settings = settings;
    }

    @NonNull
    protected Context getContext() {
        return Preconditions.checkNotNull(context);
    }

    @NonNull
    public ResourceRegistry getSettings() {
        return settings;
    }
}
