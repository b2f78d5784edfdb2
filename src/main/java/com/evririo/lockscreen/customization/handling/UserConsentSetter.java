/*
 * Stores the consent-screen delay from a UserConsentData payload: the base class is given the data
 * class and the "USER_CONSENT" key, and apply copies minutesUntilShow into an integer Resource.
 */
package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.UserConsentData;

import java.util.concurrent.ExecutionException;

/**
 * A setter for the number of minutes until the user consent screen is shown.
 */
class UserConsentSetter extends BaseSetter<UserConsentData> {

    private Resource<Integer> minutesSetter;

    /**
     * Production wiring takes the resource from the cache manager's bitmap cache; the other
     * constructor lets a caller pass any Resource instead.
     */
    public UserConsentSetter(CacheManager cacheManager) {
        this(cacheManager.bitmapCache.userConsentMinutes);
    }

    public UserConsentSetter(Resource<Integer> minutesSetter) {
        super(UserConsentData.class, "USER_CONSENT");
        this.minutesSetter = minutesSetter;
    }

    @Override
    protected void apply(@NonNull UserConsentData data, @NonNull GeneralSetter setter)
                                                                   throws ExecutionException {
        // Only minutesUntilShow is used; the GeneralSetter argument plays no part in the result.
        minutesSetter.set(data.minutesUntilShow);
    }
}
