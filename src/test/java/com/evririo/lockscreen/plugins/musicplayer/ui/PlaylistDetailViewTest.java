package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.TestMediaStore;
import com.evririo.lockscreen.plugins.musicplayer.adapter.PlaylistAdapter;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A stored playlist keeps the order its tracks were dragged into.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDetailViewTest {

    @Test
    public void draggedOrderIsSaved() throws Exception {
        final TestMediaStore media = TestMediaStore.install();
        for (int id = 1; id <= 3; id++) {
            media.addTrack(id);
        }
        TestMediaStore.openLockScreen();
        final MusicPlayerDao dao = MusicPlayerDao.getInstance();
        dao.getPlaylistIdByName("my playlist 1");
        final Playlist playlist = dao.getAllPlaylists().get(0);
        for (TrackItem track : dao.getAllTracks()) {
            dao.addTrackToPlaylist(playlist, track);
        }

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PlaylistDetailView view = new PlaylistDetailView(activity, null);
        view.setData(playlist);
        activity.setContentView(view);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.music_player_track_list);
        final PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < 50 && adapter.getItemCount() < 3; i++) {
            Thread.sleep(20);
            TestMediaStore.idle(10);
        }
        assertEquals("[1, 2, 3]", ids(adapter.getTracks()));

        // the last track dragged to the top (what the drag helper does), then the finger lifts
        adapter.moveItem(2, 1);
        adapter.moveItem(1, 0);
        adapter.setItemMoved(true);
        final long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));

        assertEquals("[3, 1, 2]", ids(playlist.getTracks()));
        // a later drag of one step
        adapter.moveItem(2, 1);
        adapter.setItemMoved(true);
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("[3, 2, 1]", ids(playlist.getTracks()));
    }

    private static String ids(List<TrackItem> tracks) {
        final List<Integer> ids = new ArrayList<>();
        for (TrackItem track : tracks) {
            ids.add(track.getId());
        }
        return ids.toString();
    }
}
