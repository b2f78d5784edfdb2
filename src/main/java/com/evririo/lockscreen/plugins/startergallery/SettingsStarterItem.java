/*
 * Wraps a SettingItem for an installed plugin as a StarterItem. Icon, title, description and
 * enabled state come from the setting; notification support, settings intent and starter name come
 * from its plugin. Toggling only changes the setting in memory, and persistEnabled is the separate
 * step that writes the state through PluginSettings.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.settings.SettingItem;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.google.common.base.Preconditions;

public class SettingsStarterItem extends StarterItem {
    private final SettingItem setting;

    public SettingsStarterItem(@NonNull final SettingItem setting) {
        this.setting = Preconditions.checkNotNull(setting);
    }

    @Override
    public Drawable getIcon(BitmapTarget target) {
        return setting.getIcon(target);
    }

    @Override
    public String getTitle() {
        return setting.getName();
    }

    @Override
    public String getDescription() {
        return setting.getDescription();
    }

    @Override
    public boolean isEnabled() {
        return setting.isEnabled();
    }

    @Override
    public boolean isExplorable() {
        // Returning true lets StarterGalleryManager.explore launch the plugin by its id.
        return true;
    }

    @Override
    public boolean supportsNotifications() {
        return setting.getPlugin().isNotificationEnabled();
    }

    @Override
    public Intent getSettingsIntent() {
        return setting.getPlugin().getSettingsIntent();
    }

    @Override
    public String getStarterName() {
        // The plugin id serves as the starter name, which is what StarterItem equality and the
        // manager's gallery matching compare.
        return setting.getPlugin().getPluginId();
    }

    @Override
    public void toggle(Context context, boolean enabled, Runnable onComplete) {
        setting.setEnabled(enabled);
    }

    public void persistEnabled(Context context, boolean enabled) {
        if (setting.getPlugin() != null) {
            PluginSettings.setPluginEnabled(context, setting.getPlugin(), enabled, true);
        }
    }
}
