package com.evririo.lockscreen.plugins.musicplayer;

import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer.PlayingState;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer.RepeatState;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Playing a list of the device's tracks: the lock screen's music player plays them through its
 * service's player (the MediaPlayer behind the ExoPlayer stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerPlaybackTest {

    private MusicPlayer player;
    private TestMediaStore media;

    @Before
    public void setUp() throws Exception {
        media = TestMediaStore.install();
        for (int id = 1; id <= 3; id++) {
            media.addTrack(id);
        }
        TestMediaStore.openLockScreen();
        player = MusicPlayer.getInstance();
        player.setRepeatState(RepeatState.Off);
    }

    @Test
    public void playsPausesAndSkipsThroughTheList() {
        // a tap on the first row of the track list
        player.playList(MusicPlayerDao.getInstance().getAllTracks(), 0);
        TestMediaStore.idle(1500);
        assertState(PlayingState.Playing, 1);
        assertEquals(1, player.getProgressSeconds());

        player.togglePlayPause();
        TestMediaStore.idle(1500);
        assertState(PlayingState.Paused, 1);
        assertEquals(1, player.getProgressSeconds());

        player.togglePlayPause();
        TestMediaStore.idle(500);
        assertState(PlayingState.Playing, 1);

        player.next();
        TestMediaStore.idle(500);
        assertState(PlayingState.Playing, 2);
        assertEquals(0, player.getProgressSeconds());

        player.previous();
        TestMediaStore.idle(500);
        assertState(PlayingState.Playing, 1);
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheLastTrack() {
        final RepeatState[] modes = {RepeatState.Off, RepeatState.Once, RepeatState.All};
        final PlayingState[] states = {PlayingState.Stopped, PlayingState.Playing, PlayingState.Playing};
        final int[] tracks = {3, 3, 1};
        for (int i = 0; i < modes.length; i++) {
            player.setRepeatState(modes[i]);
            player.playList(MusicPlayerDao.getInstance().getAllTracks(), 2);
            // the last track plays to its end
            TestMediaStore.idle(TestMediaStore.TRACK_MILLIS + 1500);
            assertEquals(modes[i].name(), states[i], player.getPlayingState());
            assertEquals(modes[i].name(), tracks[i], player.getCurrentTrack().getId());
        }
    }

    @Test
    public void tracksRemovedFromTheDeviceLeaveTheList() {
        media.addTrack(4);
        player.playList(MusicPlayerDao.getInstance().getAllTracks(), 1);
        TestMediaStore.idle(500);
        assertState(PlayingState.Playing, 2);

        // a track before the current one: the current one plays on, the rest keep their order
        media.removeTrack(1);
        TestMediaStore.idle(500);
        assertState(PlayingState.Playing, 2);
        player.next();
        TestMediaStore.idle(500);
        assertState(PlayingState.Playing, 3);

        // the current one: the one after it plays
        media.removeTrack(3);
        TestMediaStore.idle(500);
        assertState(PlayingState.Playing, 4);
        player.previous();
        TestMediaStore.idle(500);
        assertState(PlayingState.Playing, 2);
    }

    private void assertState(PlayingState state, int trackId) {
        assertEquals(state, player.getPlayingState());
        assertEquals(trackId, player.getCurrentTrack().getId());
    }
}
