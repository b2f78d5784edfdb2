package com.evririo.lockscreen.ui.utils;

import android.content.DialogInterface;
import android.view.Window;

/**
 * Interface to hide differences between OverlayDialog (dialog hosted over any application)
 * and NoOpDialogWindow (no-op implementation, used for system application).
 */
public interface DialogWindowHost {

    /**
     * The no-op host throws here, so call this only on a host that owns a real window.
     */
    Window getWindow();

    void setOnShowListener(DialogInterface.OnShowListener listener);
}
