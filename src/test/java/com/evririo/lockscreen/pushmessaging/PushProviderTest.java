package com.evririo.lockscreen.pushmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the push provider that the app's setting chooses, and the tags it uploads when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class PushProviderTest {

    @SuppressWarnings("unchecked")
    public static Map<String, String> oneSignalTags() throws Exception {
        Field tags = OneSignal.class.getDeclaredField("tags");
        tags.setAccessible(true);
        return (Map<String, String>) tags.get(null);
    }

    @Test
    public void theFlagChoosesOneSignalWhichUploadsTheAppAndDeviceTags() throws Exception {
        Application app = Application.getInstance();
        app.getSettings().flags.oneSignalEnabled.set(false);
        assertTrue(PushMessagingFactory.createPushProvider(app) instanceof NoOpPushProvider);

        app.getSettings().flags.oneSignalEnabled.set(true);
        PushProvider provider = PushMessagingFactory.createPushProvider(app);
        assertTrue(provider instanceof OneSignalPushProvider);

        provider.onAppCreate(app);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> tags = oneSignalTags();
        for (int i = 0; i < 100 && !tags.keySet().containsAll(Arrays.asList("app.version", "app.push_version",
                "device.os_version", "app.type")); i++) {
            Thread.sleep(50);
        }
        assertEquals(app.getAppInfo().getVersionName(), tags.get("app.version"));
        assertEquals("2", tags.get("app.push_version"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), tags.get("device.os_version"));
        assertEquals(app.getString(R.string.product_type), tags.get("app.type"));
    }
}
