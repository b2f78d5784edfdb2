/*
 * Callback from a detail view to its page: typed results and header clicks.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

public interface MusicPlayerPage<T> {
    void onResult(T result);

	void onHeaderClick();
}
