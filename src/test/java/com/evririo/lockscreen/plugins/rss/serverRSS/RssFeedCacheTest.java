package com.evririo.lockscreen.plugins.rss.serverRSS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.RecordingJobScheduler;
import com.evririo.lockscreen.ThemePluginInstalledBroadcastReceiver;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An installed feed package (named com.evririo.lockscreen.plugins.rss...) brings its feed, named in its
 * meta-data, to the RSS plugin of its place; the feed is stored and dropped once the package is gone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class RssFeedCacheTest {

    private static final String PKG = "com.evririo.lockscreen.plugins.rss.news";

    private final Application app = Application.getInstance();

    @Test
    public void anInstalledFeedPackageAddsItsFeedToItsPlaceUntilItIsRemoved() throws Exception {
        Bundle meta = new Bundle();
        meta.putString(RssFeedCache.META_URL, "http://example.org/rss");
        meta.putInt(RssFeedCache.META_PLACE, 8);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "News";
        info.applicationInfo.metaData = meta;
        shadowOf(app.getPackageManager()).installPackage(info);
        final List<Integer> told = new ArrayList<>();
        new RssFeedCache(app, 8).addListener(() -> told.add(8));
        new RssFeedCache(app, 0).addListener(() -> told.add(0));

        // Robolectric registers the manifest's receivers without their data scheme, so the package broadcast
        // is handed to the receiver directly, as the system does.
        new ThemePluginInstalledBroadcastReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        Intent work = RecordingJobScheduler.take(RssProviderIntentService.class);
        assertNotNull("the feed package is handed to the feed service", work);
        Robolectric.buildService(RssProviderIntentService.class).create().get().onHandleWork(work);

        List<RssFeed> feeds = new RssFeedCache(app, 8).getFeeds();
        assertEquals(1, feeds.size());
        assertEquals("News", feeds.get(0).getTitle());
        assertEquals("http://example.org/rss", feeds.get(0).getURL());
        assertTrue(feeds.get(0).isActive());
        assertTrue(new RssFeedCache(app, 0).getFeeds().isEmpty());
        assertEquals("only the listeners of the feed's place are told", "[8]", told.toString());

        Field cached = RssFeedCache.class.getDeclaredField("feeds");
        cached.setAccessible(true);
        cached.set(null, null);
        assertEquals("the feed is read back from the database", 1, new RssFeedCache(app, 8).getFeeds().size());

        new RssFeedCache(app, -1).checkPackage(PKG);
        assertEquals("an installed package keeps its feed", 1, new RssFeedCache(app, -1).getFeeds().size());
        shadowOf(app.getPackageManager()).removePackage(PKG);
        new RssFeedCache(app, -1).checkPackage(PKG);
        assertTrue(new RssFeedCache(app, -1).getFeeds().isEmpty());
        assertEquals("[8, 8]", told.toString());
    }
}
