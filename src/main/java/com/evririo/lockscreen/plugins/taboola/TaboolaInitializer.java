/*
 * Starts the recommendations SDK once per successful attempt. The first call claims the static
 * flag, builds the publisher and API key preferences on the calling thread, then posts SDK setup
 * to the UI thread. If setup throws, the flag is cleared so a later initialize call can retry.
 */
package com.evririo.lockscreen.plugins.taboola;

import android.content.Context;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to initialize Taboola SDK
 */
public class TaboolaInitializer {

    private static final String TAG = TaboolaInitializer.class.getSimpleName();

    /**
     * This flag is set to true before the UI-thread setup runs, so repeated or concurrent callers
     * return at once even while setup is still pending. It goes back to false only when setup
     * throws.
     */
    private static final AtomicBoolean sdkInitialized = new AtomicBoolean(false);
    private static Resource<String> publisherKey;
    private static Resource<String> apiKey;

    public static void initialize(final Context context) {
        if (!sdkInitialized.compareAndSet(false, true)) {
            return;
        }
        // Both preferences are built from string resources and provisionedFilter before posting,
        // because the posted Runnable reads these static fields when it runs.
        publisherKey = PreferenceFactory.stringPreferenceFromRes(context, R.string.taboola_default_publisher_key, R.string.taboola_default_publisher_value, DebouncedQueues.provisionedFilter);
        apiKey = PreferenceFactory.stringPreferenceFromRes(context, R.string.taboola_default_api_key_key, R.string.taboola_default_api_key_value, DebouncedQueues.provisionedFilter);

        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.logFormat(TAG, "Initialize with Publisher=%s, Api Key=%s", publisherKey.get(), apiKey.get());
                    // The SDK is initialized before the placeholder and config are applied. An
                    // exception at any step skips the remaining steps and resets the flag.
                    com.cyratra.android.api.RecommendationsManager.getInstance().init(context, publisherKey.get(), apiKey.get());
                    com.cyratra.android.api.RecommendationsManager.getInstance().setPlaceholder(context.getResources().getDrawable(R.drawable.taboola_image_placeholder));
                    Map<String, String> taboolaConfig = new HashMap<>();
                    taboolaConfig.put("enabledRawDataResponse", "true");
                    com.cyratra.android.api.RecommendationsManager.getInstance().applyConfig(taboolaConfig);
                } catch (Exception e) {
                    sdkInitialized.set(false);
                    Logger.e(TAG, "TaboolaSdkWrapper exception", e);
                }
                Logger.logFormat(TAG, "initialize: isSdkInitialized=%s", sdkInitialized);
            }
        });
    }
}
