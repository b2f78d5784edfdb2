package com.evririo.lockscreen.plugins.startergallery;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.musicplayer.TestMediaStore;
import com.evririo.lockscreen.settings.PluginSettings;
import com.brilerex.plugin.util.PluginKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The starter gallery of the settings: it lists the app's starters, a switch turns one off (as the
 * user's choice), and the search filters them by the words of their title and description.
 */
@RunWith(RobolectricTestRunner.class)
public class StarterGalleryActivityTest {

    private static final String MUSIC_PLAYER = "com.evririo.lockscreen.plugins.musicPlayer";

    @Test
    public void listsTogglesAndFiltersTheStarters() throws Exception {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(TestMediaStore.await(() -> PluginsController.getDefaultInstance().getPluginByKey(MUSIC_PLAYER) != null));
        final ILockScreenPlugin musicPlayer = PluginsController.getDefaultInstance().getPluginByKey(MUSIC_PLAYER);
        final String title = app.getString(R.string.music_player_label);

        final StarterGalleryActivity activity = Robolectric.buildActivity(StarterGalleryActivity.class).setup().get();
        final StarterPagerAdapter pages = (StarterPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        final StarterListAdapter all = (StarterListAdapter) ((ListView) pages.getActivePage().getView()).getAdapter();
        assertTrue("the starters are listed once loaded", TestMediaStore.await(() -> position(all, title) >= 0));
        final int count = all.getCount();
        assertTrue(count > 1);

        // the user switches the music player off
        final ListView list = (ListView) pages.getActivePage().getView();
        final View row = all.getView(position(all, title), null, list);
        ((CompoundButton) row.findViewById(R.id.starter_gallery_item_switch)).setChecked(false);
        assertFalse(PluginSettings.isPluginEnabled(app, musicPlayer));
        assertTrue("by the user", PluginSettings.getBoolean(app, PluginKeys.getPluginUserEnabledKeyByPackage(musicPlayer), false));
        assertEquals("still listed", count, all.getCount());
        assertFalse(all.getItem(position(all, title)).isEnabled());

        // search: "music" matches the music player's title
        activity.findViewById(R.id.start_search).performClick();
        final ListView results = (ListView) pages.getActivePage().getListView();
        final StarterListAdapter found = (StarterListAdapter) results.getAdapter();
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("music");
        assertTrue(TestMediaStore.await(() -> found.getCount() < count));
        assertTrue(position(found, title) >= 0);
        for (int i = 0; i < found.getCount(); i++) {
            assertTrue(found.getItem(i).toString().toLowerCase().contains("music"));
        }
        assertEquals(View.VISIBLE, results.getVisibility());
    }

    private static int position(StarterListAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItem(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }
}
