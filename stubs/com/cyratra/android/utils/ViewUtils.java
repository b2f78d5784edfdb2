/*
 * Stand-in for the recommendation SDK's view helper (not in the tree, no registry serves it): how much of a
 * view is on screen.
 */
package com.cyratra.android.utils;

import android.graphics.Rect;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * @return the visible part of the view's area, 0 to 100
     */
    public static int getVisiblePercentage(View view) {
        final long area = (long) view.getWidth() * view.getHeight();
        final Rect visible = new Rect();
        if (area <= 0 || !view.isShown() || !view.getGlobalVisibleRect(visible)) {
            return 0;
        }
        return (int) (100L * visible.width() * visible.height() / area);
    }
}
