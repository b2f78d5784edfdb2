package com.evririo.lockscreen.plugins.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.NotificationCardTest;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.dynamic.DynamicPluginAttributes;
import com.evririo.lockscreen.plugins.webview.config.WebUrlGroup;
import com.evririo.lockscreen.plugins.webview.config.WebUrlStore;
import com.evririo.lockscreen.surface.SurfaceView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A web starter shows one page per enabled URL that the server gives it, in screen order; the user switches
 * pages off in its settings, and that choice outlives the next server update. Opened on the lock
 * screen, each page loads its URL when swiped to.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one process: the starters that the tests add stay
public class WebViewPluginTest {

    private static final String URLS = "{\"news\":{\"setters\":["
            + "{\"name\":\"c\",\"url\":\"http://localhost:8080/c\",\"title\":\"C\",\"screen\":2},"
            + "{\"name\":\"a\",\"url\":\"http://localhost:8080/a\",\"title\":\"A\",\"screen\":0},"
            + "{\"name\":\"b\",\"url\":\"http://localhost:8080/b\",\"title\":\"B\",\"screen\":1}]}}";

    private final Application app = Application.getInstance();
    private final MockWebServer server = new MockWebServer();
    /** What the server answers to the next-article reader's list requests (see answerTheReader). */
    private volatile String articles;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void setUrls(Application app) {
        Map<String, WebUrlGroup> urls = new Gson().fromJson(URLS, new TypeToken<Map<String, WebUrlGroup>>() {
        }.getType());
        WebViewPlugin.setUrls(app, urls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String screens(WebViewPlugin plugin) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < plugin.getScreenCount(LockerActivity.PluginViewType.Slider); i++) {
            titles.append(plugin.getScreenInfo(i));
        }
        return titles.toString();
    }

