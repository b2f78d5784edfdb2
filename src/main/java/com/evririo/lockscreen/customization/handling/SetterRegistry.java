/*
 * Maps setter data types to the handler that applies them. create builds one instance of each
 * handler from application services, and findHandler looks up the handler for a received setter by
 * its data type string.
 */
package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ads.BannerAdRepository;
import com.evririo.lockscreen.ads.NativeAdsRepository;
import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.mznotifications.NotificationDatabase;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.pushmessaging.segmentation.SegmentationManager;
import com.evririo.start.server.recommender.model.GeneralSetter;

import java.util.HashMap;
import java.util.Map;

public class SetterRegistry {

    private final Map<String, SetterHandler> handlers;

    @VisibleForTesting
    SetterRegistry(@NonNull SetterHandler... setters) {
        // Handlers are keyed by getDataType; when two share a type, the one registered later
        // replaces the earlier one.
        handlers = new HashMap<>(setters.length);
        for (SetterHandler setter : setters) {
            register(setter);
        }
    }

    @NonNull
    public static SetterRegistry create(@NonNull Application app) {
        // The same settings cache feeds the tracking, settings and user consent handlers.
        final CacheManager cacheManager = app.getSettings();
        // The order of the arguments matters only for duplicate data types, where the later
        // handler wins.
        return new SetterRegistry(
                new PartnerIdSetter(),
                new InterstitialSetter(InterstitialsManager.getInstance(app)),
                new StarterPositionSetter(PluginsController.getDefaultInstance()),
                new NativeAdSetter(new NativeAdsRepository()),
                new BannerAdSetter(new BannerAdRepository()),
                new StartTrackingSetter(cacheManager),
                new SettingsSetter(cacheManager),
                new UserConsentSetter(cacheManager),
                new SegmentationManager(app).createSettingHandler(app),
                new ABTestingSetter(app),
                new MagazineNotificationSetter(NotificationDatabase.getInstance(app)),
                new RemoteDisableApplier(app),
                new MagazineUrlSetter(app)
        );
    }

    private void register(@NonNull SetterHandler handler) {
        handlers.put(handler.getDataType(), handler);
    }

    @Nullable
    public SetterHandler findHandler(@NonNull GeneralSetter setter) {
        // Returns null when no handler is registered for the setter's type, so callers must check
        // the result before applying.
        return handlers.get(setter.getDataType());
    }
}
