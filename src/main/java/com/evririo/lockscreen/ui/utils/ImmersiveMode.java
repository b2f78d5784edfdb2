/*
 * Turns immersive system UI on or off, optionally also hiding the status bar.
 */
package com.evririo.lockscreen.ui.utils;

public interface ImmersiveMode {
    void disableImmersiveMode();

    void enableImmersiveMode();

    void setIncludeStatusBarToImmersiveMode(boolean includeStatusBar);

}
