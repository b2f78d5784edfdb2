/*
 * Decides when to show the installed-apps consent questionnaire on screen-on, records the answer
 * and launches UserConsentActivity. While the setting is ASK and no answer is recorded, each call
 * to shouldPromotePermissions counts a screen-on. Upgraded users are prompted from the second
 * counted screen-on. Other users are prompted once the configured number of minutes has passed
 * since the first-open timestamp. applyAnswer ends the prompting by marking consent processed.
 */
package com.evririo.lockscreen.userConsent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.settings.PromotionStrategy;
import com.evririo.lockscreen.ui.utils.ShowStrategiesController;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.OnOffAskPersistentResource;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.preference.TimestampResource;
import com.google.common.base.Supplier;

import java.util.concurrent.TimeUnit;

public class UserConsentManager implements PromotionStrategy {
    private static final String TAG = UserConsentManager.class.getSimpleName();
    /**
     * Static, so every instance in the process shares it. It is not persisted and starts again at
     * 0 when the process restarts. It counts only calls made while prompting is enabled and no
     * answer is recorded.
     */
    private static int screenOnCount = 0;
    private final Context context;
    private final SharedPreferences preferences;
    private OnOffAskPersistentResource installedAppsSetting;
    private final Supplier<Integer> delayMinutes;
    private final Resource<Boolean> consentProcessed;
    private final TimestampResource firstScreenOnTimer;

    /**
     * Creates a new manager whose getter/setters read and write from/to one or more preferences.
     * This util is responsible for encapsulating the data model around promoted consent questionnaire.
     *
     * @param context context
     */
    public UserConsentManager(Context context) {
        // Pulls every collaborator from the application settings. The private constructor takes
        // them directly.
        this(context,
                getConsentPreferences(context),
                Application.getInstance().getSettings().installedAppsSettings.installedAppsState,
                Application.getInstance().getSettings().integerSettings.userConsentDelayMinutes,
                Application.getInstance().getSettings().booleanSettings.userConsentWasProcessed,
                Application.getInstance().getFirstOpenDateStore());
    }

    private UserConsentManager(Context context,
                               SharedPreferences preferences,
                               OnOffAskPersistentResource installedAppsSetting,
                               Supplier<Integer> delayMinutes,
                               Resource<Boolean> consentProcessed,
                               TimestampResource firstScreenOnTimer) {
        this.context = context;
        this.preferences = preferences;
        this.installedAppsSetting = installedAppsSetting;
        this.delayMinutes = delayMinutes;
        this.consentProcessed = consentProcessed;
        this.firstScreenOnTimer = firstScreenOnTimer;
    }

    @NonNull
    private static SharedPreferences getConsentPreferences(@NonNull Context context) {
        // Same file name that UserConsentActivity opens for its confirmation flag.
        return context.getSharedPreferences("user_consent_preferences_key",
                Context.MODE_PRIVATE);
    }


    /**
     * Mark that current user was upgraded
     */
    public void markUserUpgraded() {
        // After this flag is set, shouldAskUser uses the screen-on count rule instead of the
        // elapsed-time rule.
        Logger.d(TAG, "User was upgraded");
        preferences.edit()
                .putBoolean("UserConsent.user_was_upgraded", true)
                .apply();
    }

    /**
     * Records user choice and marks that consent has been processed.
     */
    public void applyAnswer(OnOffAsk choice) {
        // Marked processed for either choice. A setting already ON or OFF is kept, so dismissing
        // while it is ON leaves it ON.
        consentProcessed.set(true);
        if (installedAppsSetting.get() == OnOffAsk.ASK){
            installedAppsSetting.set(choice);
        }
    }


    /**
     * Returns true if the user choice was recorded
     * (i.e. the user has seen questionnaire and has chosen an option).
     * @return true if answer was applied.
     */
    public boolean isConsentProcessed() {
        return consentProcessed.get();
    }

    private boolean shouldAskUser() {
        boolean DO_PROMOTE;
        boolean userWasUpgraded = preferences.getBoolean("UserConsent.user_was_upgraded", false);
        long firstScreenOnTimerTimestamp = firstScreenOnTimer.getTimestamp();
        if(userWasUpgraded) {
            Logger.d(TAG, "User Was Upgraded, Screen On Counter = " + screenOnCount);
            // Example: the first enabled call raises the count to 1 and returns false; the second
            // raises it to 2 and returns true.
            DO_PROMOTE = screenOnCount >= 2;
        } else {
            int delayMinutes = this.delayMinutes.get();
            Logger.d(TAG, "New User, number of minutes passed from the first Screen ON = " +
                    TimeUnit.MILLISECONDS.toMinutes((System.currentTimeMillis() - firstScreenOnTimerTimestamp)) + " MINUTES");
            // Elapsed time since the first-open timestamp. With delayMinutes 30, the threshold is
            // 1,800,000 ms.
            long currentTimerInMillis = System.currentTimeMillis() - firstScreenOnTimerTimestamp;
            DO_PROMOTE = currentTimerInMillis >= TimeUnit.MINUTES.toMillis(delayMinutes);
        }
        return DO_PROMOTE;
    }

    @Override
    public boolean shouldPromotePermissions() {
        boolean DO_PROMOTE = false;
        if (isEnabled() && !isConsentProcessed()) {
            // Incremented before shouldAskUser reads it, so the current screen-on is already
            // counted.
            screenOnCount = screenOnCount + 1;
            DO_PROMOTE = shouldAskUser();
        } else {
            // Logs the state that stopped the prompt, either a setting other than ASK or an answer
            // already recorded.
            Logger.d(TAG, " installedAppsState = " + installedAppsSetting.get() + "  userConsentWasProcessed = " + consentProcessed.get());
        }
        return DO_PROMOTE;
    }

    private boolean isEnabled() {
        // Prompting is enabled only while the setting is ASK. Any recorded ON or OFF answer turns
        // it off.
        return installedAppsSetting.get() == OnOffAsk.ASK;
    }

    @Override
    public ShowStrategiesController.StrategyTrigger getTrigger() {
        // The controller evaluates this strategy on screen-on events.
        return ShowStrategiesController.StrategyTrigger.ScreenON;
    }

    private Intent createIntent() {
        Intent intent = new Intent(context, UserConsentActivity.class);
        // NEW_TASK allows starting from the stored Context, which need not be an Activity.
        // NO_HISTORY drops the questionnaire from the back stack once the user leaves it, and
        // REORDER_TO_FRONT brings an existing instance forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override
    public void promptFirstInstall(Activity activity) {
        // The intent is built from the context given at construction, while the passed activity
        // only starts it.
        activity.startActivity(createIntent());
    }
}
