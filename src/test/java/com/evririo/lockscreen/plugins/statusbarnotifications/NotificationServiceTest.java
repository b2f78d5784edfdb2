package com.evririo.lockscreen.plugins.statusbarnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.controller.MissedEventsManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Once the user grants notification access, the notifications that the system hands the listener service
 * become rows of the status-bar notifications starter; clear-all removes every clearable row.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = Application.getInstance();
    private NotificationService service;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private StatusBarNotification post(int id, boolean ongoing) {
        Notification notification = new Notification.Builder(app, "test")
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Title " + id)
                .setContentText("Text " + id)
                .setOngoing(ongoing)
                .build();
        String key = shadowOf(service).addActiveNotification("com.example.app", id, notification);
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                service.onNotificationPosted(sbn);
                idle();
                return sbn;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void postedNotificationsBecomeRowsAndClearAllRemovesTheClearableOnes() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        PluginsController controller = PluginsController.getDefaultInstance();
        for (int i = 0; i < 100 && controller.getStatusBarNotificationPlugin() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        StatusBarNotificationPlugin plugin = (StatusBarNotificationPlugin) controller.getStatusBarNotificationPlugin();
        // as the lock screen does on resume: the user's notification mode (by default all notifications)
        new MissedEventsManager(app, null).refreshNotificationState();
        idle();

        app.bindService(new Intent(app, NotificationService.class).setAction(app.getString(R.string.action_bind)),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = ((NotificationService.LocalBinder) binder).getService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, 0);
        idle();
        assertNotNull(service);

        ViewGroup rows = plugin.getNotificationsContainer();
        post(1, false);
        StatusBarNotification ongoing = post(2, true);
        post(3, false);
        post(4, false);
        assertEquals(4, rows.getChildCount());

        service.onNotificationRemoved(ongoing);
        idle();
        assertEquals(3, rows.getChildCount());
        post(2, true);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setContentView(rows.getRootView());
        idle();
        rows.getRootView().findViewById(R.id.sb_clear_all_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("only the ongoing notification stays", 1, rows.getChildCount());
        assertEquals(ongoing.getKey(),
                ((NotificationFrameLayout) rows.getChildAt(0)).getNotificationWrapper().getStatusBarNotification().getKey());
        assertEquals(View.GONE, rows.getRootView().findViewById(R.id.sb_clear_all_btn).getVisibility());
    }
}
