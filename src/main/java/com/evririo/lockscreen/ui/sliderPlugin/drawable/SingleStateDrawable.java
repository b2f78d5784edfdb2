/*
 * Wraps one drawable as a SwitchableDrawable; selection is ignored, so getCurrentDrawable returns
 * the same drawable in every state.
 */
package com.evririo.lockscreen.ui.sliderPlugin.drawable;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class SingleStateDrawable implements SwitchableDrawable {

    private final Drawable drawable;
    private final Drawable[] drawables;

    public SingleStateDrawable(@NonNull Drawable normalDrawable) {
        this.drawable = normalDrawable;
        // A one-element array, so callers that iterate getDrawables see the single drawable.
        this.drawables = new Drawable[]{normalDrawable};
    }

    @Override
    @NonNull
    public Drawable[] getDrawables() {
        return drawables;
    }

    @NonNull
    @Override
    public Drawable getCurrentDrawable() {
        return drawable;
    }

    @Override
    public void selectDrawable(boolean selected) {
        // do nothing
    }
}
