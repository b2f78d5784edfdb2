package com.evririo.lockscreen.receivers;

import android.content.Context;

/**
 * Handles event of connection receiving
 *
 */
public interface NetworkConnectListener {

    /**
     * Invoked when network connection come permissible for usage
     *
     * @param context application Context
     */
    void onConnected(Context context);
}
