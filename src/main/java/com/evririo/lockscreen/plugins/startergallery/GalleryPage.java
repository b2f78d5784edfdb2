package com.evririo.lockscreen.plugins.startergallery;

import android.view.View;
import android.widget.Filter;

/**
 * One tab of the starter gallery: its page view, built and dropped by the pager, and a separate
 * list that search filters.
 */
interface GalleryPage {

    /** The localized tab title. */
    String getTitle();

    void createView();

    View getView();

    /** Drops the views and unregisters their adapters from the manager. */
    void destroyView();

    /** The list that search shows and filters; null when the page cannot be searched. */
    View getListView();

    /** The filter of {@link #getListView()}'s list; call that first. */
    Filter getFilter();

    /** A fixed name for analytics. */
    String getName();
}
