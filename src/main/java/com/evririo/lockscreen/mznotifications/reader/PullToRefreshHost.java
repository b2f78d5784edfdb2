package com.evririo.lockscreen.mznotifications.reader;

import android.app.Activity;

/**
 * The activity that hosts a {@link ReaderView}.
 */
public interface PullToRefreshHost {

    Activity getHostActivity();

    /** @return whether the reader may be refreshed by a swipe down */
    boolean isPullToRefreshEnabled();
}
