package com.evririo.lockscreen.mznotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.handling.SetterRegistry;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: magazine notifications from server setters are stored and read back by NotificationDatabase. */
@RunWith(RobolectricTestRunner.class)
public class NotificationDatabaseTest {

    private final Application app = Application.getInstance();
    private final NotificationDatabase database = NotificationDatabase.getInstance(app);

    private void apply(String name, String data) throws Exception {
        GeneralSetter setter = new GeneralSetter(name, "MAGAZINE_SDK_NOTIFICATION_FOR_START", data, true, true);
        SetterRegistry.create(app).findHandler(setter).apply(setter);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MagazineNotification load(String id) {
        for (MagazineNotification notification : database.loadNotifications()) {
            if (id.equals(notification.getId())) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void aSetterIsStoredAndLoadedBackWithItsRulesAndSourceParameters() throws Exception {
        apply("weekdays", "{\"id\":\"w\",\"template\":\"NORMAL_BIG_BLUE\",\"sourceType\":\"MAGAZINE\",\"trigger\":\"TIMER\","
                + "\"startTime\":\"09:30\",\"endTime\":\"18:00\",\"recurrentDays\":[2,3,4],\"duration\":2,"
                + "\"snoozeTime\":5,\"validityTime\":60,\"sourceUrl\":\"http://feed.example/a?x=1,2&y=a=b\"}");
        apply("everyDay", "{\"id\":\"e\",\"template\":\"HEADS_UP\",\"sourceType\":\"MAGAZINE\",\"trigger\":\"SCREEN_ON\","
                + "\"startTime\":\"00:00\",\"endTime\":\"24:00\",\"duration\":1,\"sourceUrl\":\"http://feed.example/b\"}");

        MagazineNotification weekdays = load("w");
        assertEquals("weekdays", weekdays.mSetterName);
        assertEquals(MagazineNotification.Trigger.TIMER, weekdays.trigger);
        assertEquals(NotificationBuilder.Template.NORMAL_BIG_BLUE, weekdays.mTemplate);
        assertEquals((9 * 60 + 30) * 60 * 1000L, weekdays.startTime);
        assertEquals(18 * 60 * 60 * 1000L, weekdays.endTime);
        assertArrayEquals(new int[]{2, 3, 4}, weekdays.recurrentDays);
        assertEquals(2 * 24 * 60 * 60 * 1000L, weekdays.mDuration);
        assertEquals(5 * 60 * 1000L, weekdays.mSnoozeTime);
        assertEquals(60 * 60 * 1000L, weekdays.mValidityTime);
        assertEquals("http://feed.example/a?x=1,2&y=a=b", weekdays.extras.get("sourceUrl"));
        assertTrue(weekdays.mEnabled);
        assertTrue(weekdays.scheduled);

        // No recurrentDays: stored, and it may show on any day.
        MagazineNotification everyDay = load("e");
        assertNull(everyDay.recurrentDays);
        everyDay.bindHost(new NotificationsManager(app));
        Calendar day = Calendar.getInstance();
        day.set(2030, Calendar.MARCH, 4, 12, 0);
        for (int i = 0; i < 7; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            assertTrue(everyDay.canBeLoaded2(MagazineNotification.Trigger.SCREEN_ON, day));
        }
        // Never shown (shown at time 0): it may show on that day of the year too.
        day.setTimeInMillis(0);
        day.add(Calendar.YEAR, 60);
        assertTrue(everyDay.canBeLoaded2(MagazineNotification.Trigger.SCREEN_ON, day));
    }

    @Test
    public void aFailedSaveIsReportedAndStoresNothing() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(MagazineNotification.class, new NotificationJsonDeserializer()).create();
        MagazineNotification good = gson.fromJson("{\"id\":\"g\",\"template\":\"NORMAL_BIG_WHITE\","
                + "\"sourceType\":\"MAGAZINE\",\"trigger\":\"TIMER\",\"startTime\":\"08:00\",\"endTime\":\"09:00\","
                + "\"duration\":1}", MagazineNotification.class);
        MagazineNotification broken = gson.fromJson("{\"id\":\"broken\"}", MagazineNotification.class);

        List<MagazineNotification> batch = Arrays.asList(good, broken);
        assertFalse(database.saveNotifications(batch));
        assertTrue(database.loadNotifications().isEmpty());
    }
}
