package com.evririo.lockscreen.ui.sliderPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A link opened from a starter: at once while the device is unlocked; while the keyguard is locked
 * it is kept, the lock screen closes, and it opens once the device is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenLinkTest {

    private static final String LINK = "https://news.example.com/story/7";

    private Application app;
    private LockerActivity locker;

    @Before
    public void showLockScreen() {
        app = Application.getInstance();
        locker = Robolectric.buildActivity(LockerActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops what the lock screen started on its own
        }
    }

    @Test
    public void linkOpensAtOnceWhenTheDeviceIsUnlocked() {
        DescriptionBlock.openLink(LINK, locker);

        final Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(LINK, opened.getDataString());
        assertFalse(locker.isFinishing());
    }

    @Test
    public void linkWaitsForTheUnlockWhileTheKeyguardIsLocked() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);

        DescriptionBlock.openLink(LINK, locker);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(locker.isFinishing());
        assertTrue(prefs.getBoolean("resendIntention", false));

        app.getService(KeyguardIntentHandler.class).runIntentOnUnlock();
        Intent opened = shadowOf(app).getNextStartedActivity();
        while (opened != null && !LINK.equals(opened.getDataString())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertFalse("opened once", prefs.getBoolean("resendIntention", false));
    }
}
