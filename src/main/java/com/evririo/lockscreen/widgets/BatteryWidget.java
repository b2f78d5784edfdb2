package com.evririo.lockscreen.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;

/**
 * Shows the battery level, and whether the battery is charging.
 */
public class BatteryWidget extends TextWidget {

    public BatteryWidget(Context context, int z, WidgetManager wm) {
        super(context, z, wm, context.getString(R.string.widget_name_battery), makeWidgetPersistenceData(), 16,
                Application.getInstance().getSettings().bitmapCache.defaultBatteryWidgetsSizePercent);
    }

    static WidgetPersistenceData makeWidgetPersistenceData() {
        return new RegularPersistenceData(WidgetManager.getUniqueWidgetId(BatteryWidget.class.getSimpleName()),
                "battery", "setting_screen_widgets_battery_meter_enabled", true);
    }

    /**
     * Shows the state reported by an {@link Intent#ACTION_BATTERY_CHANGED} broadcast.
     */
    public void updateFromIntent(Intent intent) {
        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level < 0 || scale <= 0) {
            return;
        }
        final int percent = level * 100 / scale;
        final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        final boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        setText(mContext.getString(charging ? R.string.battery_widget_charging : R.string.battery_widget_level, percent));
    }

    @Override
    public void updateData() {
        // the last battery broadcast is sticky
        final Intent battery = mContext.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            updateFromIntent(battery);
        }
    }
}
