/*
 * Forwards Custom Tabs service connect and disconnect callbacks to a listener held only weakly, so
 * the connection does not keep the listener reachable; once the listener has been collected, both
 * callbacks do nothing.
 */
package com.evririo.lockscreen.customtabs;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

/**
 * A {@link android.support.customtabs.CustomTabsServiceConnection} that exposes
 * a listener in order to receive callbacks when connected and disconnected  to the Service.
 */
public class TabsServiceConnection extends CustomTabsServiceConnection {

    private WeakReference<TabsConnectionListener> hostRef;

    public TabsServiceConnection(final TabsConnectionListener host) {
        hostRef = new WeakReference<>(host);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // The reference is read once into a local so the null check and the call use the same
        // object.
        TabsConnectionListener host = hostRef.get();
        if (host != null) {
            host.onConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        TabsConnectionListener host = hostRef.get();
        if (host != null) {
            host.onDisconnected();
        }
    }
}
