package com.evririo.lockscreen.pushmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.pushmessaging.interaction.NotificationInteractionService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** J2 and J3: a push as the SDK hands it to IncomingMessageService, and a tap on the notification it posts. */
@RunWith(RobolectricTestRunner.class)
public class IncomingPushTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    private static OSNotificationReceivedResult push(String id, String extras) throws Exception {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = new OSNotificationPayload();
        result.payload.notificationID = id;
        result.payload.title = "News";
        result.payload.body = "Something happened";
        result.payload.additionalData = new JSONObject(extras);
        return result;
    }

    private void receive(OSNotificationReceivedResult push) {
        IncomingMessageService service = Robolectric.buildService(IncomingMessageService.class).create().get();
        service.onNotificationProcessing(push);
    }

    /** The next activity started within a few seconds (actions run on a worker thread). */
    private Intent awaitStartedActivity() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private Notification posted(String id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id, 1025);
    }

    @Test
    public void aSilentPushRunsItsActionAtOnceAndPostsNothing() throws Exception {
        receive(push("m1", "{\"action\":\"launch_app\",\"notification\":\"none\"}"));

        Intent started = awaitStartedActivity();
        assertNotNull("launch_app without a target opens this app", started);
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
        assertNull(posted("m1"));
    }

    @Test
    public void aNotificationIsPostedOnlyWhileTheUserAllowsIt() throws Exception {
        String key = app.getString(R.string.push_messaging_user_enable_notifications_key);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, false).commit();
        receive(push("m2", "{\"action\":\"launch_app\",\"notification\":\"simple\"}"));
        assertNull(posted("m2"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(key).commit();
        receive(push("m3", "{\"action\":\"launch_app\",\"notification\":\"simple\"}"));
        Notification notification = posted("m3");
        assertNotNull(notification);
        assertEquals("Something happened", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull("the action waits for the tap", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aTapOnThePushNotificationRunsItsAction() throws Exception {
        receive(push("m4", "{\"action\":\"launch_app\",\"notification\":\"simple\"}"));
        Intent tap = shadowOf(posted("m4").contentIntent).getSavedIntent();

        // The system hands the service a parcelled copy of the PendingIntent's intent.
        Parcel parcel = Parcel.obtain();
        tap.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        delivered.setExtrasClassLoader(getClass().getClassLoader());
        parcel.recycle();
        assertEquals(NotificationInteractionService.class.getName(), delivered.getComponent().getClassName());
        ServiceController<NotificationInteractionService> service =
                Robolectric.buildService(NotificationInteractionService.class, delivered).create();
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = awaitStartedActivity();
        assertNotNull("the tap runs launch_app", started);
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
    }
}