    @Test
    public void pagesFollowTheEnabledUrlsInScreenOrderAndKeepTheUsersChoice() throws Exception {
        WebViewPlugin plugin = new WebViewPlugin(app, new DynamicPluginAttributes("news", "News", "", false));
        PluginsController.getDefaultInstance().addPlugin("news", plugin);
        setUrls(app);
        assertEquals("ABC", screens(plugin));

        Intent settings = plugin.getSettingsIntent();
        assertNotNull("more than one page to choose from", settings);
        ActivityController<WebViewSettingsActivity> controller =
                Robolectric.buildActivity(WebViewSettingsActivity.class, settings).setup();
        ListView list = controller.get().findViewById(R.id.configs_list);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        ((CheckBox) first.findViewById(R.id.plugin_enable)).performClick();
        controller.pause();
        for (int i = 0; i < 100 && WebUrlStore.getInstance(app).getActiveConfigs("news").size() == 3; i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 50 && !"BC".equals(screens(plugin)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("the pages follow the enabled URLs", "BC", screens(plugin));

        setUrls(app);
        assertEquals("a server update keeps the page the user switched off", "BC", screens(plugin));
        assertEquals(3, WebUrlStore.getInstance(app).getConfigs("news").size());
    }

    @Test
    public void eachPageOfTheServersStarterLoadsWhenSwipedTo() throws Exception {
        serve("news", "\"urls\": {\"news\": {\"setters\": ["
                + "{\"name\": \"world\", \"url\": \"S/world\", \"title\": \"World\", \"screen\": 0},"
                + "{\"name\": \"sports\", \"url\": \"S/sports\", \"title\": \"Sports\", \"screen\": 1},"
                + "{\"name\": \"tech\", \"url\": \"S/tech\", \"title\": \"Tech\", \"screen\": 2}]}}");
        final LockerActivity locker = open("news");
        final WebViewPager pager = find(locker.getWindow().getDecorView(), WebViewPager.class);
        final WebViewPagerAdapter pages = (WebViewPagerAdapter) pager.getAdapter();
        assertEquals(server.url("/world").toString(), shadowOf(pages.getPage(0).getWebView()).getLastLoadedUrl());

        for (String path : new String[]{"/sports", "/tech"}) {
            final WebViewPagerAdapter.PageEntry next = pages.getPage(pager.getCurrentItem() + 1);
            swipeLeft(locker, pager);
            // the first selection of a page refreshes the starter's URLs, which builds the pages anew
            for (int i = 0; i < 100 && pages.getPage(pager.getCurrentItem()) == next; i++) {
                frames(1);
            }
            assertEquals(server.url(path).toString(),
                    shadowOf(pages.getPage(pager.getCurrentItem()).getWebView()).getLastLoadedUrl());
        }
    }

    @Test
    public void theNextArticlePageOfTheServersStarterShowsTheArticleFetchedForIt() throws Exception {
        serve("deals", "\"nextArticles\": {\"deals\": [{\"targetStarter\": \"deals\", \"url\": \"S/next\"}]}");
        answerTheReader(nextArticles());
        // the starter's only page is internal: opening the starter opens the next-article reader on it
        final View reader = reader(open("deals"));
        final TextView title = reader.findViewById(R.id.next_article_title);
        for (int i = 0; i < 100 && reader.findViewById(R.id.next_article_loading_container).getVisibility() == View.VISIBLE; i++) {
            frames(1);
        }
        assertEquals("Up next", title.getText().toString());
        pageFinished(reader);
        assertTrue("the reader's bar shows once its page loaded", title.isShown());
        assertTrue("the preview has room in the bar", title.getWidth() > 0);
        server.takeRequest();
        assertEquals("/next", server.takeRequest().getPath());
    }

    @Test
    public void theReadersErrorTextFetchesTheNextArticlesAgainWhenTapped() throws Exception {
        serve("offers", "\"nextArticles\": {\"offers\": [{\"targetStarter\": \"offers\", \"url\": \"S/next\"}]}");
        answerTheReader("[{\"title\": ");
        final LockerActivity locker = open("offers");
        final View reader = reader(locker);
        final View error = reader.findViewById(R.id.next_artilce_loading_error);
        for (int i = 0; i < 100 && error.getVisibility() != View.VISIBLE; i++) {
            frames(1);
        }
        pageFinished(reader);
        assertTrue("a malformed reply shows the error", error.isShown());

        articles = nextArticles();
        final int[] at = new int[2];
        error.getLocationInWindow(at);
        final long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            final MotionEvent event = MotionEvent.obtain(down, down, action, at[0] + error.getWidth() / 2f,
                    at[1] + error.getHeight() / 2f, 0);
            locker.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        for (int i = 0; i < 100 && reader.findViewById(R.id.next_article_loading_container).getVisibility() == View.VISIBLE; i++) {
            frames(1);
        }
        final TextView title = reader.findViewById(R.id.next_article_title);
        assertEquals("the tap fetched the list again", "Up next", title.getText().toString());
        assertTrue(title.isShown());
    }

    @Test
    public void whatAPageSavesComesBackWhenItIsRestored() throws Exception {
        serve("saved", "\"urls\": {\"saved\": {\"setters\": ["
                + "{\"name\": \"home\", \"url\": \"S/home\", \"title\": \"Home\", \"screen\": 0}]}}");
        final LockerActivity locker = open("saved");
        final WebViewPagerAdapter pages = (WebViewPagerAdapter) find(locker.getWindow().getDecorView(), WebViewPager.class).getAdapter();
        // the engine keeps what the page loaded (Robolectric's WebView loads nothing)
        shadowOf(pages.getPage(0).getWebView()).pushEntryToHistory(server.url("/home").toString());
        // as the starter does when its lock screen goes and the next one comes
        final Map<String, Bundle> saved = new HashMap<>();
        pages.saveInstanceState(saved);
        assertFalse(saved.isEmpty());
        pages.restoreInstanceState2(saved);
        assertEquals(server.url("/home").toString(), pages.getPage(0).getWebView().getUrl());
    }

    /** The server's list of next articles: one, whose thumbnail it serves. */
    private String nextArticles() {
        return "[{\"title\": \"Up next\", \"description\": \"Today\", \"imgUrl\": \"" + server.url("/thumb.png")
                + "\", \"actionUri\": \"" + server.url("/article") + "\"}]";
    }

    /** From now on the server answers each list request with {@link #articles}, and the thumbnail with a picture. */
    private void answerTheReader(String list) throws IOException {
        articles = list;
        final Buffer png = NotificationCardTest.png();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("/thumb.png".equals(request.getPath()) ? png.clone() : new Buffer().writeUtf8(articles));
            }
        });
    }

    /** The reader that the user sees: the last one opened over the starter's pages. */
    private static View reader(LockerActivity locker) {
        final ViewGroup starter = (ViewGroup) locker.findViewById(R.id.notification_reader_layout_id).getParent();
        View reader = null;
        for (int i = 0; i < starter.getChildCount(); i++) {
            if (starter.getChildAt(i).getId() == R.id.notification_reader_layout_id) {
                reader = starter.getChildAt(i);
            }
        }
        return reader;
    }

    /** The engine has loaded the reader's page (Robolectric's WebView loads nothing): its client is told. */
    private static void pageFinished(View reader) throws InterruptedException {
        final ScrollableWebView page = find(reader, ScrollableWebView.class);
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        frames(2);
    }

    /** The server answers with a new web starter and the given pages of it ("S/" stands for the server). */
    private void serve(String starter, String pages) throws Exception {
        server.enqueue(new MockResponse().setBody(("{\"environment\": {}, \"recommendations\": [{\"type\": \"GeneralSetter\","
                + " \"name\": \"" + starter + "\", \"dataType\": \"DRAWER\", \"enable\": true,"
                + " \"data\": {\"starterName\": \"" + starter + "\", \"starterTitle\": \"" + starter + "\"}}], " + pages + "}")
                .replace("S/", server.url("/").toString())));
        CustomizationManager.getInstance(app).putString(CustomizationConnector.PARAM_SERVER_URL,
                server.url("/config").toString());
        assertTrue(CustomizationConnector.getInstance(app).fetchCustomization(null));
    }

    /** The new starter opened on the lock screen. */
    private LockerActivity open(String starter) throws InterruptedException {
        final LockerActivity locker = Robolectric.buildActivity(LockerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        for (int i = 0; i < 100 && (LockerActivity.getSliderPanel() == null
                || LockerActivity.getSliderPanel().findChildByPluginId(starter) == null); i++) {
            frames(1);
        }
        LockerActivity.getSliderPanel().expandChild(LockerActivity.getSliderPanel().findChildByPluginId(starter));
        frames(10);
        return locker;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /** A finger drags across the pager from its right edge to its left one. */
    private static void swipeLeft(LockerActivity locker, View pager) {
        final int[] at = new int[2];
        pager.getLocationInWindow(at);
        final float y = at[1] + pager.getHeight() / 2f;
        final long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 8; step++) {
            final int action = step == 0 ? MotionEvent.ACTION_DOWN
                    : step == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            final MotionEvent event = MotionEvent.obtain(down, down + step * 16, action,
                    at[0] + pager.getWidth() * (9 - step) / 10f, y, 0);
            locker.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Draws the lock screen's scene, which shows an open starter's view, as the screen does. */
    private static void frames(int count) throws InterruptedException {
        final Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            SurfaceView.getInstance().draw(new Canvas(frame));
            Thread.sleep(20);
        }
    }
}
