/*
 * Keeps the sliding-menu icon in ShortcutIconCache, under the key "sliding_menu_package_name", in
 * step with the default preferences. Queued work (job id 1004) reads the icon URL and an enabled
 * flag from the intent extras. It then re-downloads the icon or removes it, and on every run bumps
 * a counter. refreshIconIfConfigured downloads the icon in the background only when all three menu
 * settings are present and nothing is cached. createDynamicOptionRequest builds an intent whose
 * extras mark the option disabled.
 */
package com.evririo.lockscreen.customization;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.settings.ShortcutIconCache;
import com.evririo.lockscreen.utils.Logger;

public class SlidingMenuIconFetcherIntentService extends JobIntentService {

    private SharedPreferences prefs = null;

    public static void enqueueWork(@NonNull final Intent iconFetcherIntent) {
        enqueueWork(Application.getInstance(), SlidingMenuIconFetcherIntentService.class, 1004, iconFetcherIntent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String iconUrl = prefs.getString("SlidingMenuDynamicOption_icon_url_key", null);

        // With no extras at all the option counts as enabled. With extras that lack the key,
        // Bundle.getBoolean returns false, so the icon is removed.
        boolean isSlidingMenuEnabled = true;
        Bundle data = intent.getExtras();

        if (data != null)
            isSlidingMenuEnabled = data.getBoolean("is_dynamic_menu_option_enabled");

        // When no URL is stored the cache is left untouched, enabled or not.
        if (iconUrl != null) {
            ShortcutIconCache cache = ShortcutIconCache.getInstance(getApplicationContext());
            writeIconToCache(iconUrl, isSlidingMenuEnabled, cache);
        } else {
            Logger.w("SlidingMenuIconFetcher", "onHandleIntent - urlIcon is null: settername=" + prefs.getString("SlidingMenuDynamicOption_general_setter_name", null));
        }

        SharedPreferences.Editor editor = prefs.edit();
        // The counter goes up on every run, including runs with no URL where nothing was cached.
        editor.putInt("SlidingMenuDynamicOption_icon_written_to_cache", (prefs.getInt("SlidingMenuDynamicOption_icon_written_to_cache", 0) + 1));
        editor.apply();
    }

    private void writeIconToCache(String iconUrl, boolean isSlidingMenuEnabled, ShortcutIconCache cache) {
        if (isSlidingMenuEnabled) {
            // The old entry is removed before the download, so a new URL replaces the cached image
            // instead of keeping the previous one.
            cache.remove("sliding_menu_package_name");
            Logger.d("SlidingMenuIconFetcher", "addOrRemoveImageFromCache() - add image " + iconUrl + " from cache..");
            Logger.d("SlidingMenuIconFetcher", "SlidingMenuIconFetcherIntentService.onHandleIntent() - After writing to cache. Return name is: " +
                    cache.cacheFromUrl(iconUrl, "sliding_menu_package_name"));
        } else {
            cache.remove("sliding_menu_package_name");
        }
    }

    /**
     * The check and the download run on QUEUE_EXECUTOR, so the caller never waits on the network.
     */
    public static void refreshIconIfConfigured(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String iconUrl = prefs.getString("SlidingMenuDynamicOption_icon_url_key", null);
        final String iconTitle = prefs.getString("SlidingMenuDynamicOption_title_key", null);
        final String actionUrl = prefs.getString("SlidingMenuDynamicOption_action_url_key", null);

        // TextUtils.isEmpty treats null and "" alike, so a missing or blank title or action URL
        // also skips the download.
        if (!TextUtils.isEmpty(iconUrl) && !TextUtils.isEmpty(iconTitle) && !TextUtils.isEmpty(actionUrl)) {
            ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    // Load the icon only if it is not cached yet
                    if (!ShortcutIconCache.getInstance(context).contains("sliding_menu_package_name")) {
                        Logger.d("SlidingMenuIconFetcher", "refreshSlidingMenuIcon() - Loading " + iconUrl);
                        ShortcutIconCache.getInstance(context).cacheFromUrl(iconUrl, "sliding_menu_package_name");
                    }
                }
            });
        }
    }

    public static Intent createDynamicOptionRequest() {
        final Intent intent = new Intent("com.evririo.lockscreen.SLIDING_MENU_REQUEST");

        final Bundle bundle = new Bundle();
        // If these extras reach onHandleWork, the false flag removes the cached icon.
        bundle.putBoolean("is_dynamic_menu_option_enabled", false);
        intent.putExtras(bundle);
        return intent;
    }
}
