/*
 * Holds a theme descriptor whose colors, icon flag and widget alignment pattern are already
 * resolved to final values, as produced by StoredThemeDescriptor.compile. Its getters return the
 * stored values directly instead of parsing color strings. It always reports itself valid, and
 * compiling it again returns the same object, so code that compiles an already compiled descriptor
 * gets it back unchanged.
 */
package com.evririo.lockscreen.theme.server;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.theme.Theme2;

/**
 * Theme descriptor with all values already parsed, so it no longer needs a fallback theme.
 */
public class CompiledThemeDescriptor extends StoredThemeDescriptor{
    /**
     * Values are fixed at construction; colors are Android color ints, not the strings the parent
     * class parses.
     */
    private final float fontSize;
    private final int textColor;
    private final int sliderMainColor;
    private final int sliderFontColor;
    private final boolean useBlackIcons;
    private final int iconsColor;
    private final int statusBarColor;
    private final String widgetsAlignPattern;

    public CompiledThemeDescriptor(final float fontSize, final int textColor, final int sliderMainColor, final int sliderFontColor,
            final boolean useBlackSliderIcons, final int iconsColor, final int statusBarColor, String widgetsAlignPattern) {
        this.fontSize = fontSize;
        this.textColor = textColor;
        this.sliderMainColor = sliderMainColor;
        this.sliderFontColor = sliderFontColor;
        this.useBlackIcons = useBlackSliderIcons;
        this.iconsColor = iconsColor;
        this.statusBarColor = statusBarColor;
        this.widgetsAlignPattern = widgetsAlignPattern;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public StoredThemeDescriptor compile(@NonNull final Theme2 fallback) {
        return this;
    }

    /**
     * Font size of the clock.
     */
    @Override
    public float getFontSize() {
        return fontSize;
    }

    /**
     * Text color
     */
    @Override
    public int getTextColor() {
        return textColor;
    }

    /**
     * Main color of the slider
     */
    @Override
    public int getSliderMainColor() {
        return sliderMainColor;
    }

    /**
     * Color of the slider text
     */
    @Override
    public int getSliderFontColor() {
        return sliderFontColor;
    }

    /**
     * Slider icons are black, not white.
     */
    @Override
    public boolean useBlackIcons() {
        return useBlackIcons;
    }

    @Override
    public int getIconsColor() {
        return iconsColor;
    }

    @Override
    public int getStatusBarColor() {
        return statusBarColor;
    }

    @Override
    public String getWidgetsAlignPattern() {
        return widgetsAlignPattern;
    }

    @Override
    public String toString() {
        return "[fontSize=" + fontSize + ", textColor=" + textColor + ", sliderMainColor=" + sliderMainColor
                + ", sliderFontColor=" + sliderFontColor + ", useBlackIcons=" + useBlackIcons
                + ", iconsColor=" + iconsColor + "]";
    }
}
