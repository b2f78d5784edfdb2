/*
 * Replaces a requested font family with the one the user saved for preloading, when the two
 * differ.
 */
package com.evririo.lockscreen.settings.views.fontManipulation;

import com.evririo.lockscreen.utils.Logger;

public class PreloadFontNameConverter implements FontNameConverter {
    private static final String TAG = PreloadFontNameConverter.class.getSimpleName();

    @Override
    public FontName convert(FontName font) {
        int primaryValue = font.getPrimaryFontValue();
        int savedFontValue = font.getSavePreloadValue();
        // For example, Whitney with a saved preload value of 1 yields ProximaNova, the constant
        // whose primary value is 1; a saved value that matches no constant throws
        // IndexOutOfBoundsException.
        if (savedFontValue != primaryValue) {
            for (FontName name : FontName.values()) {
               if (name.getPrimaryFontValue() == savedFontValue) {
                   Logger.d(TAG, "convertIfNeeded() - return " + name);
                   return name;
               }
            }
            Logger.d(TAG, "convertIfNeeded() - Exception at FontName! " + font +" is NOT a name!");
            throw new IndexOutOfBoundsException();
        } else {
            return font;
        }
    }
}
