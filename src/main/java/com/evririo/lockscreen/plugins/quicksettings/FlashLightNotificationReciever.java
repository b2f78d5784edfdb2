/*
 * Handles the broadcast whose action matches the turn-off-flashlight string by asking the quick
 * settings plugin from PluginsController to release the camera. A null intent, any other action,
 * or a plugin that is not a QuickSettingsPlugin is ignored.
 */
package com.evririo.lockscreen.plugins.quicksettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;

public class FlashLightNotificationReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && context.getString(R.string.action_turn_off_flashlight).equals(intent.getAction())) {
            ILockScreenPlugin quickSettingsPlugin = PluginsController.getDefaultInstance().getQuickSettingsPlugin();
            // The instanceof test also rejects a null plugin before the cast.
            if (quickSettingsPlugin instanceof QuickSettingsPlugin) {
                ((QuickSettingsPlugin) quickSettingsPlugin).releaseCamera();
            }
        }
    }

}
