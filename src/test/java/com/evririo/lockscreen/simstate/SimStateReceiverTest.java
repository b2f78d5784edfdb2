package com.evririo.lockscreen.simstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ScreenBroadCastReciever;
import com.evririo.lockscreen.go.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The SIM decides whether the lock screen follows the screen: a SIM waiting for its PIN keeps
 * it away (the system's SIM screen comes first), a ready SIM brings it back; the carrier's name is
 * kept for the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SimStateReceiverTest {

    private final Application app = Application.getInstance();
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    private final ShadowTelephonyManager shadowTelephony = shadowOf(telephony);

    private void simChanged(int state) {
        shadowTelephony.setSimState(state);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean locksOnScreenOff() {
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF))) {
            if (receiver instanceof ScreenBroadCastReciever) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void lockedSimKeepsTheLockScreenAway() {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locksOnScreenOff());

        simChanged(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        assertFalse(locksOnScreenOff());

        simChanged(TelephonyManager.SIM_STATE_READY);
        assertTrue(locksOnScreenOff());
    }

    @Test
    public void carrierNameIsKept() {
        shadowTelephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowTelephony.setSimOperatorName("Carrier One");
        simChanged(TelephonyManager.SIM_STATE_READY);

        shadowTelephony.setServiceState(new ServiceState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Carrier One", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.carrier_name), null));
    }
}
