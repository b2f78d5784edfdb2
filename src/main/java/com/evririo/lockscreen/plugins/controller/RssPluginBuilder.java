/*
 * Collects the settings for an RSS plugin through chained calls and turns them into a configured
 * RSSPlugin. Each setter returns the builder. build checks that every field holds a value, then
 * makes a settings intent carrying the drawer id and load-button flag. It constructs the plugin
 * with a single icon, attaches its settings bitmap, and marks the plugin enabled when no state was
 * stored for it before.
 */
package com.evririo.lockscreen.plugins.controller;

import android.content.Context;
import android.content.Intent;

import com.evririo.lockscreen.plugins.DrawablePair;
import com.evririo.lockscreen.plugins.rss.RSSPlugin;
import com.evririo.lockscreen.plugins.rss.SettingsActivity;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.DrawableSupplier;
import com.google.common.base.Preconditions;

/**
 * Builder of RssPlugin instances.
 * Note that this builder additionally avoids creation of RssPlugin instances with incomplete
 * parameters set.
 */
public class RssPluginBuilder {

    /**
     * The id fields start null and build rejects any still unset, so each setter must be called
     * before build. The flags start true and the flag methods can only set false.
     */
    private Integer drawerId;
    private Boolean showLoadButton = true;
    private Integer pluginNameResId;
    private Integer pluginDescriptionResId;
    private Integer settingsIconResId;
    private Integer pluginIconResId;
    private Boolean isAddMoreEnabled = true;
    private Boolean isAllowByDefault = true;
    private Boolean isVisibleInSettings = true;

    public RssPluginBuilder setDrawerId(RssPluginId drawerId) {
        // Only the enum value's numeric id is kept, and it serves as both the plugin's drawer id
        // and the intent's drawer_id extra.
        this.drawerId = drawerId.getId();
        return this;
    }

    public RssPluginBuilder disableLoadButton() {
        this.showLoadButton = false;
        return this;
    }

    public RssPluginBuilder setPluginNameResId(int pluginNameResId) {
        this.pluginNameResId = pluginNameResId;
        return this;
    }

    public RssPluginBuilder setPluginDescriptionResId(int pluginDescriptionResId) {
        this.pluginDescriptionResId = pluginDescriptionResId;
        return this;
    }

    public RssPluginBuilder setSettingsIconResId(int settingsIconResId) {
        this.settingsIconResId = settingsIconResId;
        return this;
    }

    public RssPluginBuilder setPluginIconResId(int pluginIconResId) {
        this.pluginIconResId = pluginIconResId;
        return this;
    }

    public RssPluginBuilder disableAddMore() {
        this.isAddMoreEnabled = false;
        return this;
    }

    public RssPluginBuilder disallowByDefault() {
        this.isAllowByDefault = false;
        return this;
    }

    public RssPluginBuilder hideInSettings() {
        this.isVisibleInSettings = false;
        return this;
    }

    public RSSPlugin build(Context applicationContext) {
        // Each check throws a NullPointerException whose message is this builder's toString, so an
        // omitted setter call shows up as a null field in that text, for example drawerId=null
        // when setDrawerId was never called.
        Preconditions.checkNotNull(drawerId, toString());
        Preconditions.checkNotNull(showLoadButton, toString());
        Preconditions.checkNotNull(pluginNameResId, toString());
        Preconditions.checkNotNull(pluginDescriptionResId, toString());
        Preconditions.checkNotNull(settingsIconResId, toString());
        Preconditions.checkNotNull(isAddMoreEnabled, toString());
        Preconditions.checkNotNull(isAllowByDefault, toString());
        Preconditions.checkNotNull(isVisibleInSettings, toString());
        Preconditions.checkNotNull(pluginIconResId, toString());

        // The drawer id and load-button flag reach SettingsActivity only through these extras, so
        // the keys drawer_id and show_load_button must match what reads this intent.
        final Intent settingsIntent = new Intent(applicationContext, SettingsActivity.class);
        settingsIntent.putExtra("drawer_id", drawerId);
        settingsIntent.putExtra("show_load_button", showLoadButton);

        // The plugin icon resource goes in through a DrawableSupplier wrapped by
        // DrawablePair.createSingle, while the settings icon resource is passed as an id and also
        // loaded as a bitmap below.
        RSSPlugin plugin = new RSSPlugin(applicationContext, drawerId, pluginNameResId,
                pluginDescriptionResId, settingsIconResId, settingsIntent,
                isAddMoreEnabled, isAllowByDefault, isVisibleInSettings,
                DrawablePair.createSingle(new DrawableSupplier(applicationContext, pluginIconResId)));

        plugin.setSettingsIcon(BitmapResolver.getInstance().loadResource(settingsIconResId));

        // Only a plugin with no stored state is switched on, so an earlier stored choice,
        // including a disabled one, survives later builds.
        if (!PluginSettings.isPluginStateStored(applicationContext, plugin)) {
            // set the value if not set in the Settings file
            PluginSettings.setPluginEnabled(applicationContext, plugin, true, false);
        }

        return plugin;
    }

    @Override
    public String toString() {
        // This text is the failure message for every check in build, so it shows the field values
        // as they were when build was called.
        return "[drawerId=" + drawerId + ", showLoadButton=" + showLoadButton
                + ", pluginNameResId=" + pluginNameResId + ", pluginDescriptionResId="
                + pluginDescriptionResId + ", iconResId=" + settingsIconResId
                + ", isAddMoreEnabled=" + isAddMoreEnabled
                + ", isAllowByDefault=" + isAllowByDefault
                + ", isVisibleInSettings=" + isVisibleInSettings + "]";
    }
}
