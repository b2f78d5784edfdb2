/*
 * Callback that receives the slide position as an int.
 */
package com.evririo.lockscreen.plugins;

public interface OnSlideListener {
	public void onSlide(int normalizedLocation);
}
