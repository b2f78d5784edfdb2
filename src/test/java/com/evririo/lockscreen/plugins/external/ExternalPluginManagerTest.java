package com.evririo.lockscreen.plugins.external;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.receivers.AppAddedBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An external plugin app is installed: AppAddedBroadcastReceiver has ExternalPluginManager bind its
 * "EVRIRIO_PLUGIN" service, which answers the info request (100) with its settings; the starter
 * (GenericExternalPlugin) is added under the service's component and asks the app for its content.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalPluginManagerTest {

    @Test
    public void anInstalledPluginAppBecomesAStarter() {
        final Application app = Application.getInstance();
        final ComponentName service = new ComponentName("com.evririo.lockscreen.plugin.external.weather", "com.example.WeatherService");
        final List<Integer> received = new ArrayList<>();
        final Messenger pluginApp = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what);
                if (msg.what == 100) {
                    final Bundle settings = new Bundle();
                    settings.putString("title1", "Weather");
                    settings.putString("itemText", "Today's weather");
                    final Message reply = Message.obtain(null, 100);
                    reply.getData().putParcelable("settings", settings);
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        });
        final ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter("EVRIRIO_PLUGIN"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("EVRIRIO_PLUGIN").setComponent(service), service, pluginApp.getBinder());

        // the system runs the manifest receiver for the new package
        new AppAddedBroadcastReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + service.getPackageName())));
        shadowOf(Looper.getMainLooper()).idle();

        final ILockScreenPlugin plugin = PluginsController.getDefaultInstance().getPluginByKey(service.flattenToString());
        assertTrue(plugin instanceof GenericExternalPlugin);
        assertEquals("Weather", plugin.getName());
        assertEquals("Today's weather", plugin.getDescription());
        // info request, then the starter registers for updates and asks for the content
        assertEquals(List.of(100, GenericExternalPlugin.MSG_REGISTER_CONTENT_UPDATES, GenericExternalPlugin.MSG_REQUEST_CONTENT), received);
    }
}
