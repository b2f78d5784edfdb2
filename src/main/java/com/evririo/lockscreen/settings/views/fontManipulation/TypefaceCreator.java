package com.evririo.lockscreen.settings.views.fontManipulation;

import com.evririo.lockscreen.utils.Typefaces;

/**
 * An interface to create a {@link Typefaces} basing on the {@link FontName} value
 */
public interface TypefaceCreator {

    /**
     * Create a {@link Typefaces}
     *
     * @param style - value of the desired style {@link FontStyle}
     * @param fontName - value of the desired font name {@link FontName}
     * @return the typeface to be used for the text
     */
    Typefaces createTypeface(int style, int fontName);

}
