/*
 * Stand-in for the pull-to-refresh library (not served by any registry): the app fork's listener for the bar
 * (banner or navigation bar) that a refreshable page is laid out around.
 */
package com.handmark.pulltorefresh.library;

import com.evririo.start.server.recommender.model.Position;

public interface BottomBarListener {

    /** Where the bar stands: {@link Position#TOP}, or else at the bottom. */
    void setPosition(Position position);

    /** The provider of the bar view; null when the page has none. */
    void setProvider(BottomBarProvider provider);
}
