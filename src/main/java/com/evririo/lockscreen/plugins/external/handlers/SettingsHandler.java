/*
 * Receives the settings reply for one plugin. A message with what 100 must carry a Bundle under
 * "settings". That Bundle gets the plugin's ComponentName added under "componentName" and is
 * passed to the callback, so one callback can serve several plugins and still tell them apart.
 */
package com.evririo.lockscreen.plugins.external.handlers;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evririo.lockscreen.plugins.external.SettingsCallback;
import com.evririo.lockscreen.utils.Logger;

public class SettingsHandler extends Handler {

    private String TAG = getClass().getSimpleName();

    /**
     * May be null; the reply is then stamped but not delivered.
     */
    private SettingsCallback listener;
    private ComponentName componentName;

    /**
     * Create the service message handler, and attach the service listener object
     * @param componentName the {@link ComponentName} of the plugin
     * @param listener the service listener
     */
    public SettingsHandler(ComponentName componentName, SettingsCallback listener) {
        this.listener = listener;
        this.componentName = componentName;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what) {
            case 100:
                Logger.d(TAG, "got settings response from service");
                // The "settings" entry must be present, since the next line writes into the Bundle
                // without a null check.
                Bundle string = (Bundle) msg.getData().getParcelable("settings");
                string.putParcelable("componentName", componentName);
                if (listener != null) {
                    listener.settingsReceived(string);
                }
                break;

        }
    }
}
