package com.evririo.lockscreen.widgets;

import android.graphics.Rect;

/**
 * Places the enabled widgets on the screen.
 */
public interface IWidgetAlignPattern {

    /**
     * Sizes and positions the enabled widgets for a screen of the given size.
     */
    void layoutWidgets(int width, int height);

    /**
     * @return the area the widgets take, as placed by the last layout
     */
    Rect getWidgetsBounds();

    /**
     * @return the value of the widget pattern setting that selects this pattern
     */
    String getPrefKey();
}
