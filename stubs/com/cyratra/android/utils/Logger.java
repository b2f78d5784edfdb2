/*
 * Stand-in for the recommendation SDK's log helper (not in the tree, no registry serves it): writes to the
 * Android log.
 */
package com.cyratra.android.utils;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
