package com.evririo.lockscreen.widgets;

import android.content.Context;
import android.text.format.DateFormat;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;

import java.util.Date;

/**
 * Shows the time, in the 12 or 24 hour format the user chose for the device.
 */
public class ClockWidget extends TextWidget {

    public ClockWidget(Context context, int z, WidgetManager wm) {
        super(context, z, wm, context.getString(R.string.widget_name_clock), makeWidgetPersistenceData(), 64,
                Application.getInstance().getSettings().bitmapCache.defaultClockWidgetsSizePercent);
    }

    static WidgetPersistenceData makeWidgetPersistenceData() {
        return new RegularPersistenceData(WidgetManager.getUniqueWidgetId(ClockWidget.class.getSimpleName()),
                "clock", "setting_screen_widgets_clock_enabled", true);
    }

    @Override
    public void updateData() {
        setText(DateFormat.getTimeFormat(mContext).format(new Date()));
    }
}
