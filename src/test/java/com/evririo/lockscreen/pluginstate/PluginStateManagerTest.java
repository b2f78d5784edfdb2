package com.evririo.lockscreen.pluginstate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * A plugin reopens on the lock screen: from a launch intent (a notification) and from the state a
 * plugin saved before it left the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStateManagerTest {

    private static SliderChild awaitChild(String pluginId, boolean active) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            SliderPanel panel = LockerActivity.getSliderPanel();
            SliderChild child = panel == null ? null : panel.findChildByPluginId(pluginId);
            if (child != null && (!active || panel.getActiveChild() == child)) {
                return child;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("plugin " + pluginId + (active ? " not opened" : " not on the lock screen"));
            }
            Thread.sleep(50);
        }
    }

    private static String quickSettingsId() {
        return "com.evririo.lockscreen.plugins.quicksettings.QuickSettingsPlugin";
    }

    @Test
    public void launchIntentOpensThePlugin() throws InterruptedException {
        ActivityController<LockerActivity> lockScreen = Robolectric.buildActivity(LockerActivity.class).setup();
        awaitChild(quickSettingsId(), false);

        Intent launch = PluginStateManager.createLaunchIntent(Application.getInstance(), quickSettingsId(), true);
        lockScreen.pause().newIntent(launch).resume();

        assertNotNull(awaitChild(quickSettingsId(), true));
    }

    @Test
    public void savedStateReopensThePlugin() throws InterruptedException {
        LockerActivity activity = Robolectric.buildActivity(LockerActivity.class).setup().get();
        SliderChild child = awaitChild(quickSettingsId(), false);

        activity.setPluginPosition(quickSettingsId(), 0, false);
        activity.refreshPluginLayout();

        assertSame(child, awaitChild(quickSettingsId(), true));
    }
}
