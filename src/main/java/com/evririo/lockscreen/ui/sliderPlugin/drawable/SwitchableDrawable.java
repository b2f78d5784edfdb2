package com.evririo.lockscreen.ui.sliderPlugin.drawable;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * A drawable with one or more states; getCurrentDrawable is one of getDrawables.
 */
public interface SwitchableDrawable {
    @NonNull
    Drawable[] getDrawables();
    @NonNull
    Drawable getCurrentDrawable();

    /**
     * @param selected represents whether drawable is in state of 'selected'
     */
    void selectDrawable(boolean selected);
}
