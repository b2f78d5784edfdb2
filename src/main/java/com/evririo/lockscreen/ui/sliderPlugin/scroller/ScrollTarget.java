/*
 * Gives the view to scroll and tells whether it can scroll.
 */
package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import android.view.View;

public interface ScrollTarget {
	public View getScrollView();
	boolean canScroll();
}
