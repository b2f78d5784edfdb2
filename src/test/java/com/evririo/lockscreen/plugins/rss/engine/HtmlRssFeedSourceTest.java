package com.evririo.lockscreen.plugins.rss.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class HtmlRssFeedSourceTest {

    private static final String RSS = "<?xml version=\"1.0\"?>\n"
            + "<rss version=\"2.0\"><channel><title>Channel</title>\n"
            + "<item><title>First &amp; best</title><link>http://example.org/1</link>\n"
            + "<pubDate>Tue, 02 Jan 2018 10:00:00 +0000</pubDate>\n"
            + "<description><![CDATA[<img src=\"http://example.org/1.jpg\" /> Some <b>news</b>]]></description></item>\n"
            + "<item><title>Second</title><link>http://example.org/2</link>\n"
            + "<enclosure url=\"http://example.org/2.png\" type=\"image/png\" />\n"
            + "<description><![CDATA[<img src=\"http://example.org/other.jpg\"/>Text]]></description></item>\n"
            + "<item><title>No link</title><description>dropped</description></item>\n"
            + "</channel></rss>";

    private static final String ATOM = "<?xml version=\"1.0\"?>\n"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom</title>\n"
            + "<entry><title>Entry</title><link rel=\"alternate\" href=\"http://example.org/entry\"/>"
            + "<link rel=\"self\" href=\"http://example.org/self\"/>"
            + "<updated>2018-01-03T10:00:00Z</updated><summary type=\"html\">&lt;p&gt;Summary&lt;/p&gt;</summary></entry>\n"
            + "</feed>";

    private MockWebServer server;

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private List<FeedMessage> fetch(HtmlRssFeedSource source, String body) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        return source.fetch();
    }

    private HtmlRssFeedSource source() {
        return new HtmlRssFeedSource(server.url("/feed").toString(), true, RuntimeEnvironment.getApplication());
    }

    @Test
    public void rssItemsBecomeMessagesWithTheirImageAndText() throws Exception {
        List<FeedMessage> messages = fetch(source(), RSS);

        assertEquals("/feed", server.takeRequest().getPath());
        assertEquals("the item without a link is left out", 2, messages.size());
        FeedMessage first = messages.get(0);
        assertEquals("First & best", first.getTitle());
        assertEquals("http://example.org/1", first.getLink().toString());
        assertEquals("http://example.org/1.jpg", first.getImageUrl());
        assertEquals("Some news", first.getDescription());
        assertEquals("Tue, 02 Jan 2018 10:00:00 +0000", first.getDateText());
        assertEquals("the enclosure wins over the description's image",
                "http://example.org/2.png", messages.get(1).getImageUrl());
    }

    @Test
    public void mediaContentGivesTheItemImage() throws Exception {
        String rss = "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><item><title>Media</title>"
                + "<link>http://example.org/m</link><media:content url=\"http://example.org/m.jpg\" type=\"image/jpeg\"/>"
                + "<description>Text</description></item></channel></rss>";

        assertEquals("http://example.org/m.jpg", fetch(source(), rss).get(0).getImageUrl());
    }

    @Test
    public void atomEntriesTakeTheirAlternateLink() throws Exception {
        List<FeedMessage> messages = fetch(source(), ATOM);

        assertEquals(1, messages.size());
        assertEquals("http://example.org/entry", messages.get(0).getLink().toString());
        assertEquals("Summary", messages.get(0).getDescription().trim());
        assertNull(messages.get(0).getImageUrl());
    }

    @Test
    public void aPageThatIsNoFeedIsAParseErrorAndAServerErrorAnIOError() throws Exception {
        try {
            fetch(source(), "<html><body><p>not closed</body>");
            fail("no parse error");
        } catch (ParseException expected) {
        }
        server.enqueue(new MockResponse().setResponseCode(500));
        try {
            source().fetch();
            fail("no IO error");
        } catch (IOException expected) {
        }
    }

    @Test
    public void ratingAndImpressionAreReadFromTheDescription() throws Exception {
        String rss = "<rss><channel><item><title>Rated</title><link>http://example.org/r</link>"
                + "<pubDate>Tue, 02 Jan 2018 10:00:00 +0000</pubDate><description><![CDATA["
                + "<div class=\"rating\">4.5</div><img class=\"impression_pixel\" src=\"http://example.org/p.gif\"/>Text"
                + "]]></description></item></channel></rss>";
        FeedMessage message = fetch(new RatingImpressionParser(server.url("/rated").toString(),
                RuntimeEnvironment.getApplication()), rss).get(0);

        assertEquals(Float.valueOf(4.5f), message.getRating());
        assertEquals("http://example.org/p.gif", message.getImpressionUrl());
        assertFalse(message.getDescription().contains("p.gif"));
    }
}
