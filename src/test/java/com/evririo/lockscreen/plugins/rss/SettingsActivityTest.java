package com.evririo.lockscreen.plugins.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.controller.PluginsControllerTest;
import com.evririo.lockscreen.plugins.controller.RssPluginId;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The feed settings of an RSS plugin list the feeds of its place and switch them; a drawer with no RSS
 * plugin closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = Application.getInstance();

    private static RSSPlugin footballPlugin() throws InterruptedException {
        PluginsControllerTest.awaitBuild();
        return PluginsController.getDefaultInstance().getRssPluginByIndex(RssPluginId.FOOTBALL.getId());
    }

    @Test
    public void theFeedsOfThePluginAreListedAndSwitchedOff() throws Exception {
        RSSPlugin plugin = footballPlugin();
        plugin.setEnabled(true);
        RSSPluginTest.installFeed("com.evririo.lockscreen.plugins.rss.news", "News", "http://localhost:1/News");
        RSSPluginTest.installFeed("com.evririo.lockscreen.plugins.rss.sport", "Sport", "http://localhost:1/Sport");
        Intent settings = plugin.getSettingsIntent();
        assertNotNull("two feeds to choose from", settings);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.configs_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("the football plugin offers no more feeds", View.GONE,
                activity.findViewById(R.id.btn_get_more_configs).getVisibility());

        View row = list.getAdapter().getView(0, null, list);
        CheckBox enable = row.findViewById(R.id.plugin_enable);
        assertTrue(enable.isChecked());
        enable.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, plugin.getScreenCount(LockerActivity.PluginViewType.Slider));
        assertEquals("Sport", plugin.getScreenInfo(0));
    }

    @Test
    public void aDrawerWithoutAnRssPluginClosesTheScreen() throws Exception {
        footballPlugin();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("drawer_id", 99)).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy(); // onDestroy copes with the screen it never set up
    }
}
