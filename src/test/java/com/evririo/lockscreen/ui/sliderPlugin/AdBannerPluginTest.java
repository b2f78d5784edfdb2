package com.evririo.lockscreen.ui.sliderPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * An AdMob banner under a starter when AdMob has no ad to give (its stand-in always answers "no
 * fill"): it asks again every interval until the retry time is up and then reports the failure;
 * with retries off it gives up and hides at the first failure.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBannerPluginTest {

    // The retry settings are read through PreferenceFactory, which keeps the first preferences it
    // opens for the whole process (and so across the tests here): they are written the same way.
    private static Resource<Boolean> retrySetting() {
        return PreferenceFactory.booleanPreferenceFromRes(Application.getInstance(), R.string.banner_retry_enabled_key,
                R.bool.banner_retry_enabled_def_value, DebouncedQueues.provisionedFilter);
    }

    @Test
    public void noFillIsRetriedEveryIntervalUntilTheTimeout() throws Exception {
        retrySetting().set(true);
        final AdBannerPlugin banner = new AdBannerPlugin(Application.getInstance(), 0, "AdMob",
                "com.evririo.lockscreen.plugins.rss.RSSPlugin0", "banner7", "ca-app-pub-0/7");
        banner.show(true);

        // By default every 10 s, for 60 s
        idleSeconds(55);
        assertEquals(6, adRequests());
        assertTrue(failures().isEmpty());

        idleSeconds(10);
        assertEquals(6, adRequests());
        final List<JSONObject> failures = failures();
        assertEquals(1, failures.size());
        assertEquals("no fill", failures.get(0).getString("r"));
        assertEquals(6, failures.get(0).getInt("c"));
        assertTrue("the failed banner gives way to the fallback", banner.isSuppressed());
        assertFalse(banner.isShown());
    }

    @Test
    public void withoutRetriesTheFirstNoFillHidesTheBanner() throws Exception {
        retrySetting().set(false);
        final AdBannerPlugin banner = new AdBannerPlugin(Application.getInstance(), 0, "AdMob",
                "com.evririo.lockscreen.plugins.rss.RSSPlugin0", "banner7", "ca-app-pub-0/7");
        banner.show(true);
        idleSeconds(1);

        assertEquals(1, adRequests());
        assertEquals("no fill", failures().get(0).getString("r"));
        assertTrue(banner.isSuppressed());
        assertFalse(banner.isShown());

        banner.show(true);
        idleSeconds(30);
        assertEquals("a failed banner is not asked again", 1, adRequests());
    }

    private static void idleSeconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static int adRequests() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CTSL-5104")) {
            if (item.msg.equals("Attempting to load Ad")) {
                count++;
            }
        }
        return count;
    }

    /** The labels of the banner load failures reported to analytics */
    private static List<JSONObject> failures() throws Exception {
        final List<JSONObject> labels = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GA")) {
            final String[] fields = item.msg.split(":");
            if (item.msg.contains("Banner Actions:Failed to load")) {
                labels.add(new JSONObject(URLDecoder.decode(fields[4], "UTF-8")));
            }
        }
        return labels;
    }
}
