/*
 * Enumerates text weights and slants by a stored integer code from 0 to 9, and create turns a code
 * back into its constant.
 */
package com.evririo.lockscreen.settings.views.fontManipulation;

import com.evririo.lockscreen.utils.Logger;

public enum FontStyle {


    MEDIUM(0),

    BOOK(1),

    LIGHT(2),

    BOLD(3),

    BOLD_ITALIC(4),

    LIGHT_ITALIC(5),

    SEMI_BOLD(6),

    REGULAR(7),

    ITALIC(8),

    BOOK_ITALIC(9);

    private int value;

    private static final String TAG = FontStyle.class.getSimpleName();

    private FontStyle(int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans values() for a matching code: create(6) gives SEMI_BOLD, while create(10) is logged
     * and throws IndexOutOfBoundsException.
     */
    public static FontStyle create(int  fontStyle) {
        for (FontStyle style : values()) {
            if (style.value == fontStyle) {
                return style;
            }
        }
        Logger.d(TAG, "create() - Style was NOT found!!!!");
        throw new IndexOutOfBoundsException();
    }
}
