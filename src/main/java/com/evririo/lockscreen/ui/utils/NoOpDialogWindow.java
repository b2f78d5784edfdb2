/*
 * A DialogWindowHost without a window: getWindow throws UnsupportedOperationException, so callers
 * must not ask it for one, and setOnShowListener only logs, so the listener is never called.
 */
package com.evririo.lockscreen.ui.utils;

import android.content.DialogInterface;
import android.view.Window;

import com.evririo.lockscreen.utils.Logger;

class NoOpDialogWindow implements DialogWindowHost {
    private static final String TAG = NoOpDialogWindow.class.getSimpleName();
    private final ImmersiveMode immersiveMode;

    public NoOpDialogWindow() {
        immersiveMode = new LegacyImmersiveMode();
    }

    @Override
    public Window getWindow() {
        throw new UnsupportedOperationException("shouldn't have been called");
    }

    @Override
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        Logger.d(TAG,"setOnShowListener");
    }

}
