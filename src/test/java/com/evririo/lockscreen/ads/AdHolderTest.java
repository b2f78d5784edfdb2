package com.evririo.lockscreen.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock screen's own full-screen ad: the starters' opens count up (AdHolder.updateCounter, as
 * SliderChild calls it); the first count asks the ad server (R.string.ad_server_url, this machine's
 * port 8080) for an ad, and the count that reaches the maximum (5) opens AdActivity with it. The
 * next ad waits "delay_between_ads" hours.
 */
@RunWith(RobolectricTestRunner.class)
public class AdHolderTest {

    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", Base64.DEFAULT);

    private final MockWebServer adServer = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        adServer.shutdown();
    }

    @Test
    public void theCountThatReachesTheMaximumShowsTheAdServersAd() throws Exception {
        final String image = "http://localhost:8080/img.png";
        adServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/img.png")) {
                    return new MockResponse().setBody(new Buffer().write(PNG)).setHeader("Content-Type", "image/png");
                }
                if (!request.getPath().equals("/ads/")) {
                    // the app's other defaults on this port
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setBody("{\"render\": [{\"type\": \"image\", \"data\": \"" + image + "\", \"notify\": []}],"
                        + " \"action\": [{\"type\": \"wap\", \"data\": \"http://localhost:8080/click\"}],"
                        + " \"advs\": [{\"render\": 0}], \"menu\": [[{\"action\": 0}]]}");
            }
        });
        adServer.start(InetAddress.getByName("localhost"), 8080);
        final Application app = Application.getInstance();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_ad_enabled", true).commit();
        final LockerActivity locker = Robolectric.buildActivity(LockerActivity.class).setup().get();
        final AdHolder holder = AdHolder.getInstance();

        holder.updateCounter(locker, 1);
        for (int i = 0; i < 100 && (holder.getListener() == null || !holder.getListener().loaded); i++) {
            Thread.sleep(50);
            // Picasso batches its results on its own thread's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(holder.getListener().loaded);

        for (int count = 2; count < 5; count++) {
            holder.updateCounter(locker, 1);
            assertNull(adActivity(locker));
        }
        holder.updateCounter(locker, 1);
        final Intent shown = adActivity(locker);
        assertNotNull(shown);

        final Activity ad = Robolectric.buildActivity(AdActivity.class, shown).setup().get();
        assertFalse(ad.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("last_ad_display_time", 0) > 0);
        for (int count = 1; count <= 5; count++) {
            holder.updateCounter(locker, 1);
        }
        assertNull(adActivity(locker));
    }

    @Test
    public void anAdThatLoadsAfterTheMaximumShowsOnTheNextCount() {
        PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit().putBoolean("is_ad_enabled", true).commit();
        final LockerActivity locker = Robolectric.buildActivity(LockerActivity.class).setup().get();
        final AdHolder holder = AdHolder.getInstance();
        final NotifyUrlAd ad = new NotifyUrlAd("http://localhost:8080/img.png", "http://localhost:8080/click", new ArrayList<String>());
        holder.setListener(ad);

        for (int count = 1; count <= 6; count++) {
            holder.updateCounter(locker, 1);
        }
        assertNull(adActivity(locker));
        ad.loaded = true;
        holder.updateCounter(locker, 1);
        assertNotNull(adActivity(locker));
        holder.setListener(null);
    }

    private static Intent adActivity(Activity activity) {
        final ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            if (AdActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                return started.intent;
            }
        }
        return null;
    }
}
