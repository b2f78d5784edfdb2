/*
 * Callback that receives an opacity; OpacityGroup always sends values clamped to 0..255.
 */
package com.evririo.lockscreen.ui;

public interface OpacityListener {
	void setOpacity(int opacity);
}
