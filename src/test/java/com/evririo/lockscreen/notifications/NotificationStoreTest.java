package com.evririo.lockscreen.notifications;

import static org.junit.Assert.assertEquals;

import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.start.server.recommender.model.GeneralSetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored cards' lifetime: a card is offered for its duration and its row is deleted a week after that. */
@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {

    private final NotificationStore store = NotificationStore.getInstance(RuntimeEnvironment.getApplication());

    private static GeneralSetter card(String name) {
        return new GeneralSetter(name, "NOTIFICATION", "{\"trigger\":\"ScreenON\",\"startTime\":\"08:00\","
                + "\"endTime\":\"20:00\",\"duration\":2,\"source\":\"STATIC_OVERLAY_IMAGE\",\"template\":\"TEMPLATE_B\","
                + "\"defaultPosition\":\"topLeft\"}", true, true);
    }

    /** The row was written the given number of days ago. */
    private void age(String name, int days) {
        store.dbHelper.getWritableDatabase().execSQL("UPDATE notifications SET created = created - ? WHERE name = ?",
                new Object[]{days * 24 * 60 * 60, name});
    }

    private List<String> offered() {
        List<String> names = new ArrayList<>();
        for (NotificationDAO dao : store.getEnabledNotifications()) {
            names.add(dao.name);
            assertEquals(2 * 24 * 60 * 60 * 1000L, dao.duration);
        }
        return names;
    }

    @Test
    public void aCardIsOfferedForItsDurationAndItsRowIsDeletedAWeekAfter() {
        CustomizationConnector.getInstance(RuntimeEnvironment.getApplication())
                .applySetters(Arrays.asList(card("fresh"), card("ending"), card("ended"), card("old")), false);
        age("ending", 1);
        age("ended", 3);
        age("old", 10);

        assertEquals(Arrays.asList("ending", "fresh"), offered());
        assertEquals(1, store.deleteObsoleteNotifications());
        age("ended", 10);
        assertEquals(1, store.deleteObsoleteNotifications());
        assertEquals(Arrays.asList("ending", "fresh"), offered());
    }
}
