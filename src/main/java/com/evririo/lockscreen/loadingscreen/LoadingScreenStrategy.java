package com.evririo.lockscreen.loadingscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.settings.PromotionStrategy;
import com.evririo.lockscreen.ui.utils.ShowStrategiesController;

/**
 * Shows the loading screen once when the user opened the locker himself (the locker then sets
 * "is_need_to_display_loading"), if the loading screen is turned on.
 */
public class LoadingScreenStrategy implements PromotionStrategy {

    static final String DISPLAY_LOADING_KEY = "is_need_to_display_loading";

    private final SharedPreferences preferences;

    public LoadingScreenStrategy(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean shouldPromotePermissions() {
        return preferences.getBoolean(DISPLAY_LOADING_KEY, false)
                && Application.getInstance().getSettings().settingsCache.launcherShowLoadingScreen.get();
    }

    @Override
    public void promptFirstInstall(Activity activity) {
        preferences.edit().putBoolean(DISPLAY_LOADING_KEY, false).apply();
        activity.startActivity(new Intent(activity, LoadingScreenActivity.class));
    }

    @Override
    public ShowStrategiesController.StrategyTrigger getTrigger() {
        return ShowStrategiesController.StrategyTrigger.AppResumed;
    }
}
