package com.evririo.lockscreen.plugins.interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    private final List<String> events = new ArrayList<>();

    private AdProvider.AdEventListener listener(final String name) {
        return new AdProvider.AdEventListener() {
            @Override
            public void onAdOpened() {
                events.add(name + " opened");
            }

            @Override
            public void onAdClosed() {
                events.add(name + " closed");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                events.add(name + " failed " + i);
            }

            @Override
            public void onAdLeftApplication() {
                events.add(name + " left");
            }

            @Override
            public void onAdLoaded() {
                events.add(name + " loaded");
            }
        };
    }

    @Test
    public void triggersOfOneUnitShareTheAdAndItsEventsGoToTheLoader() {
        final AdLoader loader = new AdLoader(RuntimeEnvironment.getApplication());
        final AdProvider.AdEventListener open = listener("open");
        final AdProvider.AdEventListener close = listener("close");
        final AdLoader.AdHandle openHandle = loader.acquire("AdMob", "unit", true, open);
        final AdLoader.AdHandle closeHandle = loader.acquire("AdMob", "unit", false, close);

        closeHandle.loadAd();
        // the shared ad is loading for both triggers
        assertEquals(true, openHandle.isLoading());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[close failed 3]", events.toString());
        assertFalse(openHandle.isLoading());

        // once the loading trigger lets go, the other one gets the events
        loader.release("AdMob", "unit", false, close);
        openHandle.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[close failed 3, open failed 3]", events.toString());
    }
}
