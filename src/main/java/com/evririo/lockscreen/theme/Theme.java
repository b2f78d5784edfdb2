package com.evririo.lockscreen.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.settings.ThemeSettingsActivity;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;

import java.util.EnumSet;

/**
 * {@link Theme} is an abstract representation of a theme
 */
public interface Theme extends ThemeIdentity2 {
    /**
     * Get a drawable that represents this theme.
     *
     * @param callback target for the preview bitmap
     * @return the preview drawable, or null
     */
    @Nullable
    public Drawable getPreview(@NonNull BitmapTarget callback);

    /**
     * @return the capabilities supported by this theme
     */
    public EnumSet<SlimThemeCapability> getCapabilities();

    /**
     * Opens the settings of the theme.
     *
     * @param launchActivity the activity to launch the theme from
     */
    void openSettings(ThemeSettingsActivity launchActivity);

    /**
     * Compares this theme with a Theme2 description. The implementation defines what counts as a
     * match.
     */
    boolean matches(Theme2 theme);

    /**
     * Activates the slim theme.
     */
    public void activate(Context context);

    public boolean isEnabled();

    /**
     * @return a drawable that reflects the theme.
     */
    public Drawable getIcon(BitmapTarget callback);

    /**
     * @return the theme's display string.
     */
    public String getLabel();
}
