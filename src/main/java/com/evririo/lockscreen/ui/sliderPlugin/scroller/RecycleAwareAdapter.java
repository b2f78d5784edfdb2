package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import android.view.View;

/**
 * An adapter of a {@link RecyclingScroller} that wants to know when one of its views is put back
 * in the recycle pool, for example to release what the view holds.
 */
public interface RecycleAwareAdapter {

    /**
     * The view left the screen and waits in the recycle pool for reuse.
     */
    void onViewRecycled(View view);
}
