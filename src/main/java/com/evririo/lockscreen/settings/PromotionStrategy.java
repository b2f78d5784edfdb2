package com.evririo.lockscreen.settings;

import android.app.Activity;

import com.evririo.lockscreen.ui.utils.ShowStrategiesController;

/**
 * Something the lock screen shows once over itself (a screen, a prompt) when its trigger comes and
 * it is due; ShowStrategiesController picks the first one that is.
 */
public interface PromotionStrategy {

    ShowStrategiesController.StrategyTrigger getTrigger();

    /** Whether it is due now. */
    boolean shouldPromotePermissions();

    /** Shows it over the lock screen activity. */
    void promptFirstInstall(Activity activity);
}
