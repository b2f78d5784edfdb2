package com.evririo.lockscreen.plugins.musicplayer.adapter;

/**
 * Called on the UI thread once a {@link LoadTask} has populated its adapter.
 */
public interface OnLoadedListener {

    void onLoaded();
}
