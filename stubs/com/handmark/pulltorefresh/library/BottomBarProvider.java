/*
 * Stand-in for the pull-to-refresh library (not served by any registry): the app fork's provider of the bar view
 * (banner or navigation bar) that a refreshable page is laid out around.
 */
package com.handmark.pulltorefresh.library;

import android.view.View;

public interface BottomBarProvider {

    /** The bar view, or null when there is none now. */
    View getBottomBarView();
}
