package com.evririo.lockscreen.plugins.musicplayer;

import android.content.Context;

import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;
import com.evririo.lockscreen.plugins.musicplayer.ui.PlayingList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The music player starts with the track that was last prepared (in an earlier run of the app).
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerRestoreTest {

    @Test
    public void restoresTheLastPreparedTrack() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final TestMediaStore media = TestMediaStore.install();
        for (int id = 1; id <= 3; id++) {
            media.addTrack(id);
        }
        TestMediaStore.openLockScreen();
        app.getSharedPreferences("LAST_TRACK", 0).edit().putInt("LAST_TRACK_ID", 2).commit();

        // what the now playing page asks when it is shown
        final AtomicReference<TrackItem> ready = new AtomicReference<>();
        MusicPlayer.getInstance().whenCurrentTrackReady(new MusicPlayer.TrackReadyCallback() {
            @Override
            public void onTrackReady(TrackItem track) {
                ready.set(track);
            }
        });
        for (int i = 0; i < 50 && ready.get() == null; i++) {
            Thread.sleep(20);
            TestMediaStore.idle(10);
        }
        assertEquals(2, ready.get().getId());

        // playing another track stores it for the next run
        MusicPlayer.getInstance().playList(MusicPlayerDao.getInstance().getAllTracks(), 2);
        TestMediaStore.idle(500);
        final PlayingList nextRun = new PlayingList();
        assertTrue(nextRun.restoreLastTrack(app));
        assertEquals(3, nextRun.getCurrentTrack().getId());

        // a stored track that is gone from the device is not restored
        media.removeTrack(3);
        assertEquals(false, new PlayingList().restoreLastTrack(app));
    }
}
