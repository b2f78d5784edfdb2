/*
 * Base for scroll animations: holds a scroll callback and an index, while subclasses supply start,
 * update and a running check.
 */
package com.evririo.lockscreen.ui.animation;

import com.evririo.lockscreen.ui.sliderPlugin.scroller.ScrollCallback;

public abstract class ScrollAnimation {

	private ScrollCallback scroller;
	private int index;
	
	public void setScroller(ScrollCallback scroller) {
		this.scroller = scroller;
	}
	
	public int getIndex(){
		return this.index;
	}
	
	public abstract void update();

	public abstract void start();
	
	public abstract boolean isAnimationRunning();
	
}
