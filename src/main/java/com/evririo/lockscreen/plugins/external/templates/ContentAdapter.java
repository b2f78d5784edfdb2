package com.evririo.lockscreen.plugins.external.templates;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.plugins.external.PluginListAdapter;

/**
 * Renders an external plugin's content items in one of the templates.
 */
public interface ContentAdapter {

    int getContentSize();

    Object getItem(int position);

    View getView(int position, View convertView, ViewGroup parent);

    /**
     * @param callback the list adapter to tell about changes
     */
    void setCallback(PluginListAdapter callback);

    /**
     * @param contents one bundle per item
     */
    void setContents(Bundle[] contents);
}
