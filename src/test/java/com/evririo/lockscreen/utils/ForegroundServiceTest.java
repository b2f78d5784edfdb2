package com.evririo.lockscreen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * While the start sequence waits it binds ForegroundService and adds its notification builder:
 * the service shows the "initializing" notification in the foreground until the builder is
 * removed.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    private ForegroundService.ForegroundController controller;

    @Test
    public void foregroundNotificationShowsWhileABuilderIsAdded() {
        final Application app = Application.getInstance();
        ServiceConnection connection = new ForegroundService.ForegroundServiceConnection() {
            @Override
            public void onConnected(@NonNull ComponentName name, @NonNull ForegroundService.ForegroundController c) {
                controller = c;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        ForegroundService.bindToService(app, (ForegroundService.ForegroundServiceConnection) connection);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the service was bound", controller);

        Notification.Builder builder = ForegroundService.createNotificationBuilder(app);
        controller.addNotification(builder);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(nm).getNotification(20190305);
        assertNotNull(shown);
        assertNotNull("the system refuses a foreground notification without a small icon", shown.getSmallIcon());
        assertEquals(app.getString(R.string.foreground_service_app_is_initializing, app.getString(R.string.app_name_to_change)),
                shown.extras.getString(Notification.EXTRA_TITLE));

        controller.removeNotification(builder);
        assertNull(shadowOf(nm).getNotification(20190305));
    }
}
