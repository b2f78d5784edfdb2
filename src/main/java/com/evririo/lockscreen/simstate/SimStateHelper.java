package com.evririo.lockscreen.simstate;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;

public class SimStateHelper  {

    private static final String TAG = SimStateHelper.class.getSimpleName();

    /**
     * The locker is turned on only when isLockerEnabled() is true and the SIM is either absent or
     * not locked.
     */
    public static void refreshForSimState(final Context context) {
        Logger.d(TAG, "simStateChanged() - start");
        final Application application = Application.getInstance();
        boolean isSimLocked = isSimLocked2(context);
        boolean isSimAvailable = isSimAvailable2(context);
        // An UNKNOWN state with the pending flag unset clears both flags. The locker then follows
        // only isLockerEnabled().
        if (getSimState2() == TelephonyManager.SIM_STATE_UNKNOWN
                && !application.getPendingFlag()) {
            isSimAvailable = false;
            isSimLocked = false;
        }
        application.updateLockerState((!isSimLocked || !isSimAvailable) && application.isLockerEnabled(),
                false, false, null);
    }


    /**
     * Checks, if the SIM card is locked
     * @param context
     * @return {@code true} if SIM is locked, or else {@code false}
     */
    public static boolean isSimLocked2(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        boolean isSimLocked = false;
        // UNKNOWN counts as locked here. refreshForSimState overrides that unless the pending flag
        // is set.
        if ( simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED ||
                simState == TelephonyManager.SIM_STATE_PIN_REQUIRED ||
                simState == TelephonyManager.SIM_STATE_PUK_REQUIRED ||
                simState == TelephonyManager.SIM_STATE_UNKNOWN) {
            isSimLocked = true;
        } else {
            isSimLocked = false;
        }

        Logger.debugFormat(TAG, "isSimLocked() - simState = %s, isSimLocked = %s",
                simState, isSimLocked);
        return isSimLocked;
    }

    /**
     * Reads the SIM state through the application instance instead of a given context.
     */
    public static int getSimState2() {
        TelephonyManager telephonyManager = (TelephonyManager) Application.getInstance()
            .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState();
    }

    /**
     * Checks, if the SIM card is present
     * @param context
     * @return {@code false} if SIM is absent, or else {@code true}
     */
    public static boolean isSimAvailable2(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        boolean isSimReady = true;
        // Only ABSENT counts as unavailable. Locked, unknown and not-ready states all report
        // available.
        if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            isSimReady = false;
        }

        Logger.debugFormat(TAG, "--> isSimAvailable() - simState = %s, isSimAvailable = %s",
                simState, isSimReady);
        return isSimReady;
    }
}
