package com.evririo.lockscreen.plugins.rss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.NotificationDAO;
import com.evririo.lockscreen.notifications.NotificationInAppBrowser;
import com.evririo.lockscreen.plugins.rss.engine.LightWeightFeedArticle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The channel reader opened on an article offers the following articles of the channels one by one as
 * "next", and none after the last.
 */
@RunWith(RobolectricTestRunner.class)
public class MyChannelReaderTest {

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final Application app = Application.getInstance();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private LightWeightFeedArticle article(String title) {
        return new LightWeightFeedArticle(title, "about " + title, "http://localhost:8080/" + title,
                server.url("/" + title + ".png").toString(), "Channel", 0L);
    }

    /** Waits until the preview of the next article (its thumbnail comes from the server) is shown. */
    private static void nextShown(NotificationInAppBrowser reader) throws InterruptedException {
        View next = reader.findViewById(R.id.next_feed_btn);
        for (int i = 0; i < 100 && next.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void nextOffersTheFollowingArticlesInTurn() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(PNG));
            }
        });
        server.start();
        ArrayList<LightWeightFeedArticle> articles = new ArrayList<>();
        articles.add(article("First"));
        articles.add(article("Second"));
        articles.add(article("Third"));
        // as the channel notification opens its article without the channel starter
        Intent intent = new Intent(app, NotificationInAppBrowser.class)
                .putExtra("data_source_url_bundle_key", "")
                .putExtra("start_url_bundle_key", articles.get(0).getClickUrl())
                .putExtra("notification_source_bundle_key", NotificationDAO.Source.MYCHANNEL)
                .putExtra("notification_name_bundle_key", "channel")
                .putExtra("mychannel_articles", articles);
        NotificationInAppBrowser reader = Robolectric.buildActivity(NotificationInAppBrowser.class, intent).setup().get();
        nextShown(reader);
        TextView next = reader.findViewById(R.id.next_article_title);
        assertEquals("Second", next.getText().toString());

        reader.findViewById(R.id.next_feed_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        nextShown(reader);
        assertEquals("Third", next.getText().toString());

        reader.findViewById(R.id.next_feed_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("no article after the last", View.VISIBLE,
                reader.findViewById(R.id.next_artilce_loading_error).getVisibility());
    }
}
