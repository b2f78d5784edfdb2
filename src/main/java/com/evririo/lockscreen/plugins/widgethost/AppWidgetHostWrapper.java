package com.evririo.lockscreen.plugins.widgethost;

import android.appwidget.AppWidgetHost;
import android.content.Context;

/**
 * The lock screen's host of app widgets.
 */
public class AppWidgetHostWrapper extends AppWidgetHost {

    public AppWidgetHostWrapper(Context context, int hostId) {
        super(context, hostId);
    }
}
