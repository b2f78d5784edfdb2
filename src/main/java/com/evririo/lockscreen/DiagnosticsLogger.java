/*
 * Writes the tag and message held by DiagnosticInfo to the log through Logger.
 */
package com.evririo.lockscreen;

import android.content.Context;

import com.evririo.lockscreen.utils.DiagnosticInfo;
import com.evririo.lockscreen.utils.Logger;

/**
 * Logs diagnostic information.
 */
public class DiagnosticsLogger {

    public static void logDiagnostics(Context context) {
        Logger.log(DiagnosticInfo.tag, DiagnosticInfo.message);
    }
}
