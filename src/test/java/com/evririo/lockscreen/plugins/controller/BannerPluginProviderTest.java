package com.evririo.lockscreen.plugins.controller;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ads.BannerAdRepository;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.ui.sliderPlugin.AdBannerPlugin;
import com.evririo.start.server.recommender.model.AbstractSetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A starter's banner (the factory PluginsController attaches to each starter): a server BannerSetter
 * for the starter gives an AdMob banner with the app's AdMob unit (none without a unit); banner
 * data (BANNER_AD) of a provider the app does not serve gives none and is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerPluginProviderTest {

    private static final String STARTER = "com.evririo.lockscreen.plugins.rss.RSSPlugin8";

    private static void apply(String setter) {
        CustomizationConnector.getInstance(Application.getInstance()).applySetters(Collections.singleton(
                GsonStore.getGson().fromJson(setter, AbstractSetter.class)), false);
    }

    private static AbstractPlugin starter() throws InterruptedException {
        PluginsControllerTest.awaitBuild();
        return (AbstractPlugin) PluginsController.getDefaultInstance().getPluginById(STARTER);
    }

    @Test
    public void aBannerSetterGivesTheStarterAnAdMobBanner() throws Exception {
        final Application app = Application.getInstance();
        final AbstractPlugin plugin = starter();
        apply("{\"type\": \"BannerSetter\", \"name\": \"banner8\", \"starterName\": \"" + STARTER + "\", \"enable\": true}");

        // without an AdMob unit there is no banner
        assertNull(plugin.getBannersProvider().createSliderPlugin(app));

        app.getSettings().adSettings.adMobUnitId.set("unit-3");
        assertTrue(plugin.getBannersProvider().createSliderPlugin(app) instanceof AdBannerPlugin);
    }

    @Test
    public void bannerDataOfAnotherProviderGivesNoBannerAndIsDropped() throws Exception {
        final Application app = Application.getInstance();
        final AbstractPlugin plugin = starter();
        apply("{\"type\": \"GeneralSetter\", \"name\": \"other\", \"dataType\": \"BANNER_AD\", \"enable\": true,"
                + " \"data\": {\"targetStarter\": \"" + STARTER + "\", \"unitId\": \"u\", \"provider\": \"OtherNetwork\"}}");
        assertTrue(new BannerAdRepository().getConfiguration(STARTER) != null);

        assertNull(plugin.getBannersProvider().createSliderPlugin(app));

        assertNull(new BannerAdRepository().getConfiguration(STARTER));
    }
}
