/*
 * Handles NATIVE_AD setters by giving the parsed native ads configuration to the repository for
 * storage.
 */
package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.ads.NativeAdsRepository;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.NativeAdsData;

import java.util.concurrent.ExecutionException;

public class NativeAdSetter extends BaseSetter<NativeAdsData> {

    private NativeAdsRepository nativeAdManager;

    public NativeAdSetter(NativeAdsRepository nativeAdManager) {
        super(NativeAdsData.class, "NATIVE_AD");
        this.nativeAdManager = nativeAdManager;
    }

    @Override
    protected void apply(@NonNull final NativeAdsData data, @NonNull GeneralSetter setter) throws ExecutionException {
        // Only the data is passed, so whether the setter is enabled does not change what is
        // persisted.
        nativeAdManager.persistConfiguration(data);
    }

}
