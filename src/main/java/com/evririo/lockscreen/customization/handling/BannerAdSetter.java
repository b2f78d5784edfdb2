/*
 * Handles BANNER_AD setters by passing the parsed banner configuration and the setter's enabled
 * flag to the banner ad repository to persist.
 */
package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.ads.BannerAdRepository;
import com.evririo.start.server.recommender.model.BannerAdData;
import com.evririo.start.server.recommender.model.GeneralSetter;

import java.util.concurrent.ExecutionException;

public class BannerAdSetter extends BaseSetter<BannerAdData> {

    private BannerAdRepository bannerAdManager;

    public BannerAdSetter(BannerAdRepository bannerAdManager) {
        super(BannerAdData.class, "BANNER_AD");
        this.bannerAdManager = bannerAdManager;
    }

    @Override
    protected void apply(@NonNull final BannerAdData data, @NonNull GeneralSetter setter) throws ExecutionException {
            // The enabled flag is forwarded along with the data, so a disabled setter still
            // reaches the repository.
            bannerAdManager.persistConfiguration(data, setter.isEnable());
    }
}
