/*
 * An RSSPlugin whose id, name and description come from DynamicPluginAttributes instead of the
 * fixed RSS resources passed to the superclass. Its drawer id is looked up, or created, in the
 * shared dynamic repository from the plugin id during construction.
 */
package com.evririo.lockscreen.plugins.dynamic;

import android.content.Context;
import android.content.Intent;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.rss.RSSPlugin;

/**
 * RSS Plugin, described by dynamic plugin attributes
 */
public class  DynamicRSSPlugin extends RSSPlugin implements DynamicStarter {
    private final DynamicPluginAttributes dynamicPluginAttributes;

    public DynamicRSSPlugin(Context context, Intent settingIntent, boolean isAddMoreEnabled,
                            boolean isAllowByDefault, boolean isVisibleInSettingsByDefault,
                            DynamicPluginAttributes dynamicPluginAttributes) {
        // The repository returns a fixed id for a predefined RSS key and otherwise the stored row
        // id plus 1000, creating the row if needed; a null plugin id fails here.
        super(context, PluginsController.getDefaultInstance().getDynamicRepository().getOrCreateId(dynamicPluginAttributes.getPluginId())
                , R.string.rss_feed_plugin_name, R.string.rss_feed_plugin_desc, R.drawable.rss_icon
                , settingIntent, isAddMoreEnabled, isAllowByDefault, isVisibleInSettingsByDefault, defaultIcon);

        this.dynamicPluginAttributes = dynamicPluginAttributes;
    }

    @Override
    public String getName() {
        return dynamicPluginAttributes.getTitle();
    }

    @Override
    public String getPluginId() {
        return dynamicPluginAttributes.getPluginId();
    }

    @Override
    public String getDescription() {
        return dynamicPluginAttributes.getDescription();
    }

    @Override
    public void onScreenDisplayStatusChange(int position, boolean start) {
        super.onScreenDisplayStatusChange(position, start);
    }
}
