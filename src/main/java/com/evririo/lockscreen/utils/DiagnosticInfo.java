package com.evririo.lockscreen.utils;

import android.os.Build;

/**
 * The device description written to the log for diagnostics.
 */
public final class DiagnosticInfo {

    public static final String tag = "Diagnostics";

    public static final String message = String.format("device=%s %s (%s) android=%s sdk=%d",
            Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);

    private DiagnosticInfo() {
    }
}
