package com.evririo.lockscreen.settings.views.fontManipulation;

/**
 * Implementation of {@link FontNameConverter} that doesn't change the font name
 */
public class IdentityFontNameConverter implements FontNameConverter {

    @Override
    public FontName convert(FontName font) {
        // Returns the argument unchanged, including null.
        return font;
    }

}
