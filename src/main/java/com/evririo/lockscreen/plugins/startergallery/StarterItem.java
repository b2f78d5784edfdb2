/*
 * Base type for gallery rows. Subclasses supply display data and enable behaviour, while identity
 * is the starter name alone, so equals and hashCode agree and list comparisons elsewhere match
 * items by name.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.graphics.BitmapTarget;

public abstract class StarterItem {
    private String cachedDescription;

    public abstract Drawable getIcon(BitmapTarget target);

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract boolean isEnabled();

    public abstract boolean isExplorable();

    public abstract boolean supportsNotifications();

    public abstract Intent getSettingsIntent();

    @NonNull
    public abstract String getStarterName();

    public abstract void toggle(final Context context, boolean enabled, final Runnable onComplete);

    @Override
    public boolean equals(Object o) {
        // Items of different subclasses with the same starter name are equal, so a gallery entry
        // and an installed plugin count as the same starter.
        return o instanceof StarterItem && ((StarterItem) o).getStarterName().equals(getStarterName());
    }

    @Override
    public int hashCode() {
        return getStarterName().hashCode();
    }

    @Override
    public String toString() {
        // Computed on the first call and reused afterwards, even if the title or description
        // change later.
        if (cachedDescription == null) cachedDescription = getTitle() + " " + getDescription() + " ";
        return cachedDescription;
    }
}
