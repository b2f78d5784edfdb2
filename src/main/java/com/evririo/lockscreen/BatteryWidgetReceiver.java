/*
 * Forwards battery broadcasts to the battery widget: onReceive hands each intent to
 * postBatteryUpdate, which posts it to the UI-thread handler so the widget is updated there.
 */
package com.evririo.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.evririo.lockscreen.widgets.WidgetManager;

public class BatteryWidgetReceiver extends BroadcastReceiver {

    private WidgetManager widgetManager = null;
    private Handler handler = ExecutorsController.INSTANCE.UI_THREAD; // widget updates are posted to the UI thread

    public BatteryWidgetReceiver(ReceiverConfig registrationConfig) {
    }

    private void postBatteryUpdate(final Intent destinationIntent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // widgetManager is read when the posted task runs, not when the broadcast arrives;
                // if setWidgetManager has not been called by then, the intent is dropped.
                if (widgetManager != null) {
                    widgetManager.getBatteyWidget().updateFromIntent(destinationIntent);
                }
            }
        });
    }

    public void setWidgetManager(WidgetManager wm) {
        this.widgetManager = wm;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        postBatteryUpdate(intent);
    }
}
