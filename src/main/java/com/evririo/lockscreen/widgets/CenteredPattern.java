package com.evririo.lockscreen.widgets;

import android.graphics.Rect;

import com.evririo.lockscreen.go.R;

/**
 * Stacks the enabled widgets in the upper part of the screen, each centred horizontally.
 */
public class CenteredPattern implements IWidgetAlignPattern {

    /** Top of the first widget, as a fraction of the screen height. */
    private static final float TOP_RATIO = 0.1f;

    private final WidgetManager mWm;
    private final Rect bounds = new Rect();

    public CenteredPattern(WidgetManager wm) {
        mWm = wm;
    }

    @Override
    public void layoutWidgets(int width, int height) {
        int y = (int) (height * TOP_RATIO);
        bounds.setEmpty();
        for (AbstractWidget w : mWm.getEnabledWidgets()) {
            w.layout(width, height);
            final int x = (width - w.getWidth()) / 2;
            w.setPosition(x, y);
            bounds.union(x, y, x + w.getWidth(), y + w.getHeight());
            y += w.getHeight();
        }
    }

    @Override
    public Rect getWidgetsBounds() {
        return new Rect(bounds);
    }

    @Override
    public String getPrefKey() {
        return mWm.getContext().getString(R.string.wp_centered);
    }
}
