package com.evririo.lockscreen.plugins.musicplayer;

import android.content.Intent;
import android.media.AudioManager;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.settings.PluginSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Headphones plugged in turn the music player on and put it first on the lock screen, unless the
 * user turned it off; unplugged, they pause the music and undo what the plug did.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadphonePlugTest {

    @Test
    public void plugTurnsThePlayerOnUnlessTheUserTurnedItOff() throws Exception {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        final TestMediaStore media = TestMediaStore.install();
        media.addTrack(1);
        TestMediaStore.openLockScreen();
        final MusicPlayerPlugin plugin = (MusicPlayerPlugin) PluginsController.getDefaultInstance()
                .getPluginByKey("com.evririo.lockscreen.plugins.musicPlayer");

        // on (by default) and playing: unplugged, the music pauses and the player stays on
        MusicPlayer.getInstance().playList(MusicPlayerDao.getInstance().getAllTracks(), 0);
        TestMediaStore.idle(500);
        headset(app, 1);
        assertTrue(plugin.isStarterShownFirst());
        headset(app, 0);
        assertEquals(MusicPlayer.PlayingState.Paused, MusicPlayer.getInstance().getPlayingState());
        assertFalse(plugin.isStarterShownFirst());
        assertTrue(PluginSettings.isPluginEnabled(app, plugin));

        // turned off by the server's plugin states: the plug turns it on, the unplug off again
        PluginSettings.setPluginEnabled(app, plugin, false, false);
        LockerActivity.getCurrentActivity().setPlugins();
        assertTrue(TestMediaStore.await(() -> !plugin.isEnabled()));
        headset(app, 1);
        assertTrue(PluginSettings.isPluginEnabled(app, plugin));
        assertTrue("on the lock screen", TestMediaStore.await(plugin::isEnabled));
        assertTrue(plugin.isStarterShownFirst());
        headset(app, 0);
        assertFalse(PluginSettings.isPluginEnabled(app, plugin));
        assertTrue(TestMediaStore.await(() -> !plugin.isEnabled()));

        // turned off by the user (dropped on the trash can)
        PluginSettings.setPluginEnabled(app, plugin, false, true);
        headset(app, 1);
        TestMediaStore.await(plugin::isEnabled);
        assertFalse(PluginSettings.isPluginEnabled(app, plugin));
        assertFalse(plugin.isEnabled());
    }

    private static void headset(android.app.Application app, int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
        TestMediaStore.idle(500);
    }
}
