package com.evririo.lockscreen.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.utils.ShowStrategiesController;

/**
 * Shows the smart rate-us dialog over the lock screen when the screen turns on and it is due (see
 * {@link SmartRateUsHelper}).
 */
public class SettingsStrategy implements PromotionStrategy {

    /** The dialog's form for the home screen. */
    private static final int HOME_SCREEN_FORM = 1;

    private final Context context;

    public SettingsStrategy(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Called once per new app version. After an upgrade (not a fresh install) the dialog greets
     * the new version in its title.
     */
    public static void migrate(String lastVersion, String currentVersion, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.smart_rate_us_is_start_updated_key),
                        !TextUtils.isEmpty(lastVersion) && !lastVersion.equalsIgnoreCase(currentVersion))
                .apply();
    }

    @Override
    public ShowStrategiesController.StrategyTrigger getTrigger() {
        return ShowStrategiesController.StrategyTrigger.ScreenON;
    }

    @Override
    public boolean shouldPromotePermissions() {
        return SmartRateUsHelper.isRateUsDue(context);
    }

    @Override
    public void promptFirstInstall(Activity activity) {
        activity.startActivity(new Intent(activity, SmartRateUsDialog.class)
                .putExtra("opened_form_bundle_key", HOME_SCREEN_FORM));
    }
}
