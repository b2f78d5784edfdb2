package com.evririo.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.evririo.lockscreen.appservices.KeyguardIntentHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Opening something from the lock screen while the device's own lock is on: a splash asks the
 * system to unlock, and only once the user has unlocked is the page or notification opened;
 * otherwise the lock screen comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashDismissKeyguardActivityTest {

    private final Application app = Application.getInstance();
    private final ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));
    private final Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));

    @Before
    public void secureDeviceLocked() {
        keyguard.setIsDeviceSecure(true);
        keyguard.setIsDeviceLocked(true);
        keyguard.setKeyguardLocked(true);
        shadowOf(app).clearNextStartedActivities();
    }

    /** Shows the splash that the app started, as the system would. */
    private Activity showSplash() {
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashDismissKeyguardActivity.class.getName(), splash.getComponent().getClassName());
        return Robolectric.buildActivity(SplashDismissKeyguardActivity.class, splash).setup().get();
    }

    @Test
    public void pageOpensAfterTheUserUnlocks() {
        app.getService(KeyguardIntentHandler.class).startActivityConsideringKeyguard(app, page);
        Activity splash = showSplash();
        assertNull(shadowOf(app).getNextStartedActivity());

        keyguard.setKeyguardLocked(false);
        assertEquals(page.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pageOpensAtOnceWhenUnlockedBeforeTheSplashShows() {
        app.getService(KeyguardIntentHandler.class).startActivityConsideringKeyguard(app, page);
        keyguard.setIsDeviceLocked(false);
        keyguard.setKeyguardLocked(false);
        Activity splash = showSplash();
        assertEquals(page.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void notificationIntentIsSentAfterTheUserUnlocks() {
        PendingIntent notification = PendingIntent.getActivity(app, 3, page, PendingIntent.FLAG_IMMUTABLE);
        app.getService(KeyguardIntentHandler.class).sendPendingIntentConsideringKeyguard(notification, 0, null);
        showSplash();

        keyguard.setKeyguardLocked(false);
        assertEquals(page.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void cancelledUnlockBringsTheLockScreenBack() {
        app.getService(KeyguardIntentHandler.class).startActivityConsideringKeyguard(app, page);
        Activity splash = showSplash();

        // (a cancel within half a second of showing is taken as spurious and retried)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        keyguard.setKeyguardLocked(true);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LockerActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void screenOnSplashOnlyCoversTheKeyguard() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertTrue(splash.isFinishing());
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }
}
