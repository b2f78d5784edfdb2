package com.evririo.lockscreen.customtabs;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.google.common.base.Supplier;

/**
 * Handles opening URLs originating from notifications.
 */
public class NotificationUrlOpener extends InterstitialUrlOpener {

    private boolean pluginIdAsSource = false;

    public NotificationUrlOpener(@NonNull Context context,
                                @NonNull Supplier<ILockScreenPlugin> pluginSupplier,
                                @NonNull Supplier<Activity> activitySupplier,
                                boolean pluginIdAsSource,
                                boolean isReversed) {
        // Events use the "notificationOpen" source, and opened browsers are reported through
        // BrowserReporter.
        super(context, pluginSupplier, activitySupplier, "notificationOpen", isReversed);
        this.pluginIdAsSource = pluginIdAsSource;
        listener = new BrowserReporter(context, pluginSupplier, true);
    }

    public NotificationUrlOpener(@NonNull Context context,
                                @NonNull Supplier<ILockScreenPlugin> pluginSupplier,
                                @NonNull Supplier<Activity> activitySupplier,
                                boolean pluginIdAsSource) {
        // Defaults to the reversed (slide) animations.
        this(context, pluginSupplier, activitySupplier, pluginIdAsSource, true);
    }

    /**
     * If the <code>pluginIdAsSource</code> parameter was set to true, also passes the plugin
     * to the plugin layout controller and soft-pauses the activity.
     */
    @Override
    protected void onOpened(@NonNull Uri uri, String browserCode) {
        super.onOpened(uri, browserCode);
        ILockScreenPlugin plugin = pluginSupplier.get();
        final LockerActivity activity = (LockerActivity) activitySupplier.get();
        if (pluginIdAsSource && activity != null && plugin != null) {
            // Tells the controller whether any ad was shown before the open, then soft-pauses the
            // locker.
            activity.getPluginLayoutController().saveState(plugin.getPluginId(), 0, displayedAdCount.get() > 0, true, true);
            activity.softPause(false);
        }
    }

    /**
     * In case a trigger exists, opens with it, otherwise, with "starterOpen".
     * @param plugin The plugin whose interstitial is being shown.
     * @return Was triggered interstitial.
     */
    @Override
    protected boolean showInterstitial(ILockScreenPlugin plugin) {
        InterstitialsManager interstitialManager = InterstitialsManager.getInstance(context);
        String pluginId = plugin.getPluginId();
        String sourceNameToRun;
        // Falls back to "starterOpen" when the plugin has no trigger for this source. Unlike the
        // base class, shouldSkipAdEventOnce is not consulted.
        if (interstitialManager.hasTrigger(pluginId, sourceName)) {
            sourceNameToRun = sourceName;
        } else {
            sourceNameToRun = "starterOpen";
        }

        return interstitialManager.handlePluginEventWithListener(plugin, sourceNameToRun, this);
    }

    /**
     * Reports the URL with the plugin id; if the <code>pluginIdAsSource</code> parameter was set
     * to true, the plugin id is passed as the category too.
     */
    @Override
    protected void onLeftApplication(LockerActivity activity) {
        ILockScreenPlugin plugin = pluginSupplier.get();
        String source = null;
        String category = null;
        if (plugin != null) {
            String pluginId = plugin.getPluginId();
            source = pluginId;
            // The plugin id is always the source; it becomes the category only when
            // pluginIdAsSource is set.
            if (pluginIdAsSource) {
                category = pluginId;
            }
        }
        // Reporting is always enabled here, whereas the base class asks the listener.
        activity.getPluginLayoutController().saveBrowserState(getUri(), source, category, true, true);
    }
}
