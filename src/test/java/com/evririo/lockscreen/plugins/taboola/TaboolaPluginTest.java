package com.evririo.lockscreen.plugins.taboola;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyratra.android.api.PlacementRequest;
import com.cyratra.android.api.RecommendationItem;
import com.cyratra.android.api.RecommendationsCallback;
import com.cyratra.android.api.RecommendationsManager;
import com.cyratra.android.api.RecommendationsRequest;
import com.cyratra.android.api.RecommendationsResponse;
import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.TaboolaNotification;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.rss.serverRSS.RssFeedCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sponsored feed starter (key "...plugins.rss_13", its feed from an installed feed package): an update asks the recommendation API (here
 * a MockWebServer) for its placement and lists the items; a failed fetch shows the no-connection
 * view. The items carry the fields TaboolaNotification reads (name, description, thumbnail,
 * branding) in their tracking parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class TaboolaPluginTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static String response(String placement) {
        final StringBuilder items = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            items.append(i == 0 ? "" : ",").append("{\"id\": \"i").append(i).append("\", \"name\": \"Story ").append(i)
                    .append("\", \"description\": \"About ").append(i).append("\", \"branding\": \"Brand\", \"url\": \"http://localhost/")
                    .append(i).append("\", \"thumbnail\": [{\"url\": \"http://localhost/t").append(i).append(".png\"}]}");
        }
        return "{\"id\": \"r1\", \"placements\": [{\"name\": \"" + placement + "\", \"id\": \"p1\", \"list\": [" + items + "]}]}";
    }

    private static TaboolaPlugin startedPlugin() throws InterruptedException {
        com.evririo.lockscreen.plugins.controller.PluginsControllerTest.awaitBuild();
        // a feed package for the starter (drawer id 13) is installed
        final Application app = Application.getInstance();
        final PackageInfo feed = new PackageInfo();
        feed.packageName = "com.example.sponsored";
        feed.applicationInfo = new ApplicationInfo();
        feed.applicationInfo.packageName = feed.packageName;
        feed.applicationInfo.metaData = new Bundle();
        feed.applicationInfo.metaData.putString(RssFeedCache.META_URL, "http://localhost/feed");
        feed.applicationInfo.metaData.putInt(RssFeedCache.META_PLACE, 13);
        shadowOf(app.getPackageManager()).installPackage(feed);
        RssFeedCache.insertFromPackage(app, feed.packageName);
        // the layout and the SDK set-up are posted to the UI thread
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(LockerActivity.class).setup();
        return (TaboolaPlugin) PluginsController.getDefaultInstance().getPluginByKey("com.evririo.lockscreen.plugins.rss_13");
    }

    private static void awaitIdle(CountDownLatch done) throws InterruptedException {
        for (int i = 0; i < 200 && done.getCount() > 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anUpdateListsThePlacementsItems() throws Exception {
        final TaboolaPlugin plugin = startedPlugin();
        RecommendationsManager.getInstance().init(Application.getInstance(), server.url("/api/").toString(), "key");
        server.enqueue(new MockResponse().setBody(response(TaboolaPlugin.getPlacementName())));
        final RecyclerView list = (RecyclerView) plugin.getMainLayout().findViewById(R.id.taboola_main_recycler_view);

        plugin.update(0, true);

        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(server.takeRequest().getPath().startsWith("/api/recommendations.multiple-get?"));

        // the same answer as a notification's item
        server.enqueue(new MockResponse().setBody(response("note")));
        final RecommendationsRequest request = new RecommendationsRequest("http://localhost/page", "text");
        request.addPlacement(new PlacementRequest("note", 1));
        final AtomicReference<RecommendationItem> item = new AtomicReference<>();
        final CountDownLatch fetched = new CountDownLatch(1);
        RecommendationsManager.getInstance().fetchRecommendations(request, new RecommendationsCallback() {
            @Override
            public void onResponse(RecommendationsResponse response) {
                item.set(response.getPlacements().get("note").getItems().get(0));
                fetched.countDown();
            }

            @Override
            public void onFailure(Throwable throwable) {
                fetched.countDown();
            }
        });
        awaitIdle(fetched);
        assertTrue("the app's name goes as app.name", server.takeRequest().getPath()
                .contains("app.name=" + Application.getInstance().getPackageName()));
        final TaboolaNotification.TaboolaItem content = new TaboolaNotification.TaboolaItem(item.get());
        assertEquals("Story 0", content.getTitle());
        assertEquals("About 0", content.getDescription());
        assertEquals("Brand", content.getBranding());
        assertTrue(item.get().getTrackingParams().get("thumbnail").contains("http://localhost/t0.png"));
    }

    @Test
    public void aFailedFetchShowsTheNoConnectionView() throws Exception {
        final TaboolaPlugin plugin = startedPlugin();
        RecommendationsManager.getInstance().init(Application.getInstance(), server.url("/api/").toString(), "key");
        server.enqueue(new MockResponse().setResponseCode(500));
        final View noConnection = plugin.getMainLayout().findViewById(R.id.webview_no_connection_view);
        assertEquals(View.GONE, noConnection.getVisibility());

        plugin.update(0, true);

        for (int i = 0; i < 200 && server.getRequestCount() == 0; i++) {
            Thread.sleep(25);
        }
        for (int i = 0; i < 40 && noConnection.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, noConnection.getVisibility());
    }
}
