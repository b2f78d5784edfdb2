/*
 * Single callback that asks the implementer to refresh its page.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

public interface PageNavigator {
	void refresh();
}
