/*
 * Presents a remote GalleryItem as a StarterItem, taking title, description and starter name from
 * it and starting its icon load as soon as the item is built. The enabled flag lives only in
 * memory and starts false. Switching on hands the entry's recommendation set to
 * CustomizationConnector on a background thread. Switching off disables and persists the plugin
 * registered under the same starter name.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.startergallery.model.GalleryItem;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.google.common.base.Preconditions;

import java.util.Set;

class GalleryStarterItem extends StarterItem {
    private BitmapResolver.DrawableTarget iconResolver;

    private final GalleryItem galleryItem;
    private boolean enabled;

    public GalleryStarterItem(@NonNull final GalleryItem galleryItem) {
        Preconditions.checkNotNull(galleryItem);
        this.galleryItem = galleryItem;
        // Loading starts here, ahead of any getIcon call; getIcon only builds a drawable for a
        // target from this resolver.
        iconResolver = BitmapResolver.getInstance().loadUrl(galleryItem.getIconUrl());
        enabled = false;
    }

    @Override
    public Drawable getIcon(BitmapTarget target) {
        return iconResolver.createDrawable(target);
    }

    @Override
    public String getTitle() {
        return galleryItem.getTitle();
    }

    @Override
    public String getDescription() {
        return galleryItem.getDesc();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isExplorable() {
        return false;
    }

    @Override
    public boolean supportsNotifications() {
        return true;
    }

    @Override
    public Intent getSettingsIntent() {
        return null;
    }

    @Override
    public String getStarterName() {
        return galleryItem.getStarterName();
    }

    @Override
    public void toggle(final Context context, boolean enabled, final Runnable onComplete) {
        // The flag flips before any work is done, so isEnabled reports the new state while the
        // background work is still pending.
        this.enabled = enabled;
        if (enabled) {
            // A visible item only reaches the gallery list with a recommendation response present,
            // because the manager's completeness check requires one.
            final Set recommendations = galleryItem.getRecommendationResponse().getRecommendations();
            ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomizationConnector.getInstance(Application.getInstance()).processRecommendations(recommendations, false);
                    // Runs on the same worker thread, after the recommendations have been
                    // processed.
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            });
        } else {
            // The plugin is looked up by starter name. When none is registered, only the flag
            // changes, and onComplete still runs at once on the caller's thread.
            final ILockScreenPlugin plugin = PluginsController.getDefaultInstance().getPluginById(getStarterName());
            if (plugin != null) {
                plugin.setEnabled(false);
                PluginSettings.setPluginEnabled(context, plugin, false, true);
            }
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }
}
