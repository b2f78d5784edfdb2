/*
 * Switches between a normal drawable and a selected drawable. getDrawables returns both, normal
 * first, and selectDrawable picks which one getCurrentDrawable returns.
 */
package com.evririo.lockscreen.ui.sliderPlugin.drawable;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * Provides static sets of drawables (2 items)
 */
public class TwoStateDrawable implements SwitchableDrawable {

    private final Drawable normalDrawable;
    private final Drawable selectedDrawable;
    private final Drawable[] drawables;
    private Drawable currentDrawable;

    public TwoStateDrawable(Drawable normalDrawable, Drawable selectedDrawable) {
        this.normalDrawable = normalDrawable;
        this.selectedDrawable = selectedDrawable;
        this.drawables = new Drawable[]{normalDrawable, selectedDrawable};
        // Starts in the unselected state, so currentDrawable is never null after construction
        // unless normalDrawable was.
        selectDrawable(false);
    }

    @Override
    @NonNull
    public Drawable[] getDrawables() {
        return drawables;
    }

    @NonNull
    @Override
    public Drawable getCurrentDrawable() {
        return currentDrawable;
    }

    @Override
    public void selectDrawable(boolean selected) {
        currentDrawable = selected ? selectedDrawable : normalDrawable;
    }
}
