package com.evririo.lockscreen.utils.suspendMonetization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.start.server.recommender.model.GeneralSetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * A server setter suspends monetization assets until its interval ends; a disabled one lifts the
 * suspension.
 */
@RunWith(RobolectricTestRunner.class)
public class SuspendMonetizationTest {

    private final Application app = Application.getInstance();

    private void receive(boolean enable, String data) {
        GeneralSetter setter = new GeneralSetter("suspend", "SUSPEND_MONETIZATION_ASSETS", data, enable, true);
        CustomizationConnector.getInstance(app).applySetters(Collections.singletonList(setter), false);
    }

    @Test
    public void suspendedAssetIsOffUntilTheIntervalEnds() throws InterruptedException {
        SuspendMonetizationHandler handler = app.getSuspendMonetization();
        receive(true, "{\"assetType\":[\"BANNER\"],\"interval\":1}");

        assertFalse(handler.isMonetizationEnabled(MonetizationAsset.BANNER));
        assertTrue("other assets stay on", handler.isMonetizationEnabled(MonetizationAsset.INTERSTITIAL));

        long deadline = System.currentTimeMillis() + 5000;
        while (!handler.isMonetizationEnabled(MonetizationAsset.BANNER)) {
            if (System.currentTimeMillis() > deadline) {
                fail("the suspension did not expire");
            }
            Thread.sleep(100);
        }
    }

    @Test
    public void allSuspendsEveryAssetAndADisabledSetterLiftsIt() {
        SuspendMonetizationHandler handler = app.getSuspendMonetization();
        receive(true, "{\"assetType\":[\"ALL\"],\"interval\":3600}");
        for (MonetizationAsset asset : MonetizationAsset.values()) {
            if (asset != MonetizationAsset.ALL) {
                assertFalse(asset.name(), handler.isMonetizationEnabled(asset));
            }
        }

        receive(false, "{\"assetType\":[\"ALL\"],\"interval\":3600}");
        assertTrue(handler.isMonetizationEnabled(MonetizationAsset.NATIVE_AD));
    }
}
