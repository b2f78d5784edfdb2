/*
 * Persists a pending plugin or browser destination in SharedPreferences and replays it later on
 * the locker screen's slider panel. saveState and saveBrowserState record the target and set the
 * isToLoadState flag. restoreState, gated on that flag, either opens the saved browser URI or
 * expands the saved plugin and scrolls to its screen; clearState then resets the flags. A browser
 * restore can chain a plugin restore by saving the plugin as new pending state once the URI is
 * opened. handleLaunchIntent is a separate entry point that opens a plugin named in an intent
 * built by createLaunchIntent.
 */
package com.evririo.lockscreen.pluginstate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.customtabs.BrowserReporter;
import com.evririo.lockscreen.customtabs.UrlOpener;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.ReaderPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.rss.BaseRssPlugin;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public class PluginStateManager {

    private static final String TAG = PluginStateManager.class.getSimpleName();
    private static final String EXTRA_PLUGIN_ID = "extra_plugin_id";
    private static final String EXTRA_IS_LAUNCH_FROM_NOTIFICATION = "extra_is_launch_from_notification";

    private final LockerActivity activity;
    private final SharedPreferences preferences;
    private final SliderPanel sliderPanel;

    public PluginStateManager(@NonNull final LockerActivity activity,
            @NonNull final SharedPreferences preferences,
            @NonNull final SliderPanel sliderPanel) {
        this.activity = activity;
        // Preferences and panel are checked here, so a null fails at construction instead of on
        // first use; the activity is not checked.
        this.preferences = Preconditions.checkNotNull(preferences);
        this.sliderPanel = Preconditions.checkNotNull(sliderPanel);
    }

    @NonNull
    public static Intent createLaunchIntent(@NonNull final Context context, final String pluginId,
            boolean isFromNotification) {
        final Intent intent = new Intent(context, LockerActivity.class);
        // NEW_TASK lets a context that is not an activity start it, and CLEAR_TOP reuses a running
        // instance by clearing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(EXTRA_IS_LAUNCH_FROM_NOTIFICATION, isFromNotification);
        intent.putExtra(EXTRA_PLUGIN_ID, pluginId);

        return intent;
    }

    public void handleLaunchIntent(final Intent intent) {
        if (intent == null || intent.getExtras() == null)
            return;

        final String pluginId = intent.getExtras().getString(EXTRA_PLUGIN_ID);

        if (TextUtils.isEmpty(pluginId))
            return;

        boolean isFromNotification = intent.getExtras().getBoolean(EXTRA_IS_LAUNCH_FROM_NOTIFICATION);
        // Removing the id makes a second pass over the same intent stop at the empty-id check, so
        // the plugin is opened only once.
        intent.removeExtra(EXTRA_PLUGIN_ID);

        ILockScreenPlugin plugin = PluginsController.getDefaultInstance().getPluginById(pluginId);
        if (plugin != null)
            activity.openPlugin(plugin.getPluginId());

        // The click is reported even when no plugin matches the id, using an empty plugin id; the
        // ticker text may be null.
        if (isFromNotification) {
            String tickerText = preferences.getString("notificationFromServer_SERVER_NOTIFICATION_TEXT",
                    null);
            GA.getInstance(activity).reportNotificationAction(plugin == null ? "" : plugin.getPluginId(),
                    "Click bar", tickerText);
        }
    }

    /**
     * Expands the slider child of the plugin. Nothing happens when the panel has no child for it.
     */
    public void openPlugin(String pluginId) {
        final SliderChild child = sliderPanel.findChildByPluginId(pluginId);
        if (child != null) {
            sliderPanel.expandChild(child);
        }
    }

    public void saveState(String pluginId, int screenNumber, boolean noOpenInterstitial) {
        saveState(pluginId, screenNumber, false, false, noOpenInterstitial);
    }

    /**
     * Save the state to be loaded later
     *
     * @param pluginId - id of plugin to be opened
     * @param screenNumber - screen number to open on
     * @param noOpenInterstitial - whether the open interstitial ad event is skipped once
     * @param isFromNotification - whether the plugin is opened from a notification
     * @param clearStateAfterScreenOff - flag that indicates whether the state must be cleared after screen off
     */
    public void saveState(String pluginId,
            int screenNumber,
            boolean noOpenInterstitial,
            boolean isFromNotification,
            boolean clearStateAfterScreenOff) {
        // Overwrites any pending plugin state. The browser keys are not cleared here, so a saved
        // browser URI still takes priority in restoreState.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isToLoadState", true);
        editor.putBoolean("clearStateAfterScreenOff", clearStateAfterScreenOff);
        editor.putString("loadPluginName", pluginId);
        editor.putInt("loadPluginScreenNumber", screenNumber);
        editor.putBoolean("loadPluginNoOpenInterstitial", noOpenInterstitial);
        editor.putBoolean("loadIsFromNotification", isFromNotification);

        editor.apply();
    }

    public void saveBrowserState(Uri browserUri,
            String pluginNameAfter,
            @Nullable String pluginIdHandler,
            boolean isFromNotification,
            boolean clearStateAfterScreenOff) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isToLoadState", true);
        editor.putBoolean("clearStateAfterScreenOff", clearStateAfterScreenOff);
        editor.putString("loadPluginName", pluginNameAfter);
        // Throws if browserUri is null, before anything is applied.
        editor.putString("loadBrowserUri", browserUri.toString());
        // A null handler leaves no stored value, so no plugin is chained after the browser.
        editor.putString("loadPluginAfterUrl", pluginIdHandler);
        editor.putBoolean("loadIsFromNotification", isFromNotification);
        editor.apply();
    }

    /**
     * Loads state for restoring found in the preferences
     */
    public void restoreState() {
        // Nothing was saved, or the last restore already cleared the flag.
        if (!preferences.getBoolean("isToLoadState", false))
            return;

        // The presence of the URI key decides the path. clearState removes that key, so a chained
        // plugin state saved afterwards takes the plugin path on the next call.
        if (preferences.contains("loadBrowserUri")) {
            restoreBrowserState(Uri.parse(preferences.getString("loadBrowserUri", "")));
        } else {
            loadState2(preferences.getString("loadPluginName", ""));
        }
    }

    private void restoreBrowserState(Uri uri) {
        final String loadPluginName = preferences.getString("loadPluginName", "");
        // The lookup happens once, now, and the reporter gets that fixed result.
        Supplier plugin = Suppliers.ofInstance(PluginsController.getDefaultInstance()
                .getPluginById(loadPluginName));

        UrlOpener uriOpener = new UrlOpener(activity, true);
        final boolean isFromNotification = preferences.getBoolean("loadIsFromNotification", false);
        uriOpener.setListener(new BrowserReporter(activity.getApplicationContext(), plugin,
                isFromNotification));
        uriOpener.openUrl(uri);
        // Read before clearState, which removes this key.
        final String afterUrl = preferences.getString("loadPluginAfterUrl", null);
        clearState(false);
        // Save the plugin to be opened after the browser
        if (afterUrl != null) {
            // Queued with screen 0, the open interstitial skipped and clearing after screen off
            // requested. It is replayed by the next restoreState, not now.
            saveState(afterUrl, 0, true, isFromNotification, true);
        }
    }

    /**
     * Expands the plugin's slider child and shows the saved screen
     */
    public void loadState2(String loadPluginName) {
        Logger.d(TAG, "loadState() called with: pluginId = [" + loadPluginName + "]");
        final SharedPreferences pref = preferences;
        final SliderPanel slider = sliderPanel;

        // The plugin name comes from the caller, while the other flags come from preferences.
        final SliderChild child = slider.findChildByPluginId(loadPluginName);
        if (child != null) {
            final boolean noOpenInterstitial = preferences.getBoolean("loadPluginNoOpenInterstitial",
                    false);
            final ILockScreenPlugin plugin = child.getPlugin();
            // The flag makes the plugin skip its next "starterOpen" ad event once.
            if (noOpenInterstitial) {
                plugin.skipAdEventOnce("starterOpen");
            }
            final boolean isFromNotification = preferences.getBoolean("loadIsFromNotification", false);
            if (isFromNotification && plugin instanceof ReaderPlugin) {
                final ReaderPlugin readerPlugin = (ReaderPlugin) plugin;
                readerPlugin.setIsOpenedByNotice(isFromNotification);
            }

            slider.expandChild(child);
            final int loadPluginScreenNumber = pref.getInt("loadPluginScreenNumber", 0);
            // Screen 0 is the default, so no scroll is done for it.
            if (loadPluginScreenNumber != 0) {
                child.getDescriptionBlock().scrollToScreen(loadPluginScreenNumber);
            }
        }
        // Runs even when no child matches, so a stale state for a missing plugin is not retried.
        clearState(false);
    }

    /**
     * Clears the saved plugin state. When checkClearOption is set and clearing after screen off
     * was requested, the saved RSS plugin's state is reset as well.
     */
    public void clearState(boolean checkClearOption) {
        if (checkClearOption) {
            if (preferences.getBoolean("clearStateAfterScreenOff", false)) {
                // clearState does not remove loadPluginName, so it still names the last restored
                // plugin here.
                SliderChild sliderChild = sliderPanel.findChildByPluginId(preferences.getString("loadPluginName",
                        ""));
                if (sliderChild != null && sliderChild.getPlugin() instanceof BaseRssPlugin) {
                    ((BaseRssPlugin) sliderChild.getPlugin()).onResetPluginState();
                }
            }
        }
        // Only the flags and the browser and extra keys are reset. loadPluginName and
        // loadPluginScreenNumber stay, but restoreState ignores them while isToLoadState is false.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isToLoadState", false);
        editor.putBoolean("clearStateAfterScreenOff", false);
        editor.remove("loadBrowserUri");
        editor.remove("loadPluginAfterUrl");
        editor.remove("loadPluginNoOpenInterstitial");
        editor.remove("loadIsFromNotification");
        editor.apply();
    }
}
