/*
 * Picks the ActivityInfo orientation constant that matches how the device is held now, combining
 * the display rotation with the configuration's portrait or landscape flag.
 */
package com.evririo.lockscreen.mznotifications;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.view.Surface;

public final class ScreenOrientationHelper {
    private static final String TAG = ScreenOrientationHelper.class.getSimpleName();

    /**
     * Maps the current display rotation and configuration orientation to an
     * ActivityInfo screen orientation; falls back to reverse portrait.
     */
    public static int getScreenOrientation(@NonNull Activity activity) {
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait, rotation 90 or 180 keeps the reverse-portrait default, while 0 or 270
            // gives normal portrait.
            switch (rotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_180:
                    break;
                default:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, 180 or 270 gives reverse landscape and 0 or 90 gives normal landscape;
            // any other orientation value returns the default.
            switch (rotation) {
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return screenOrientation;
    }
}
