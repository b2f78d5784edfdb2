/*
 * Stand-in for Firebase Performance Monitoring (not served by any registry): the app-start trace hooks that
 * its bytecode plug-in adds to activities. There is no performance service here, so they record nothing.
 */
package com.google.firebase.perf.metrics;

public class AppStartTrace {

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
