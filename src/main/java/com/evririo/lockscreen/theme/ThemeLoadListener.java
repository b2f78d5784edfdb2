/*
 * Callbacks for a theme load starting, finishing, failing or changing.
 */
package com.evririo.lockscreen.theme;

public interface ThemeLoadListener{
	void onStartLoading();
	void onThemeLoaded();
	void onThemeError();
	void onThemeChanged();
}
