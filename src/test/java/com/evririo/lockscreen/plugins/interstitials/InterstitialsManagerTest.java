package com.evririo.lockscreen.plugins.interstitials;

import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.start.server.recommender.model.AbstractSetter;
import com.evririo.start.server.recommender.model.InterstitialData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.evririo.lockscreen.plugins.interstitials.AdWrapper.IInterstitialsStateListener.AdState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An INTERSTITIAL setter from the server inserts a trigger ("starter/event") that is kept in the
 * store; the starter's event then loads its ad (the AdMob stand-in has no fill, so the waiting
 * starter hears STARTED then FAILED). A disabled setter removes the trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialsManagerTest {

    private static final String STARTER = "com.evririo.lockscreen.plugins.rss.RSSPlugin0";
    private static final String SETTER = "{\"type\": \"GeneralSetter\", \"name\": \"open_ad\", \"dataType\": \"INTERSTITIAL\","
            + " \"enable\": %s, \"data\": {\"targetStarter\": \"" + STARTER + "\", \"event\": \"starterOpen\", \"unitId\": \"unit-1\"}}";

    private static void apply(boolean enable) {
        CustomizationConnector.getInstance(Application.getInstance()).applySetters(Collections.singleton(
                GsonStore.getGson().fromJson(String.format(SETTER, enable), AbstractSetter.class)), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isStored() throws InterruptedException {
        final String trigger = InterstitialsManager.buildTriggerKey(STARTER, "starterOpen");
        for (InterstitialData data : new OrmLiteInterstitialStore().loadAll()) {
            if (trigger.equals(data.getTrigger())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aServerTriggerIsKeptAndLoadsItsAdOnTheStartersEvent() throws Exception {
        final InterstitialsManager manager = InterstitialsManager.getInstance(Application.getInstance());

        apply(true);

        assertTrue(manager.hasTrigger(STARTER, "starterOpen"));
        for (int i = 0; i < 100 && !isStored(); i++) {
            Thread.sleep(50);
        }
        assertTrue(isStored());

        final List<AdState> states = new ArrayList<>();
        assertTrue(manager.dispatchPluginEvent(STARTER, "starterOpen", new AdWrapper.IInterstitialsStateListener() {
            @Override
            public void onInterstitialStateChange(AdWrapper adWrapper, AdState state) {
                states.add(state);
            }
        }, true, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(AdState.STARTED, AdState.FAILED), states);

        apply(false);

        assertFalse(manager.hasTrigger(STARTER, "starterOpen"));
        for (int i = 0; i < 100 && isStored(); i++) {
            Thread.sleep(50);
        }
        assertFalse(isStored());
    }
}
