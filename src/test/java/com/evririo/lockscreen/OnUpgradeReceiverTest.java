package com.evririo.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.customization.CustomizationService;
import com.evririo.lockscreen.go.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * After the app's own upgrade the configuration is synced with the server (CustomizationService),
 * once per new version and only while the lock screen is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class OnUpgradeReceiverTest {

    private final Application app = Application.getInstance();

    @Before
    public void olderVersionStored() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_app_version_key", "0.9").commit();
        RecordingJobScheduler.clear();
    }

    private List<String> upgradeSyncs(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> syncs = new ArrayList<>();
        for (Intent work : RecordingJobScheduler.enqueued(CustomizationService.class)) {
            if ("After upgrade".equals(work.getStringExtra("connection_trigger"))) {
                syncs.add(work.getAction() + " reset=" + work.getBooleanExtra("reset_connection", false));
            }
        }
        return syncs;
    }

    @Test
    public void ownUpgradeSyncsConfiguration() {
        assertTrue(app.isLockerEnabled());
        assertEquals("[action_conf_sync reset=true]", upgradeSyncs(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)).toString());
    }

    @Test
    public void noSyncForOtherPackagesSameVersionOrLockerOff() {
        // Before Android 8 every package's replacement reached the receiver.
        new OnUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:com.example.other")));
        assertEquals("[]", upgradeSyncs(new Intent("none")).toString());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("last_app_version_key", app.getAppInfo().getVersionName()).commit();
        assertEquals("[]", upgradeSyncs(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)).toString());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_app_version_key", "0.9")
                .putBoolean(app.getString(R.string.setting_enable_lockscreen_pref_key), false).commit();
        assertEquals("[]", upgradeSyncs(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)).toString());
    }
}
