package com.evririo.lockscreen.widgets;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;

import java.util.Date;

/**
 * Shows the day and time of the next alarm clock; shows nothing while no alarm is set.
 */
public class AlarmWidget extends TextWidget {

    public AlarmWidget(Context context, int z, WidgetManager wm) {
        super(context, z, wm, context.getString(R.string.widget_name_alarm), makeWidgetPersistenceData(), 16,
                Application.getInstance().getSettings().bitmapCache.defaultAlarmWidgetsSizePercent);
    }

    static WidgetPersistenceData makeWidgetPersistenceData() {
        return new RegularPersistenceData(WidgetManager.getUniqueWidgetId(AlarmWidget.class.getSimpleName()),
                "alarm", "setting_screen_widgets_alarm_enabled", true);
    }

    @Override
    public void updateData() {
        final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The next alarm clock is known from Lollipop on.
        final AlarmManager.AlarmClockInfo next = alarmManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? null : alarmManager.getNextAlarmClock();
        if (next == null) {
            setText();
        } else {
            final Date time = new Date(next.getTriggerTime());
            setText(mContext.getString(R.string.alarm_widget_text,
                    DateFormat.format("EEE", time) + " " + DateFormat.getTimeFormat(mContext).format(time)));
        }
    }
}
