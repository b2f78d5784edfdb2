package com.evririo.lockscreen.userConsent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.settings.PromotionStrategy;
import com.evririo.lockscreen.ui.utils.ShowStrategiesController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The consent questionnaire: promoted on screen-on while the server asks (ASK) and the delay has
 * passed; Confirm turns the installed-apps state ON, No Thanks turns it OFF.
 */
@RunWith(RobolectricTestRunner.class)
public class UserConsentFlowTest {

    private CacheManager settings;

    @Before
    public void serverAsksForConsent() {
        settings = Application.getInstance().getSettings();
        settings.installedAppsSettings.installedAppsState.set(OnOffAsk.ASK);
        settings.booleanSettings.userConsentWasProcessed.set(false);
        settings.integerSettings.userConsentDelayMinutes.set(0);
    }

    /** Runs the screen-on strategy as the lock screen does and opens the screen it starts. */
    private UserConsentActivity promote() {
        PromotionStrategy strategy = new ShowStrategiesController(Application.getInstance())
                .findStrategy(ShowStrategiesController.StrategyTrigger.ScreenON);
        Activity lockScreen = Robolectric.buildActivity(Activity.class).setup().get();
        strategy.promptFirstInstall(lockScreen);
        Intent started = shadowOf(lockScreen).getNextStartedActivity();
        assertEquals(UserConsentActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(UserConsentActivity.class, started).setup().get();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertTrue(settings.booleanSettings.userConsentWasProcessed.get());
    }

    @Test
    public void confirmTurnsSharingOnAndIsNotAskedAgain() {
        click(promote(), R.id.user_consent_confirmation_button);

        assertEquals(OnOffAsk.ON, settings.installedAppsSettings.installedAppsState.get());
        assertFalse("an answered questionnaire is not promoted again", consentIsDue());
    }

    @Test
    public void noThanksTurnsSharingOff() {
        click(promote(), R.id.user_consent_dismiss);

        assertEquals(OnOffAsk.OFF, settings.installedAppsSettings.installedAppsState.get());
    }

    @Test
    public void newUserIsNotAskedBeforeTheDelay() {
        settings.integerSettings.userConsentDelayMinutes.set(60);
        Application.getInstance().getFirstOpenDateStore().reset();
        Application.getInstance().getFirstOpenDateStore().initIfAbsent();

        assertFalse(consentIsDue());
    }

    private static boolean consentIsDue() {
        return new ShowStrategiesController(Application.getInstance())
                .findStrategy(ShowStrategiesController.StrategyTrigger.ScreenON) instanceof UserConsentManager;
    }
}
