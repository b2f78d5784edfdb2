package com.brilerex.plugin.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Facts about the device and its screen.
 */
public final class DeviceInfo {

    /** Smallest screen width (dp) of a tablet. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private DeviceInfo() {
    }

    /**
     * @return true when the screen is in landscape orientation now
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return true for a tablet (smallest width of 600 dp or more) that is in landscape orientation now
     */
    public static boolean isTabletInLandscape(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP
                && isLandscape(context);
    }

    /**
     * @return the size of the display in pixels, in the current orientation
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        getWindowManager(context).getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * @return the metrics of the display
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager(context).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * @return the device and system, one fact per line, for a support message
     */
    public static String getSystemInfo() {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Build: " + Build.DISPLAY;
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
