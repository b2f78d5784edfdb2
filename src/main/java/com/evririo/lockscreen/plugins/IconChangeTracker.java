/*
 * Tracks one plugin's slider icon through three timestamps. setIcon stamps a change,
 * markChangedIconSet records that this change reached the slider, and markChangedIconConsumed
 * records that it was used. Each stage holds only while its timestamp equals the latest change
 * time, so a new setIcon resets both stages at once. Drawables are compared by identity.
 */
package com.evririo.lockscreen.plugins;

import android.graphics.drawable.Drawable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.statistics.GA;

public class IconChangeTracker {
    private final ILockScreenPlugin plugin;

    /**
     * Time of the last change of the icon, used as its identifier.
     */
    private long changedTime;
    private long consumedTime;
    private long setTime;

    /**
     * Current Slider icon
     */
    private Drawable icon;

    /**
     * Name of whoever set the icon, stored together with {@link #changedTime}.
     */
    private String setterName;

    public IconChangeTracker(ILockScreenPlugin plugin){
        this.plugin = plugin;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isChangedIconConsumed(Drawable currentSliderIcon) {
        // Requires the set stage too, so an icon that was never marked set can never count as
        // consumed.
        return isChangedIconSet(currentSliderIcon) && (consumedTime == changedTime);
    }

    public boolean isChangedIconSet(Drawable currentSliderIcon) {
        return (icon == currentSliderIcon) && (setTime == changedTime);
    }

    public void markChangedIconConsumed(Drawable currentIcon) {
        if (isChangedIconSet(currentIcon)) {
            // Ignored unless the drawable is the tracked icon and it has already been marked set.
            consumedTime = changedTime;
        }
    }

    public void markChangedIconSet(Drawable currentIcon) {
        if (currentIcon == icon) {
            setTime = changedTime;
        }
    }

    public synchronized void setIcon(Drawable drawable, String setterName) {
        icon = drawable;
        // The new time differs from setTime and consumedTime, which makes both stage checks false
        // until they are marked again.
        changedTime = System.currentTimeMillis();
        this.setterName = setterName;
    }

    public void trackIconUsage() {
        // A changedTime of 0 means setIcon was never called, so nothing is reported.
        if (changedTime != 0 && plugin.isEnabled()) {
            GA.getInstance(Application.getInstance()).reportNotificationImpressionIcon(
                    setterName, plugin.getPluginId());
        }
    }
}
