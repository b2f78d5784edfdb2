package com.evririo.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.evririo.lockscreen.utils.Logger;

/**
 * Tests whether CTS is running.
 */

public class CtsChecker {

    private static final String TAG = CtsChecker.class.getSimpleName();

    /**
     * Checks that the device is plugged in over USB, developer options are enabled and
     * "stay_on_while_plugged_in" is set; below Android O the CTS device admin package must also be installed.
     */
    public boolean isCtsRunning(@NonNull Context context) {

        boolean isCtsRunning = isPluggedIn(context) &&
                isDebuggable(context) &&
                isStayAwake(context);
        if (isCtsRunning && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            isCtsRunning = isCtsDeviceAdminInstalled(context);
        }
        Logger.d(TAG, "checkIfCtsIsRunning is  " + isCtsRunning);
        return isCtsRunning;
    }

    /**
     * @return true if CTS device admin is found
     */
    private boolean isCtsDeviceAdminInstalled(Context context) {

        final PackageManager pm = context.getPackageManager();
        String PACKAGE = "android.deviceadmin.cts";
        boolean ctsDeviceAdminInstalled;
        try {
            pm.getPackageInfo(PACKAGE, PackageManager.GET_ACTIVITIES);
            ctsDeviceAdminInstalled = true;
            Logger.d(TAG, "ctsDeviceAdminInstalled is true");
        } catch (PackageManager.NameNotFoundException e) {
            ctsDeviceAdminInstalled = false;
            Logger.d(TAG, "ctsDeviceAdminInstalled is false");
        }
        return ctsDeviceAdminInstalled;
    }

    /**
     * @return true if Developer options is on.
     */
    private boolean isDebuggable(Context context) {
        boolean isDebuggable = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0
        ) == 1;
        Logger.d(TAG, "isDebuggable available   " + isDebuggable);
        return isDebuggable;
    }

    /**
     * @return true if phone is plugged in over USB
     */
    private boolean isPluggedIn(Context context) {

        Intent intent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        Logger.d(TAG, "isPlugged plugged " + status);
        boolean isPlugged;
        isPlugged = status == BatteryManager.BATTERY_PLUGGED_USB;
        Logger.d(TAG, "isPlugged "+ isPlugged);
        return isPlugged;
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isStayAwake(Context context) {
        boolean isStayAwake = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0) != 0;
        Logger.d(TAG, "isStayAwake " + isStayAwake);

        return isStayAwake;
    }


}
