package com.evririo.lockscreen.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.settings.ExternalSiteSetting;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J12: the in-locker cards that NOTIFICATION setters bring, shown when the screen turns on. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one process: the VSERV card first, then the daily cap, then Playbuzz
public class NotificationCardTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static GeneralSetter card(String name, String source, String sourceParam) {
        return new GeneralSetter(name, "NOTIFICATION", "{\"noticesPerDay\":0,\"trigger\":\"ScreenON\","
                + "\"startTime\":\"00:00\",\"endTime\":\"24:00\",\"minInterval\":0,\"duration\":1,\"source\":\"" + source
                + "\",\"sourceParam\":" + new Gson().toJson(sourceParam) + ",\"template\":\"TEMPLATE_A\",\"defaultPosition\":\"bottomCenter\","
                + "\"weight\":1}", true, true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void screenOff(android.app.Application app) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    private static void screenOn(android.app.Application app) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
    }

    /** The screen draws a frame of the lock screen (its scene reads its animations as it draws). */
    private static void frame(LockerActivity locker) {
        android.view.View decor = locker.getWindow().getDecorView();
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        idle();
    }

    public static Buffer png() throws java.io.IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        return new Buffer().write(png.toByteArray());
    }

    /** The screen goes off, and the lock screen that the app starts is built as the system would. */
    private static ActivityController<LockerActivity> lockScreen(android.app.Application app) {
        idle();
        screenOff(app);
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && !LockerActivity.class.getName().equals(started.getComponent().getClassName()));
        ActivityController<LockerActivity> lockScreen = Robolectric.buildActivity(LockerActivity.class, started).setup();
        idle();
        return lockScreen;
    }

    /** The card on the lock screen's notification drawer once it is there, or null after a few seconds. */
    private static AbsNotification shownCard(LockerActivity locker, NotificationSliderChild drawer) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            frame(locker);
            if (drawer.getNotification() != null) {
                return (AbsNotification) drawer.getNotification();
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void aCardIsShownOnScreenOnUpToTheDailyCapAndUnsupportedSourcesAreSkipped() throws Exception {
        server.enqueue(new MockResponse().setBody(png()));
        new ExternalSiteSetting(app).setEnabled(true);
        // the preferences that the app reads in this process, where the VSERV card was shown today
        PreferenceFactory.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.notifications_notices_per_day_max_value_key), 1)
                .putInt(app.getString(R.string.notifications_notices_per_day_current_count_key), 0)
                .putInt(app.getString(R.string.notifications_notices_interval_max_value_key), 0).commit();
        // Outbrain has no card class: its setter is stored, and the controller skips it.
        CustomizationConnector.getInstance(app).applySetters(Arrays.asList(
                card("outbrain", "OUTBRAIN", "{}"),
                card("offer", "STATIC_OVERLAY_IMAGE", "{\"imgUrl\":\"" + server.url("/offer.png")
                        + "\",\"actionUri\":\"https://example.com/offer\",\"title\":\"Offer\",\"description\":\"Today\"}")),
                false);
        assertEquals(2, NotificationStore.getInstance(app).getEnabledCount());

        ActivityController<LockerActivity> lockScreen = lockScreen(app);
        LockerActivity locker = lockScreen.get();

        NotificationSliderChild drawer =
                (NotificationSliderChild) locker.getDrawController().findChildById(R.id.notification_drawer);

        // The card loads after the screen is on; no frame is drawn, so the starters report no
        // visibility change: the card shows all the same, and counts as shown.
        screenOn(app);
        for (int i = 0; i < 100 && drawer.getNotification() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        AbsNotification card = (AbsNotification) drawer.getNotification();
        assertNotNull("the card is loaded", card);
        assertEquals("offer", card.getName());
        assertTrue("the card is shown", drawer.isVisible());
        assertEquals(1, card.getDao().impressions);
        assertEquals("/offer.png", server.takeRequest().getPath());

        // The user closes it, the screen goes off and on again: that is over the daily cap of one card.
        card.onElementClicked(R.id.close_notification_id);
        idle();
        assertNull(drawer.getNotification());
        lockScreen.pause().stop();
        screenOff(app);
        lockScreen.start().resume();
        screenOn(app);
        assertNull(shownCard(locker, drawer));
    }

    @Test
    public void aCardFromTheVServServerIsShownOnScreenOnAndCountedOnce() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"TITLE_TEXT\":\"Deal\",\"DESCRIPTION\":\"Today\",\"ICON_80x80\":\""
                + server.url("/icon.png") + "\",\"CLICK_URL\":\"https://example.com/deal\"}"));
        server.enqueue(new MockResponse().setBody(png()));
        new ExternalSiteSetting(app).setEnabled(true);
        GeneralSetter deal = card("deal", "VSERV", server.url("/vserv").toString());
        CustomizationConnector.getInstance(app).applySetters(Arrays.asList(deal), false);
        LockerActivity locker = lockScreen(app).get();
        NotificationSliderChild drawer =
                (NotificationSliderChild) locker.getDrawController().findChildById(R.id.notification_drawer);
        try {
            screenOn(app);
            AbsNotification card = shownCard(locker, drawer);
            assertNotNull("the card is loaded", card);
            assertEquals("/vserv", server.takeRequest().getPath());
            assertEquals("deal", card.getName());
            assertTrue("the card is shown", drawer.isVisible());
            assertEquals(1, card.getDao().impressions);
        } finally {
            // the server withdraws it: the store outlives the test, and the other test counts its cards
            CustomizationConnector.getInstance(app).applySetters(Arrays.asList(
                    new GeneralSetter("deal", "NOTIFICATION", deal.getData(), false, true)), false);
        }
    }

    @Test
    public void aPlaybuzzCardIsShownWhenItsItemsHoldOtherKeysBeforeTheData() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"items\":{\"count\":1,\"data\":[{\"title\":\"Quiz\","
                + "\"description\":\"Play\",\"img_medium\":\"" + server.url("/quiz.png")
                + "\",\"playbuzz_url\":\"https://example.com/quiz\"}]}}"));
        server.enqueue(new MockResponse().setBody(png()));
        new ExternalSiteSetting(app).setEnabled(true);
        // the card of the daily-cap test was shown today
        PreferenceFactory.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.notifications_notices_per_day_current_count_key), 0).commit();
        // the daily-cap test's card is withdrawn: this one is the only card
        CustomizationConnector.getInstance(app).applySetters(Arrays.asList(new GeneralSetter("offer", "NOTIFICATION",
                card("offer", "STATIC_OVERLAY_IMAGE", "{}").getData(), false, true),
                card("quiz", "PLAYBUZZ", server.url("/playbuzz").toString())), false);
        LockerActivity locker = lockScreen(app).get();
        screenOn(app);
        AbsNotification card = shownCard(locker,
                (NotificationSliderChild) locker.getDrawController().findChildById(R.id.notification_drawer));
        assertNotNull("the card is loaded", card);
        assertEquals("quiz", card.getName());
    }
}
