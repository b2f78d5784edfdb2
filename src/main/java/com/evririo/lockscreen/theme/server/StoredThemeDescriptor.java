/*
 * Holds a theme's settings as read from theme.cfg by Gson, with colors kept as strings, and turns
 * them into a CompiledThemeDescriptor whose colors are resolved. isValid checks the numeric
 * fields. compile fills empty color strings and the alignment pattern from a fallback theme, and
 * returns INVALID when any color string cannot be parsed. The getters here parse the raw strings
 * on each call.
 */
package com.evririo.lockscreen.theme.server;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evririo.lockscreen.theme.Theme2;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;

import java.util.Arrays;

public class StoredThemeDescriptor implements KeepClass {
    /**
     * An invalid descriptor.
     */
    protected static final StoredThemeDescriptor INVALID = new StoredThemeDescriptor() {
        @Override
        public boolean isValid() {
            return false;
        }
    };

    @Deprecated
    @SuppressWarnings("unused")
    private int originalDpi;
    /**
     * The private fields are filled by Gson from theme.cfg keys of the same names; a key that is
     * absent leaves null, zero or false.
     */
    @SuppressWarnings("unused")
    private float clockFontSize;
    @SuppressWarnings("unused")
    private String textColor;
    @SuppressWarnings("unused")
    private String sliderMainColor;
    @SuppressWarnings("unused")
    private String sliderTextColor;
    @SuppressWarnings("unused")
    private boolean useBlackSliderIcons;
    @SuppressWarnings("unused")
    private String iconsColor;
    @SuppressWarnings("unused")
    private String statusBarColor;
    @SuppressWarnings("unused")
    private String widgetAlignPattern;

    /**
     * Font size of the clock.
     */
    public float getFontSize() {
        return clockFontSize;
    }

    /**
     * Text color
     */
    public int getTextColor() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        return Color.parseColor(textColor);
    }

    /**
     * Main color of the slider
     */
    public int getSliderMainColor() {
        return Color.parseColor(sliderMainColor);
    }

    /**
     * Color of the slider text
     */
    public int getSliderFontColor() {
        return Color.parseColor(sliderTextColor);
    }

    /**
     * Slider icons are black, not white.
     */
    public boolean useBlackIcons() {
        return useBlackSliderIcons;
    }

    @Override
    public String toString() {
        return "[originalDpi=" + originalDpi + ", clockFontSize=" + clockFontSize + ", textColor=" + textColor
                + ", sliderMainColor=" + sliderMainColor + ", sliderTextColor=" + sliderTextColor
                + ", useBlackSliderIcons=" + useBlackSliderIcons + ", iconsColor=" + iconsColor + "]";
    }

    public boolean isValid() {
        boolean result = true;
        // Both values are checked through intValue, so a clockFontSize of 0.5 truncates to 0 and
        // makes the descriptor invalid, as does an absent originalDpi.
        for (Number n : Arrays.asList(originalDpi, clockFontSize)) {
            // both values must be positive
            if (n.intValue() <= 0) {
                result = false;
                break;
            }
        }
        return result;
    }

    public StoredThemeDescriptor compile(@NonNull final Theme2 fallback) {
        final StoredThemeDescriptor descriptor;
        try {
            // Each empty or null string takes the fallback theme's value, and a non-empty one is
            // parsed. Example: textColor "#FF0000" gives 0xFFFF0000, while an empty textColor uses
            // fallback.getTextColor().
            final int textColor = TextUtils.isEmpty(this.textColor) ? fallback.getTextColor() : Color.parseColor(this.textColor);
            final int sliderFontColor = TextUtils.isEmpty(sliderTextColor) ? fallback.getSliderFontColor() : Color
                    .parseColor(sliderTextColor);
            final int sliderMainColor = TextUtils.isEmpty(this.sliderMainColor) ? fallback.getSliderMainColor() : Color
                    .parseColor(this.sliderMainColor);
            final int iconsColor =
                    TextUtils.isEmpty(this.iconsColor) ? fallback.getIconsColor() : Color.parseColor(this.iconsColor);
            // Status bar color has no fallback lookup; an empty value becomes opaque white.
            final int statusBarColor =
                    TextUtils.isEmpty(this.statusBarColor) ? 0xFFFFFFFF : Color.parseColor(this.statusBarColor);
            final String widgetsAlignPattern =
                    TextUtils.isEmpty(this.widgetAlignPattern) ? fallback.getDescription() : this.widgetAlignPattern;
            descriptor = new CompiledThemeDescriptor(clockFontSize, textColor, sliderMainColor, sliderFontColor,
                    useBlackSliderIcons, iconsColor, statusBarColor, widgetsAlignPattern);
        } catch (IllegalArgumentException e) {
            // invalid color value
            Logger.w(StoredThemeDescriptor.class.getSimpleName(), "invalid color: descriptor=" + this, e);
            // A color string that cannot be parsed discards the whole descriptor instead of
            // falling back for that one field.
            return INVALID;
        }
        return descriptor;
    }

    public int getIconsColor() {
        return Color.parseColor(iconsColor);
    }

    public int getStatusBarColor() {
        // Returns opaque white without reading statusBarColor; the configured value reaches
        // callers through the compiled descriptor, which overrides this.
        return 0xFFFFFFFF;
    }

    public String getWidgetsAlignPattern() {
        return widgetAlignPattern;
    }
}
