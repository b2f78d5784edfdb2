package com.evririo.lockscreen.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.evririo.lockscreen.ActivationMode;
import com.evririo.lockscreen.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * An external plugin app being installed: the lock screen binds to its plugin service and asks
 * it for its description.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAddedBroadcastReceiverTest {

    private static final String PLUGIN = "com.evririo.lockscreen.plugin.external.weather";

    private final Application app = Application.getInstance();
    private final List<Integer> requests = new ArrayList<>();

    private void install() throws Exception {
        ComponentName service = new ComponentName(PLUGIN, PLUGIN + ".PluginService");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter("EVRIRIO_PLUGIN"));
        Messenger plugin = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                requests.add(msg.what);
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("EVRIRIO_PLUGIN").setComponent(service), service, plugin.getBinder());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PLUGIN)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installedPluginIsAskedForItsInfo() throws Exception {
        install();
        assertEquals("[100]", requests.toString());
    }

    @Test
    public void nothingWhileTheLockScreenIsOff() throws Exception {
        app.setLockerEnabled(ActivationMode.DISABLED, Application.From.SETTINGS, false);
        install();
        assertEquals("[]", requests.toString());
    }
}
