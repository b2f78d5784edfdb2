/*
 * On every SIM state broadcast, recomputes the locker state through SimStateHelper and then makes
 * sure a service-state listener is registered with TelephonyManager. That listener saves the
 * carrier name each time the phone's service state changes.
 */
package com.evririo.lockscreen.simstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;

public class SimStateReceiver extends BroadcastReceiver {
    private static final String TAG = SimStateReceiver.class.getSimpleName();
    /**
     * Static, so the same listener object outlives this receiver instance and is reused by later
     * broadcasts.
     */
    private static PhoneStateListener serviceStateListener;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.d(TAG, "SimStateReceiver () - onReceive - " + intent);
        // Runs before the listener registration, so the locker state is refreshed even if
        // registering throws.
        SimStateHelper.refreshForSimState(context);
        // One listener for the process: listening again with it only renews its registration. It
        // saves the carrier name whenever the service state changes.
        if (serviceStateListener == null) {
            serviceStateListener = new PhoneStateListener() {
                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    super.onServiceStateChanged(serviceState);
                    Application.saveCarrierName();
                }
            };
        }
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }
}
