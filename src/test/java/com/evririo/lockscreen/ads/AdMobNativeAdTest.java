package com.evririo.lockscreen.ads;

import android.os.Looper;
import android.widget.FrameLayout;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.start.server.recommender.model.AbstractSetter;
import com.evririo.start.server.recommender.model.NativeAdsData;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A native ad that the server configures (NATIVE_AD setter, maxRetry 2) is made for its starter's
 * container and loaded; the AdMob stand-in has no fill, so the first failure lets the caller retry
 * (onAdDismissed) and the one that reaches maxRetry is an error.
 */
@RunWith(RobolectricTestRunner.class)
public class AdMobNativeAdTest {

    private static final String STARTER = "com.evririo.lockscreen.plugins.rss.RSSPlugin0";

    @Test
    public void aFailedAdIsRetriedUntilMaxRetryThenReportedAsAnError() {
        final Application app = Application.getInstance();
        CustomizationConnector.getInstance(app).applySetters(Collections.singleton(GsonStore.getGson().fromJson(
                "{\"type\": \"GeneralSetter\", \"name\": \"native\", \"dataType\": \"NATIVE_AD\", \"enable\": true,"
                        + " \"data\": {\"targetStarter\": \"" + STARTER + "\", \"adType\": \"AdMob\", \"unitId\": \"unit-2\","
                        + " \"offset\": 1, \"recurring\": 5, \"maxRetry\": 2}}", AbstractSetter.class)), false);
        final NativeAdsData config = new NativeAdsRepository().getConfiguration(STARTER);
        assertEquals(2, config.getMaxRetry());

        final List<String> events = new ArrayList<>();
        final AbstractNativeAd ad = AbstractNativeAd.create(app, config, AbstractNativeAd.NativeAdSize.Small,
                new FrameLayout(app), new AbstractNativeAd.NativeAdListener() {
                    @Override
                    public void onAdReady() {
                        events.add("ready");
                    }

                    @Override
                    public void onAdDismissed() {
                        events.add("dismissed");
                    }

                    @Override
                    public void onError(int errorCode) {
                        events.add("error " + errorCode);
                    }
                });
        assertTrue(ad instanceof AdMobNativeAd);
        assertEquals("unit-2", ad.getAdUnitId());

        ad.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        ad.loadAd();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("dismissed", "error " + AdRequest.ERROR_CODE_NO_FILL), events);
        assertEquals(AbstractNativeAd.NativeAdState.Failed, ad.getState());
        assertEquals(2, ad.getErrorCount());
        ad.destroy();
    }
}
