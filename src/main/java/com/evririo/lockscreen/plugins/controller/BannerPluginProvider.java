/*
 * Turns per-plugin banner ad configuration into factories that build an AdMob banner child only
 * when asked. createBannerProvider captures the plugin id and returns a factory. Each
 * createSliderPlugin call first reads the cached BannerAdData and fills an empty unit id from the
 * app's ad settings; when nothing is cached, it falls back to data built from the BannerSetter in
 * the inherited repository. Setters enabled through the parent processor get their logo prefetched
 * on a background queue. Non-AdMob data seen while data is allowed is logged and deleted from the
 * cache, and any exception yields null.
 */
package com.evririo.lockscreen.plugins.controller;

import android.content.Context;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.ads.BannerAdRepository;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.banners.BannerSettingsRepository;
import com.evririo.lockscreen.plugins.controller.banners.SliderPluginFactory;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.ui.sliderPlugin.AbstractBannerChild;
import com.evririo.lockscreen.ui.sliderPlugin.AdBannerPlugin;
import com.evririo.lockscreen.utils.AbstractObjectStore;
import com.evririo.lockscreen.utils.DAOException;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.start.server.recommender.model.BannerAdData;
import com.evririo.start.server.recommender.model.BannerSetter;
import com.crashlytics.android.Crashlytics;

/**
 * Creates banner factories for plugins from the cached banner ad data or, when there is none,
 * from the stored banner setters. Only AdMob banners are created; other providers are reported
 * and removed from the cache.
 */
public class BannerPluginProvider extends RecommendationProcessor<BannerSetter>
{
    private static final String TAG = BannerPluginProvider.class.getSimpleName();

    /**
     * Placeholder factory that logs a warning and returns no banner, so callers must handle a null
     * child.
     */
    public static final SliderPluginFactory EMPTY_PROVIDER = new SliderPluginFactory()
    {
        @Override
        public AbstractBannerChild createSliderPlugin(final Context ctx)
        {
            Logger.w(TAG, "empty banners provider called");
            return null;
        }
    };
    /**
     * Cache of BannerAdData looked up by plugin id. It is read on every factory call and pruned of
     * entries with unsupported providers.
     */
    private BannerAdRepository adCache = new BannerAdRepository();

    public BannerPluginProvider(final Context ctx)
    {
        // The repository is given an id extractor that returns each setter's starter name,
        // together with the string "banners".
        super(new BannerSettingsRepository(ctx, new AbstractObjectStore.IdExtractor<BannerSetter>()
        {
            @Override
            public String extractId(final BannerSetter object)
            {
                return getStarterName(object);
            }

            public String getStarterName(final BannerSetter bannerSetter)
            {
                return bannerSetter.getStarterName();
            }
        }, "banners"));
    }

