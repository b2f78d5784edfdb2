package com.evririo.lockscreen.widgets;

import android.graphics.Rect;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.DrawController;
import com.evririo.lockscreen.ui.SlidingMenuButton;

/**
 * Stacks the enabled widgets at the right edge of the screen, below the settings button, each
 * aligned to the right.
 */
public class AlignTopRightPattern implements IWidgetAlignPattern {

    private final WidgetManager mWm;
    private final DrawController mDc;
    private final Rect bounds = new Rect();

    public AlignTopRightPattern(WidgetManager wm, DrawController dc) {
        mWm = wm;
        mDc = dc;
    }

    @Override
    public void layoutWidgets(int width, int height) {
        final int padding = (int) mWm.getContext().getResources().getDimension(R.dimen.unlocker_icon_padding);
        final SlidingMenuButton button = mDc.getSlidingMenuButton();
        int y = button.getY() + button.getHeight() + padding;
        final int right = width - padding;
        bounds.setEmpty();
        for (AbstractWidget w : mWm.getEnabledWidgets()) {
            w.layout(width, height);
            final int x = right - w.getWidth();
            w.setPosition(x, y);
            bounds.union(x, y, right, y + w.getHeight());
            y += w.getHeight();
        }
    }

    @Override
    public Rect getWidgetsBounds() {
        return new Rect(bounds);
    }

    @Override
    public String getPrefKey() {
        return mWm.getContext().getString(R.string.wp_alignTopRight);
    }
}
