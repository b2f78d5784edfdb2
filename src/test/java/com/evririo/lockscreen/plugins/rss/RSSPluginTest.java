package com.evririo.lockscreen.plugins.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.controller.PluginsControllerTest;
import com.evririo.lockscreen.plugins.controller.RssPluginId;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;
import com.evririo.lockscreen.plugins.rss.serverRSS.RssFeedCache;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The RSS plugin of a place shows one screen per enabled feed of that place and fills it when the feed's
 * update comes in; each feed keeps one observer however often the feeds change.
 */
@RunWith(RobolectricTestRunner.class)
public class RSSPluginTest {

    private static final String RSS = "<rss><channel>"
            + "<item><title>One</title><link>http://example.org/1</link><pubDate>Tue, 02 Jan 2018 10:00:00 +0000</pubDate>"
            + "<description>first</description></item>"
            + "<item><title>Two</title><link>http://example.org/2</link><pubDate>Wed, 03 Jan 2018 10:00:00 +0000</pubDate>"
            + "<description>second</description></item></channel></rss>";

    private final Application app = Application.getInstance();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static void installFeed(String pkg, String title, String url) {
        final Application app = Application.getInstance();
        Bundle meta = new Bundle();
        meta.putString(RssFeedCache.META_URL, url);
        meta.putInt(RssFeedCache.META_PLACE, RssPluginId.FOOTBALL.getId());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = title;
        info.applicationInfo.metaData = meta;
        shadowOf(app.getPackageManager()).installPackage(info);
        RssFeedCache.insertFromPackage(app, pkg);
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int observers(RssFeed feed) throws Exception {
        Field listeners = RssFeed.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(feed)).size();
    }

    @Test
    public void eachEnabledFeedIsAScreenFilledByItsUpdateWithOneObserverPerFeed() throws Exception {
        server.enqueue(new MockResponse().setBody(RSS));
        server.start();
        // the build's own initializeFromSettings must be over, or it races the installs below
        PluginsControllerTest.awaitBuild();
        RSSPlugin plugin = PluginsController.getDefaultInstance().getRssPluginByIndex(RssPluginId.FOOTBALL.getId());
        plugin.setEnabled(true);

        installFeed("com.evririo.lockscreen.plugins.rss.news", "News", server.url("/rss").toString());
        installFeed("com.evririo.lockscreen.plugins.rss.alpha", "Alpha", "http://localhost:1/none");
        installFeed("com.evririo.lockscreen.plugins.rss.news", "News", server.url("/rss").toString());

        List<RssFeed> feeds = plugin.getRssFeeds();
        assertEquals("screens are ordered by title", "Alpha", plugin.getScreenInfo(0));
        assertEquals("News", plugin.getScreenInfo(1));
        assertEquals(2, plugin.getScreenCount(LockerActivity.PluginViewType.Slider));
        for (RssFeed feed : feeds) {
            assertEquals(feed.getTitle(), 1, observers(feed));
        }

        final RssFeed news = feeds.get(1);
        plugin.update(1, true);
        idleUntil(news::isLoaded);
        assertEquals("/rss", server.takeRequest().getPath());
        assertEquals(2, news.getContent(app).getCount());
        assertNotEquals("the screen shows the messages, no longer the loading view",
                R.id.loading, plugin.getChild(1, LockerActivity.PluginViewType.Slider).getId());

        news.setEnabled(false);
        assertEquals(1, plugin.getRssFeeds().size());
        assertEquals("a dropped feed loses its observer", 0, observers(news));
    }
}
