package com.evririo.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.evririo.lockscreen.plugins.rss.serverRSS.RssProviderIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * A plugin app of the lock screen being installed is opened, and an RSS plugin's feed is added.
 * (Theme apps can't be loaded here: Robolectric gives another package's context no APK.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class ThemePluginInstalledBroadcastReceiverTest {

    private final Application app = Application.getInstance();

    private void install(String packageName) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        shadowOf(app).clearNextStartedActivities();
        RecordingJobScheduler.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pluginIsOpenedAndRssFeedAdded() throws Exception {
        install("com.evririo.lockscreen.plugins.rss.sport");
        assertEquals("com.evririo.lockscreen.plugins.rss.sport.Main",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent feed = RecordingJobScheduler.take(RssProviderIntentService.class);
        assertEquals("insert_feed_from_apk", feed.getAction());
        assertEquals("com.evririo.lockscreen.plugins.rss.sport", feed.getStringExtra("package_name"));
    }

    @Test
    public void nothingWhileTheLockScreenIsOff() {
        app.setLockerEnabled(ActivationMode.DISABLED, Application.From.SETTINGS, false);
        install("com.evririo.lockscreen.plugins.rss.sport");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, RecordingJobScheduler.enqueued(RssProviderIntentService.class).size());
    }
}