    @Override
    protected void onEnabled(final BannerSetter BannerSetter)
    {
        // Runs on the shared queue executor so the network fetch stays off the caller's thread.
        // Picasso's fetch() only warms its cache and puts no image into a view.
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // TextUtils.isEmpty covers both null and empty URLs, so setters without a logo are
                // skipped.
                if (!TextUtils.isEmpty(BannerSetter.getLogoUrl()))
                {
                    BitmapResolver.getInstance().getPicasso().load(BannerSetter.getLogoUrl()).fetch();
                }
            }
        });
    }

    @Override
    protected void onDisabled(final BannerSetter BannerSetter)
    {
    }

    /**
     * Method for creating providers of banners according to banner data.
     * @param plugin - cur plugin.
     * @return factory that creates an {@link AdBannerPlugin} for the plugin, or <code>null</code>
     * when no banner can be shown.
     */
    public SliderPluginFactory createBannerProvider(final ILockScreenPlugin plugin)
    {
        // The id is read once, when the factory is created. The cache is read on each
        // createSliderPlugin call, so the factory sees the data present at that moment.
        final String pluginId = plugin.getPluginId();

        return new SliderPluginFactory()
        {
            @Override
            public AbstractBannerChild createSliderPlugin(final Context ctx)
            {
                try
                {
                    BannerAdData bannerAd = adCache.getConfiguration(pluginId);
                    // A cached entry with an empty unit id is patched in place with the app-wide
                    // AdMob unit id from settings, before the provider check runs.
                    if (bannerAd != null && TextUtils.isEmpty(bannerAd.getUnitId()))
                    {
                        // get AdMob ID from settings
                        bannerAd.setUnitId(Application.getInstance().getSettings().adSettings.adMobUnitId.get());
                    }

                    // If nothing is cached, the code falls back to data built from the stored
                    // setter. If there is no setter either, no banner is made.
                    if (bannerAd == null)
                    {
                        bannerAd = createDefaultAdData();
                        if (bannerAd == null)
                        {
                            return null;
                        }
                    }
                    final String bannerId = bannerAd.getSetterName();
                    final String provider = bannerAd.getProvider();
                    // The data-allowed state only affects data whose provider is not AdMob, where
                    // it decides whether the entry is reported and deleted. AdMob banners are
                    // built whether or not data is allowed.
                    final boolean isOnline = ConnectivityStateReceiver.getInstance().isDataAllowed();
                    Logger.log(TAG, "getBanner: plugin=%s provider=%s bannerId=%s canShow=%s", plugin,
                            provider, bannerId, isOnline);

                    AbstractBannerChild banner = null;
                    // A provider that passes isAdMob with a non-empty unit id gives an
                    // AdBannerPlugin. If the unit id is empty, an error is logged and null is
                    // returned. Any other provider returns null, and only while data is allowed is
                    // it logged to Crashlytics and removed from the cache.
                    if (AbstractBannerChild.isAdMob(provider))
                    {
                        final String unitId = bannerAd.getUnitId();
                        if (TextUtils.isEmpty(unitId))
                        {
                            Logger.e(TAG, "empty unit id for AdMob banner:" + bannerId);
                        }
                        else
                        {
                            Logger.log(TAG, "getBanner: unitId=%s", unitId);
                            banner = new AdBannerPlugin(ctx, 0, provider, pluginId, bannerId, unitId);
                        }

                    }
                    else if (isOnline)
                    {
                        Logger.w(TAG, "unsupported banner: " + bannerAd);
                        Crashlytics.log("unsupported banner: bannerId=" + bannerId);
                        adCache.deleteConfiguration(bannerAd);
                    }

                    return banner;
                }
                catch (final Exception e)
                {
                    Logger.e(TAG, "getBanner: pluginId=" + pluginId, e);
                    return null;
                }
            }



            /**
             * Builds AdMob banner data from the plugin's banner setter when no cached banner data exists
             * @return - banner ad from banner setter, or <code>null</code> if no setter is found
             */
            private BannerAdData createDefaultAdData()
            {
                BannerSetter setter;
                try
                {
                    // The setter is looked up by plugin id with no factory, and a DAOException is
                    // treated the same as finding no setter.
                    setter = getRepository().get(pluginId, null);
                }
                catch (DAOException ex)
                {
                    Logger.d(TAG, "No 'Banner' setter found for plugin:" + pluginId);
                    setter = null;
                }

                // The new data targets the setter's starter name, takes the settings unit id and
                // has its provider set to the literal "AdMob". If the settings unit id is empty,
                // createSliderPlugin later logs the empty-unit-id error and returns null.
                BannerAdData defaultData = setter == null ? null : new BannerAdData();
                if (defaultData != null)
                {
                    defaultData.setTargetStarter(setter.getStarterName());
                    defaultData.setUnitId(Application.getInstance().getSettings().adSettings.adMobUnitId.get());
                    defaultData.setSetterName(setter.getName());
                    defaultData.setProvider("AdMob");
                }
                return defaultData;
            }
        };
    }
}
