/*
 * Stand-in for Crashlytics (not served by any registry).
 */
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
