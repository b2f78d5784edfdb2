package com.evririo.lockscreen.mznotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.RecordingJobScheduler;
import com.evririo.lockscreen.customization.handling.SetterRegistry;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.mznotifications.reader.NotificationReaderActivity;
import com.evririo.start.server.recommender.model.GeneralSetter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * J7: a magazine notification from a server setter is posted on screen-on, with its content from the source URL;
 * its Snooze button and its validity time go through NotificationAlarmReceiver.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the views of the notification show its image
@Config(shadows = RecordingJobScheduler.class)
public class MagazineNotificationTest {

    private static final String SERVICE = "com.evririo.magazinesdk.notification.service.";

    private final Application app = Application.getInstance();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final MockWebServer server = new MockWebServer();
    private NotificationsService service;

    @Before
    public void serveTheFeedAndStartTheService() throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server.enqueue(new MockResponse().setBody("[{\"imgUrl\":\"" + server.url("/img.png") + "\","
                + "\"actionUri\":\"https://example.com/story\",\"title\":\"Headline\",\"description\":\"More\","
                + "\"category\":\"News\",\"id\":\"c1\",\"recommenderId\":\"r1\"}]"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));

        GeneralSetter setter = new GeneralSetter("morning", "MAGAZINE_SDK_NOTIFICATION_FOR_START",
                "{\"id\":\"n1\",\"template\":\"HEADS_UP_WHITE\",\"sourceType\":\"MAGAZINE\",\"trigger\":\"SCREEN_ON\","
                        + "\"startTime\":\"00:00\",\"endTime\":\"24:00\",\"duration\":1,\"snoozeTime\":15,"
                        + "\"validityTime\":60,\"sourceUrl\":\"" + server.url("/feed") + "\"}", true, true);
        SetterRegistry.create(app).findHandler(setter).apply(setter);
        shadowOf(Looper.getMainLooper()).idle();

        // The app queued ACTION_SET_NOTIFICATIONS_ENABLED when it started; the job scheduler runs it.
        Intent enable = RecordingJobScheduler.take(NotificationsService.class);
        assertEquals(SERVICE + "ACTION_SET_NOTIFICATIONS_ENABLED", enable.getAction());
        service = Robolectric.buildService(NotificationsService.class).create().get();
        service.onHandleWork(delivered(enable));
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The intent as the system hands it on: parcelled and read back. */
    private Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        copy.setExtrasClassLoader(getClass().getClassLoader());
        parcel.recycle();
        return copy;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ((SERVICE + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm goes off: its broadcast reaches NotificationAlarmReceiver, which queues the work that the job runs. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws InterruptedException {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent work = RecordingJobScheduler.take(NotificationsService.class);
        assertNotNull("the receiver queues the alarm's work", work);
        service.onHandleWork(delivered(work));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // The user turns the screen on (again) until the stored notifications have loaded and one starts loading.
            if (server.getRequestCount() == 0) {
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(notifications).getNotification("n1", 0);
            if (notification != null) {
                return notification;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void screenOnPostsTheNotificationThatSnoozesOpensTheStoryAndLeavesAfterItsValidityTime() throws Exception {
        // While the app has them turned off, the screen going on posts nothing.
        NotificationsService.setNotificationsEnabled(app, false);
        service.onHandleWork(delivered(RecordingJobScheduler.take(NotificationsService.class)));
        for (int i = 0; i < 20; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(shadowOf(notifications).getNotification("n1", 0));
        NotificationsService.setNotificationsEnabled(app, true);
        service.onHandleWork(delivered(RecordingJobScheduler.take(NotificationsService.class)));

        Notification notification = posted();
        assertNotNull(notification);
        assertEquals("com.evririo.magazinesdk.NOTIFICATION", notification.getChannelId());
        assertEquals("/feed", server.takeRequest().getPath());
        assertEquals("/img.png", server.takeRequest().getPath());
        ShadowAlarmManager.ScheduledAlarm validity = alarm("ACTION_NOTIFICATION_TIMER_DISMISS");
        assertNotNull(validity);
        assertEquals(SystemClock.elapsedRealtime() + 60 * 60 * 1000, validity.getTriggerAtMs(), 5000);

        // The user taps Snooze on the heads-up view: the notification goes and comes back 15 minutes later.
        ViewGroup parent = new FrameLayout(app);
        notification.headsUpContentView.apply(app, parent).findViewById(R.id.mz_sdk_snooze).performClick();
        Intent snooze = shadowOf(app).getNextStartedService();
        while (snooze != null && !NotificationsService.class.getName().equals(snooze.getComponent().getClassName())) {
            snooze = shadowOf(app).getNextStartedService();
        }
        assertEquals(SERVICE + "ACTION_SNOOZE_NOTIFICATION", snooze.getAction());
        Robolectric.buildService(NotificationsService.class, delivered(snooze)).create().startCommand(0, 1);
        assertNull(shadowOf(notifications).getNotification("n1", 0));
        assertNull("the validity alarm of the snoozed notification is cancelled", alarm("ACTION_NOTIFICATION_TIMER_DISMISS"));
        ShadowAlarmManager.ScheduledAlarm restore = alarm("ACTION_SHOW_SNOOZED_NOTIFICATION");
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000, restore.getTriggerAtMs(), 5000);
        fire(restore);
        Notification restored = shadowOf(notifications).getNotification("n1", 0);
        assertNotNull(restored);

        // A tap opens the story in the reader.
        Intent tap = delivered(shadowOf(restored.contentIntent).getSavedIntent());
        Robolectric.buildService(NotificationsService.class, tap).create().startCommand(0, 2);
        Intent reader;
        do {
            reader = shadowOf(app).getNextStartedActivity();
        } while (reader != null && !NotificationReaderActivity.class.getName().equals(reader.getComponent().getClassName()));
        assertNotNull(reader);
        assertEquals("https://example.com/story", reader.getStringExtra("magazine_url_bundle_key"));

        // Its validity time ends.
        fire(alarm("ACTION_NOTIFICATION_TIMER_DISMISS"));
        assertNull(shadowOf(notifications).getNotification("n1", 0));
        assertFalse(server.getRequestCount() > 2);
    }
}
