package com.evririo.lockscreen.settings;

import android.content.DialogInterface;

/**
 * A listener to be called when an object is dismissed.
 */
public interface DismissListener {
    /**
     * Receives the dialog that was dismissed.
     */
    void onDismiss(DialogInterface dialog);
}
