/*
 * Handles START_TRACKING setters by updating the tracking report interval and the stored on, off
 * or ask tracking state.
 */
package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.userConsent.OnOffAsk;
import com.evririo.lockscreen.utils.preference.OnOffAskPersistentResource;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.StartTrackingData;

import java.util.concurrent.ExecutionException;

class StartTrackingSetter extends BaseSetter<StartTrackingData> {

    private final OnOffAskPersistentResource onOffAskSetting;
    private final Resource<Integer>           reportEverySyncs;
    private final Resource<Boolean>           askUserSetting;

    public StartTrackingSetter(final CacheManager settings) {
        // Takes its three resources from different caches of the settings manager.
        this(settings.iconCache.startTrackingState, settings.bitmapCache.reportEveryXSyncs, settings.settingsCache.userAsked);
    }

    StartTrackingSetter(final OnOffAskPersistentResource onOffAskSetting,
                        final Resource<Integer> reportEverySyncs,
                        final Resource<Boolean> askUserPrompt) {
        super(StartTrackingData.class, "START_TRACKING");

        this.onOffAskSetting = onOffAskSetting;
        this.reportEverySyncs = reportEverySyncs;
        this.askUserSetting = askUserPrompt;
    }

    @Override
    protected void apply(@NonNull final StartTrackingData trackingData, @NonNull GeneralSetter setter) throws ExecutionException {
        // The interval is stored whether the setter is enabled or disabled.
        reportEverySyncs.set(trackingData.reportEveryXsyncs);

        // A disabled setter gives OFF, and an enabled one without askUser gives ON. An enabled one
        // with askUser gives ASK only while the user-asked flag is false; once that flag is true,
        // the stored state is left as it was.
        if (setter.isEnable()) {
            if (trackingData.askUser) {
                if (!askUserSetting.get()) {
                    onOffAskSetting.writeAsk(OnOffAsk.ASK);
                }
            } else {
                onOffAskSetting.writeAsk(OnOffAsk.ON);
            }
        } else {
            onOffAskSetting.writeAsk(OnOffAsk.OFF);
        }
    }

}
