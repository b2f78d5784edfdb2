package com.evririo.lockscreen.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.evririo.lockscreen.utils.graphics.ImageViewTarget;

/**
 * The settings entry of a plugin, or of an RSS feed offered by another package (which has no
 * plugin of its own). Enabling changes the plugin or feed in memory; {@link PluginSettings} stores
 * it.
 */
public class PluginInterface implements SettingItem {

    /**
     * How the entry is shown; all entries are shown the same way.
     */
    public enum PluginInterfaceType {
        NORMAL
    }

    private final ILockScreenPlugin plugin;
    private final RssFeed feed;

    public PluginInterface(@NonNull Context context, @NonNull ILockScreenPlugin plugin) {
        this(context, plugin, PluginInterfaceType.NORMAL);
    }

    public PluginInterface(@NonNull Context context, @NonNull ILockScreenPlugin plugin, PluginInterfaceType type) {
        this.plugin = plugin;
        this.feed = null;
    }

    public PluginInterface(@NonNull Context context, @NonNull RssFeed feed) {
        this.plugin = null;
        this.feed = feed;
    }

    /**
     * @return the plugin, null for a feed
     */
    @Override
    public ILockScreenPlugin getPlugin() {
        return plugin;
    }

    @Override
    public String getName() {
        return plugin != null ? plugin.getName() : feed.getTitle();
    }

    @Override
    public String getDescription() {
        return plugin != null ? plugin.getDescription() : feed.getDescription();
    }

    @Override
    public Drawable getIcon(BitmapTarget target) {
        if (plugin != null) {
            return plugin.getIcon(target);
        }
        return feed.getIcon(target instanceof ImageViewTarget ? (ImageViewTarget) target : null);
    }

    @Override
    public boolean isEnabled() {
        return plugin != null ? plugin.isEnabled() : feed.isEnabled();
    }

    @Override
    public void setEnabled(boolean value) {
        if (plugin != null) {
            plugin.setEnabled(value);
        } else {
            feed.setEnabled(value);
        }
    }

    @Override
    public String getPackageName() {
        return plugin != null ? plugin.getPackageName() : feed.getPackageName();
    }

    @Override
    public Integer getSortOrder() {
        return plugin != null ? plugin.getPluginIndex() : null;
    }

    /**
     * Opens the settings of the plugin, or the feed's package.
     */
    @Override
    public void onActivityClick(Activity activity) {
        final Intent intent = plugin != null ? plugin.getSettingsIntent() : feed.getConfigIntent();
        if (intent != null) {
            AppUtils.startIntentSafely(activity, intent);
        }
    }

    @Override
    public boolean isDrawerWithChildren() {
        return plugin != null && plugin.isDrawerWithChildren();
    }

    @Override
    public boolean isAllowedByDefault() {
        return plugin == null || plugin.isAllowedByDefault();
    }

    /**
     * Plugins in their own order (see AbstractPlugin.compareTo), feeds and other settings by name.
     */
    @Override
    public int compareTo(@NonNull SettingItem another) {
        if (plugin != null && another.getPlugin() != null) {
            return plugin.compareTo(another.getPlugin());
        }
        return String.valueOf(getName()).compareTo(String.valueOf(another.getName()));
    }
}
