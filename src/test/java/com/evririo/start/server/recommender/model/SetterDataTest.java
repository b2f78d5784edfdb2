package com.evririo.start.server.recommender.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evririo.lockscreen.plugins.rss.AdTypes;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetterDataTest {

    @Test
    public void interstitialTakesTriggerNameAndStateFromItsSetter() {
        final GeneralSetter setter = new GeneralSetter("int1", "INTERSTITIAL",
                "{\"targetStarter\": \"rss_0\", \"event\": \"starterOpen\", \"provider\": \"admob\"}", false, true);
        final InterstitialData data = new Gson().fromJson(setter.getData(), InterstitialData.class);

        data.completeDataAfterParsing(setter);

        assertEquals("rss_0/starterOpen", data.getTrigger());
        assertEquals("int1", data.getSetterName());
        assertFalse(data.isEnabled());
        assertEquals(InterstitialData.ADMOB, data.getProvider());
    }

    @Test
    public void adTypesAreReadFromTheirValuesAndKeyTheId() {
        assertEquals(Arrays.asList(AdTypes.ADMOB, AdTypes.MOBITECH_BANNER),
                AdConfiguration.parseAdTypes("AdMob, unknown,Mobitech_banner"));
        assertTrue(AdConfiguration.parseAdTypes("").isEmpty());

        final AdConfiguration configuration = new AdConfiguration();
        configuration.setTargetStarter("rss_0");
        configuration.setAdTypes(Arrays.asList(AdTypes.ADMOB, AdTypes.YAHOO));
        final AdConfiguration single = new AdConfiguration(configuration);
        single.setAdTypes(Collections.singletonList(AdTypes.ADMOB));
        single.generateId();

        assertEquals("rss_0_ADMOB", single.getId());
        // the copy's types are its own
        single.getAdType().add(AdTypes.MOBITECH_NEXT_ARTICLE);
        assertEquals(2, single.getAdType().size());
        assertEquals(Arrays.asList(AdTypes.ADMOB, AdTypes.YAHOO), configuration.getAdType());
    }

    @Test
    public void drawerDataFromTheServerIsNotLocal() {
        final EnrichedDrawerData fromServer = new Gson().fromJson(
                "{\"starterName\": \"news\", \"starterEnrichedText\": \"Hi\"}", EnrichedDrawerData.class);
        assertTrue(fromServer.isFromServer());
        assertEquals("news", fromServer.getStarterTitle());
        assertFalse(new EnrichedDrawerData.Builder().starterEnrichedTextResId(1).build().isFromServer());
    }

    @Test
    public void aRedDotIntervalOfWeeksShowsTheDotThatLate() {
        // 100000 minutes give a show time 80000..119999 minutes, about 56 to 83 days, from now
        final RedDotData data = RedDotData.fromSetter(new GeneralSetter("dot", "RED_DOT_DATA",
                "{\"targetStarter\": \"rss_0\", \"interval\": 100000}", true, true), new Gson());
        data.calculateShowTime();
        assertTrue(data.getShowTime() > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(55));
    }
}
