package com.evririo.lockscreen.plugins.rss.feedAbstract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evririo.lockscreen.plugins.rss.engine.LightWeightFeedArticle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The channel articles (grid and channel notification) come from all the channels, newest first; a load
 * where no channel answers is an error.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedManagerTest {

    private final MockWebServer server = new MockWebServer();
    private final List<String> delivered = new ArrayList<>();
    private final FeedManager.FeedListener listener = new FeedManager.FeedListener() {
        @Override
        public void onFeedLoaded(List<LightWeightFeedArticle> articles) {
            for (LightWeightFeedArticle article : articles) {
                delivered.add(article.getChannelName() + ":" + article.getTitle());
            }
        }

        @Override
        public void error() {
            delivered.add("error");
        }
    };

    private static String item(String title, String date) {
        return "<item><title>" + title + "</title><link>http://example.org/" + title + "</link><pubDate>" + date
                + "</pubDate><description>d</description></item>";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private RssFeed feed(String name, String path) {
        return new RssFeed("com.evririo.lockscreen.plugins.rss." + name, name, "", server.url(path).toString(), 0, true, true);
    }

    private void load(RssFeed... feeds) throws InterruptedException {
        FeedManager.getInstance().loadFeeds(Arrays.asList(feeds));
        for (int i = 0; i < 100 && delivered.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void articlesOfAllChannelsComeNewestFirstAndAFailedLoadIsAnError() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/a")) {
                    return new MockResponse().setBody("<rss><channel>" + item("A1", "Mon, 01 Jan 2018 10:00:00 +0000")
                            + item("A3", "Wed, 03 Jan 2018 10:00:00 +0000") + "</channel></rss>");
                } else if (request.getPath().equals("/b")) {
                    return new MockResponse().setBody("<rss><channel>" + item("B2", "Tue, 02 Jan 2018 10:00:00 +0000")
                            + "</channel></rss>");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        FeedManager.getInstance().registerListener(listener);

        load(feed("Alpha", "/a"), feed("Beta", "/b"), feed("Gone", "/gone"));
        assertEquals("[Alpha:A3, Beta:B2, Alpha:A1]", delivered.toString());
        assertFalse(FeedManager.getInstance().isUpdateRequired());

        delivered.clear();
        load(feed("Gone", "/gone"));
        assertEquals("[error]", delivered.toString());
        assertFalse(FeedManager.getInstance().isLoading());
        assertTrue(server.getRequestCount() >= 4);
    }
}
