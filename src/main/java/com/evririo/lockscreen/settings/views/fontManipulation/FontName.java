/*
 * Maps the integer font codes kept in settings to font families. Each constant carries its code, a
 * primary font value and a saved preload value read from the application's font settings.
 * PreloadFontNameConverter compares the last two, and create turns a stored code back into a
 * constant.
 */
package com.evririo.lockscreen.settings.views.fontManipulation;

import com.evririo.lockscreen.Application;

public enum FontName {

    Whitney(0) {
        @Override
        protected int getPrimaryFontValue() {
            return 0;
        }

        @Override
        protected int getSavePreloadValue() {
            return Application.getInstance().getSettings().fontSettings.getWhitneyPreloadValue();
        }
    },

    ProximaNova(1) {
        @Override
        protected int getPrimaryFontValue() {
            return 1;
        }

        @Override
        protected int getSavePreloadValue() {
            return Application.getInstance().getSettings().fontSettings.getProximaNovaPreloadValue();
        }
    };

    protected abstract int getPrimaryFontValue();

    /**
     * @return the saved preload value of this {@link FontName}
     */
    protected abstract int getSavePreloadValue();

    /**
     * Code that create matches against; set once from the constructor argument, so create(2) finds
     * no constant and throws IndexOutOfBoundsException.
     */
    private int value;

    private static final String TAG = FontName.class.getSimpleName();

    private FontName(int i) {
        this.value = i;
    }

    public static FontName create(int font) {
        for (FontName fontName : values()) {
            if (fontName.value == font) {
                return fontName;
            }
        }
        throw new IndexOutOfBoundsException();
    }

}
