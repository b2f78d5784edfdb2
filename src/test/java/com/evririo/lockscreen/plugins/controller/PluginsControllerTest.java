package com.evririo.lockscreen.plugins.controller;

import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.customization.CustomizationConnector;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.webview.WebViewPlugin;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;
import com.evririo.lockscreen.utils.throttle.ConditionGate;
import com.evririo.start.server.recommender.model.AbstractSetter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PluginsController, started by Application.onCreate: builds the starters, hands them to the lock
 * screen's slider panel, and on the next build replays the server's drawer data (stored in
 * OrmDynamicDataStore) as web starters.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsControllerTest {

    private static final String[] BUILT = {
            "com.evririo.lockscreen.plugins.gallery", "com.evririo.lockscreen.plugins.rss_0",
            "com.evririo.lockscreen.plugins.rss_8", "com.evririo.lockscreen.plugins.rss_13",
            "com.evririo.lockscreen.plugins.search", "com.evririo.lockscreen.plugins.quicksettings",
            "com.evririo.lockscreen.plugins.startergallery.StarterGalleryPlugin", "com.evririo.lockscreen.plugins.musicPlayer",
            "com.evririo.lockscreen.plugins.statusbarnotifications"};

    /** Waits (30 s at most) until the plugin controller has built its starters. */
    public static void awaitBuild() throws InterruptedException {
        final CountDownLatch built = new CountDownLatch(1);
        final ConditionGate.ConditionListener listener = new ConditionGate.ConditionListener() {
            @Override
            public void onMet(ConditionGate who) {
                built.countDown();
            }
        };
        PluginsController.getDefaultInstance().addBitmapListener(listener);
        assertTrue(built.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void theStartersAreBuiltAndShownOnTheLockScreen() throws Exception {
        awaitBuild();
        // the status bar starter is added on the UI thread
        shadowOf(Looper.getMainLooper()).idle();
        final PluginsController controller = PluginsController.getDefaultInstance();
        for (String key : BUILT) {
            assertNotNull(key, controller.getPluginByKey(key));
        }

        Robolectric.buildActivity(LockerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the starters reach the panel through the main looper, maybe after it shows
        for (int i = 0; i < 300 && !allStartersShown(controller); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final SliderPanel panel = LockerActivity.getSliderPanel();
        assertTrue(panel.isVisible());
        for (ILockScreenPlugin plugin : controller.getPluginList()) {
            if (PluginSettings.isPluginEnabled(Application.getInstance(), plugin)) {
                assertNotNull(plugin.getPluginId(), panel.findChildByPluginId(plugin.getPluginId()));
            }
        }
    }

    private static boolean allStartersShown(PluginsController controller) {
        final SliderPanel panel = LockerActivity.getSliderPanel();
        if (panel == null || !panel.isVisible()) {
            return false;
        }
        for (ILockScreenPlugin plugin : controller.getPluginList()) {
            if (PluginSettings.isPluginEnabled(Application.getInstance(), plugin) && panel.findChildByPluginId(plugin.getPluginId()) == null) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void storedDrawerDataComesBackAsAWebStarter() throws Exception {
        awaitBuild();
        final PluginsController controller = PluginsController.getDefaultInstance();
        CustomizationConnector.getInstance(Application.getInstance()).applySetters(Collections.singleton(
                GsonStore.getGson().fromJson("{\"type\": \"GeneralSetter\", \"name\": \"web\", \"dataType\": \"DRAWER\","
                        + " \"enable\": true, \"data\": {\"starterName\": \"web_news\", \"starterTitle\": \"News\"}}",
                        AbstractSetter.class)), false);
        // as after a restart: the starter is gone until the build replays the stored data
        controller.removePlugin("web_news");
        assertNull(controller.getPluginByKey("web_news"));

        controller.buildPlugins();

        for (int i = 0; i < 300 && controller.getPluginByKey("web_news") == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(controller.getPluginByKey("web_news") instanceof WebViewPlugin);
        assertTrue(controller.getDynamicRepository().isDynamic(controller.getPluginByKey("web_news")));
    }
}
