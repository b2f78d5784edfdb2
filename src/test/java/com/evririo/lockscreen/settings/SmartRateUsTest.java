package com.evririo.lockscreen.settings;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RatingBar;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.go.R;
import com.evririo.start.server.recommender.model.GeneralSetter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smart rate-us dialog: the server's setter turns it on for the home screen; it is shown at
 * screen-on over the lock screen once due, and "later" puts it off, longer each time. Five stars
 * open the app's store page; a lower rating's feedback form takes only a valid e-mail address.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartRateUsTest {

    private static final String STORE = "https://store.example.com/apps?id=app";

    private android.app.Application app;
    private ActivityController<LockerActivity> locker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        idle();
    }

    @Test
    public void comesDueAtScreenOnAndLaterPutsItOff() {
        screenOn();
        assertNull("off on the home screen by default", nextStarted(SmartRateUsDialog.class));

        rateUsSetter(true, 0, 2, 3);
        screenOn();
        final Intent prompt = nextStarted(SmartRateUsDialog.class);
        assertNotNull("the dialog is shown when due", prompt);
        SmartRateUsDialog dialog = Robolectric.buildActivity(SmartRateUsDialog.class, prompt).setup().get();
        long before = System.currentTimeMillis();
        dialog.findViewById(R.id.later_btn).performClick();
        assertTrue(dialog.isFinishing());
        assertDueIn(before, 2);

        screenOn();
        assertNull("not shown again before its time", nextStarted(SmartRateUsDialog.class));

        // when it comes again, a second "later" puts it off three times as long
        dialog = Robolectric.buildActivity(SmartRateUsDialog.class, prompt).setup().get();
        before = System.currentTimeMillis();
        dialog.findViewById(R.id.later_btn).performClick();
        assertDueIn(before, 6);
    }

    @Test
    public void fiveStarsOpenTheStorePageWithTheMarketParamsAddedOnce() {
        final Intent opened = fiveStars("true");
        assertTrue("the page once, then the params: " + opened.getDataString(), opened.getDataString().startsWith(STORE + "&"));
        assertNotNull(opened.getData().getQueryParameter("locale"));
    }

    @Test
    public void fiveStarsOpenTheStorePageAsItIsWhenTheMarketParamsAreOff() {
        assertEquals(STORE, fiveStars("false").getDataString());
    }

    @Test
    public void fiveStarsThenClosingOpensNoStorePage() {
        final SmartRateUsDialog dialog = dueDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(5);
        dialog.finish();    // closed, e.g. by back, before the redirect is due
        assertNull("no store page after closing", openedStorePage());
    }

    @Test
    public void theFeedbackFormRefusesABadAddressAndSendsWithAGoodOne() {
        final SmartRateUsDialog dialog = dueDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(3);
        final EditText mail = dialog.findViewById(R.id.mail);

        mail.setText("reader@example");
        dialog.findViewById(R.id.send_btn).performClick();
        assertEquals(app.getString(R.string.bad_mail_error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());

        mail.setText("reader@example.com");
        dialog.findViewById(R.id.send_btn).performClick();
        assertTrue(dialog.isFinishing());
    }

    /**
     * Five stars in the due dialog after the market settings of a sync, which reach the app in its
     * config broadcast; the store page that they open.
     */
    private Intent fiveStars(String useExtraParams) {
        app.sendBroadcast(new Intent("action_config_changed").setPackage(app.getPackageName())
                .putExtra("market_use_google", "false").putExtra("market_use_extra_params", useExtraParams)
                .putExtra("market_plugins_url", STORE));
        idle();
        final SmartRateUsDialog dialog = dueDialog();

        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(5);
        return openedStorePage();
    }

    /** The store page that the dialog opened once the main looper has run, or null. */
    private Intent openedStorePage() {
        idle();
        idle();

        Intent opened;
        do {
            opened = shadowOf(app).getNextStartedActivity();
        } while (opened != null && !Intent.ACTION_VIEW.equals(opened.getAction()));
        return opened;
    }

    /** The dialog as the lock screen shows it when it is due (SettingsStrategy). */
    private SmartRateUsDialog dueDialog() {
        return Robolectric.buildActivity(SmartRateUsDialog.class,
                new Intent(app, SmartRateUsDialog.class).putExtra("opened_form_bundle_key", 1)).setup().get();
    }

    private void rateUsSetter(boolean onHomeScreen, int firstDelayDays, int laterDays, int laterFactor) {
        final String data = "{\"first_appearance_delay\":" + firstDelayDays + ",\"appearance_threshold_in_date\":"
                + laterDays + ",\"later_formula_factor\":" + laterFactor + "}";
        CustomizationConnector.getInstance(app).applySetters(Collections.singletonList(
                new GeneralSetter("rate_us", "SMART_RATE_US", data, onHomeScreen, true)), false);
        idle();
    }

    private void assertDueIn(long before, int days) {
        final long next = PreferenceManager.getDefaultSharedPreferences(app).getLong("smart_rate_us_next_time_millis", 0);
        final long expected = before + TimeUnit.DAYS.toMillis(days);
        assertTrue("due in " + days + " days", next >= expected && next < expected + TimeUnit.MINUTES.toMillis(1));
    }

    /** The screen goes off: the app starts its lock screen (again). */
    private void screenOff() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        final Intent started = nextStarted(LockerActivity.class);
        if (locker == null) {
            locker = Robolectric.buildActivity(LockerActivity.class, started).setup();
        } else {
            locker.pause().newIntent(started).resume();
        }
        idle();
    }

    /** After a screen-off, the screen comes on over the lock screen. */
    private void screenOn() {
        screenOff();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
    }

    /**
     * The dialog if the app starts it within a few seconds (the screen-on work runs on the app's
     * queue thread), else null; other activities started meanwhile are dropped.
     */
    private Intent nextStarted(Class<?> activity) {
        for (int i = 0; i < 20; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (activity.getName().equals(started.getComponent().getClassName())) {
                    return started;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
