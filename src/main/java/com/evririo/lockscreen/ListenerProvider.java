/*
 * Holds one custom tabs session launcher: setListener stores it and getListener may return null
 * when none is held.
 */
package com.evririo.lockscreen;

import android.support.annotation.Nullable;

import com.evririo.lockscreen.customtabs.CustomTabsConnection;

interface ListenerProvider {

    void setListener(final CustomTabsConnection.CustomTabsSessionLauncher listener);

    @Nullable
    CustomTabsConnection.CustomTabsSessionLauncher getListener();
}
