/*
 * Callback for a changed range of positions, given as start and end, and for a selected position.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

public interface PageChangeListener {
	void onRangeChanged(int start, int end);
	void onPageSelected(int position);
}
