package com.evririo.lockscreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The CTS gate of the screen-off receiver: the locker keeps out of the way only while the device
 * is on USB with developer options and stay-awake on.
 */
@RunWith(RobolectricTestRunner.class)
public class CtsCheckerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private void setState(int plugged, boolean developerOptions, boolean stayAwake) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        Settings.Secure.putInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, developerOptions ? 1 : 0);
        Settings.Global.putInt(context.getContentResolver(),
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN, stayAwake ? BatteryManager.BATTERY_PLUGGED_USB : 0);
    }

    @Test
    public void ctsSetupIsRecognised() {
        setState(BatteryManager.BATTERY_PLUGGED_USB, true, true);
        assertTrue(new CtsChecker().isCtsRunning(context));
    }

    @Test
    public void anyMissingConditionMeansNoCts() {
        setState(BatteryManager.BATTERY_PLUGGED_AC, true, true);
        assertFalse("charger instead of USB", new CtsChecker().isCtsRunning(context));
        setState(BatteryManager.BATTERY_PLUGGED_USB, false, true);
        assertFalse("developer options off", new CtsChecker().isCtsRunning(context));
        setState(BatteryManager.BATTERY_PLUGGED_USB, true, false);
        assertFalse("stay awake off", new CtsChecker().isCtsRunning(context));
    }
}
