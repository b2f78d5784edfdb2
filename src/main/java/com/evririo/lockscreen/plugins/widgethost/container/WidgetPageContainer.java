package com.evririo.lockscreen.plugins.widgethost.container;

import android.appwidget.AppWidgetProviderInfo;

/**
 * One app widget shown as a page: its id, provider, title and description, and whether the
 * widget is bound to the id.
 */
public class WidgetPageContainer {

    private int id;
    private String title;
    private String description;
    private AppWidgetProviderInfo providerInfo;
    private boolean bound;

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setProviderInfo(AppWidgetProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }
}
