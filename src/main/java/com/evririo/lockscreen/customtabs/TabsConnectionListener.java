package com.evririo.lockscreen.customtabs;

import android.support.customtabs.CustomTabsClient;

/**
 * A listener to a {@link android.support.customtabs.CustomTabsService} connection.
 */
public interface TabsConnectionListener {

    /** invoke for a successful connection **/
    void onConnected(CustomTabsClient client);

    /** invoke for a disconnected connection **/
    void onDisconnected();
}
