/*
 * An ImmersiveMode that leaves the system UI untouched and only logs each call;
 * SystemUiImmersiveMode.createImmersiveMode can fall back to it and NoOpDialogWindow creates one.
 */
package com.evririo.lockscreen.ui.utils;

import com.evririo.lockscreen.utils.Logger;

class LegacyImmersiveMode implements ImmersiveMode{
    private static final String TAG = LegacyImmersiveMode.class.getSimpleName();

    @Override
    public void disableImmersiveMode() {
        Logger.d(TAG,"disableImmersiveMode");
    }

    @Override
    public void enableImmersiveMode() {
        Logger.d(TAG,"enableImmersiveMode");
    }

    @Override
    public void setIncludeStatusBarToImmersiveMode(boolean includeStatusBar) {
        Logger.d(TAG,"setIncludeStatusBarToImmersiveMode");
    }
}
