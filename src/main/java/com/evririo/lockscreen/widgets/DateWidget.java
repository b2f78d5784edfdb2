package com.evririo.lockscreen.widgets;

import android.content.Context;
import android.text.format.DateFormat;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;

import java.util.Date;
import java.util.Locale;

/**
 * Shows the day of the week and the date, on one line or with the day on a line of its own.
 */
public class DateWidget extends TextWidget {

    private int linesCount = 1;

    public DateWidget(Context context, int z, WidgetManager wm) {
        super(context, z, wm, context.getString(R.string.widget_name_date), makeWidgetPersistenceData(), 18,
                Application.getInstance().getSettings().bitmapCache.defaultDateWidgetsSizePercent);
    }

    static WidgetPersistenceData makeWidgetPersistenceData() {
        return new RegularPersistenceData(WidgetManager.getUniqueWidgetId(DateWidget.class.getSimpleName()),
                "date", "setting_screen_widgets_date_enabled", true);
    }

    public int getLinesCount() {
        return linesCount;
    }

    /**
     * @param lines 2 puts the day on a line of its own, 1 shows one line; other values are ignored
     */
    public void setLines(int lines) {
        if ((lines == 1 || lines == 2) && lines != linesCount) {
            linesCount = lines;
            updateData();
        }
    }

    @Override
    public void updateData() {
        final Locale locale = mContext.getResources().getConfiguration().locale;
        final Date now = new Date();
        final String day = DateFormat.format("EEEE", now).toString();
        final String date = DateFormat.format(DateFormat.getBestDateTimePattern(locale, "MMMMd"), now).toString();
        if (linesCount == 2) {
            setText(day, date);
        } else {
            setText(DateFormat.format(DateFormat.getBestDateTimePattern(locale, "EEEEMMMMd"), now).toString());
        }
    }
}
