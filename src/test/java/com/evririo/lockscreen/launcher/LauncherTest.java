package com.evririo.lockscreen.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The app as the home screen: the home button leads to the home app chosen for after unlock, to
 * the lock screen while it shows, or else to a chooser of the other home apps.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    static final ComponentName OTHER_HOME = new ComponentName("com.example.home", "com.example.home.Home");

    private final Application app = Application.getInstance();

    private Intent pressHome() {
        shadowOf(app).clearNextStartedActivities();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setComponent(new ComponentName(app, Launcher.class));
        // It finishes in onCreate, so Android neither starts nor resumes it.
        Robolectric.buildActivity(Launcher.class, home).create();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Another home app is installed. */
    static void installOtherHome(android.content.Context app) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(OTHER_HOME);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(OTHER_HOME, filter);
    }

    @Test
    public void homeButtonOpensTheChosenHomeApp() {
        installOtherHome(app);
        HomeButtonWizardManager.getInstance().saveLauncherAfterUnlock(
                app.getPackageManager().resolveActivity(new Intent().setComponent(OTHER_HOME), 0), app);

        // The first time after the app's start it waits a second for the home app.
        assertNull(pressHome());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(OTHER_HOME, shadowOf(app).getNextStartedActivity().getComponent());

        assertEquals(OTHER_HOME, pressHome().getComponent());
    }

    @Test
    public void withoutAChoiceTheChooserThenTheShowingLockScreen() {
        Intent chooser = pressHome();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertArrayEquals(new ComponentName[]{new ComponentName(app, Launcher.class)},
                chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));

        ActivityController<LockerActivity> locker = Robolectric.buildActivity(LockerActivity.class).setup();
        try {
            assertEquals(LockerActivity.class.getName(), pressHome().getComponent().getClassName());
        } finally {
            locker.pause().stop().destroy();
        }
    }
}
