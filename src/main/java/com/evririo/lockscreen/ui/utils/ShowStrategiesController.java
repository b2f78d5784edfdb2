/*
 * Holds the promotion strategies in a fixed order and picks the one to show for a trigger.
 */
package com.evririo.lockscreen.ui.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.loadingscreen.LoadingScreenStrategy;
import com.evririo.lockscreen.settings.PromotionStrategy;
import com.evririo.lockscreen.settings.SettingsStrategy;
import com.evririo.lockscreen.userConsent.UserConsentManager;
import com.evririo.lockscreen.utils.permissions.FirstInstallPromotion;

import java.util.ArrayList;
import java.util.List;

public class ShowStrategiesController
{
    private List<PromotionStrategy> strategies;

    private Context mContext;

    public enum StrategyTrigger
    {
        ScreenON,
        AppResumed

    }

    public ShowStrategiesController(Context context)
    {
        mContext = context;
        initStrategies();
    }

    /**
     * List order is priority order: findStrategy returns the first match, so the loading screen
     * strategy is checked before first-install, consent and settings.
     */
    private void initStrategies()
    {
        strategies = new ArrayList<>();
        strategies.add(new LoadingScreenStrategy(mContext));
        strategies.add(new FirstInstallPromotion(mContext));
        strategies.add(new UserConsentManager(mContext));
        strategies.add(new SettingsStrategy(mContext));
    }

    @Nullable
    public PromotionStrategy findStrategy(StrategyTrigger trigger)
    {
        for (PromotionStrategy strategy : strategies)
        {
            // shouldPromotePermissions is asked only of strategies whose trigger matches; null
            // comes back when none qualifies.
            if (strategy.getTrigger() == trigger && strategy.shouldPromotePermissions())
            {
                return strategy;
            }
        }
        return null;
    }

}
