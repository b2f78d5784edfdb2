package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.musicplayer.TestMediaStore;
import com.evririo.lockscreen.plugins.musicplayer.adapter.PlaylistAdapter;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;
import com.evririo.lockscreen.surface.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A stored playlist opened in the music player starter lists its tracks, and keeps the order they
 * were dragged into.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDetailViewTest {

    @Test
    public void draggedOrderIsSaved() throws Exception {
        final Playlist playlist = storedPlaylist(3);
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

    @Test
    public void playlistOpenedInTheStarterListsItsTracks() throws Exception {
        storedPlaylist(2);

        // the music player starter opened on the lock screen, which draws its content
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final String pluginId = PluginsController.getDefaultInstance()
                .getPluginByKey("com.evririo.lockscreen.plugins.musicPlayer").getPluginId();
        assertTrue(TestMediaStore.await(() -> LockerActivity.getSliderPanel().findChildByPluginId(pluginId) != null));
        LockerActivity.getSliderPanel().expandChild(LockerActivity.getSliderPanel().findChildByPluginId(pluginId));
        final Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            TestMediaStore.idle(20);
            SurfaceView.getInstance().draw(new Canvas(frame));
        }

        // the Playlists tab: a tap on "my playlist 1", after most played and recently played
        final Activity activity = LockerActivity.getCurrentActivity();
        final RecyclerView playlists = (RecyclerView) activity.findViewById(R.id.music_player_playlist_listview);
        assertTrue(TestMediaStore.await(() -> playlists.findViewHolderForAdapterPosition(2) != null));
        playlists.findViewHolderForAdapterPosition(2).itemView.performClick();
        final RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.music_player_track_list);
        assertTrue("its tracks listed", TestMediaStore.await(() -> tracks.getAdapter().getItemCount() == 2));
    }

    @Test
    public void defaultNameCountsOnAfterARenameInCapitals() throws Exception {
        MusicPlayerDao.getInstance().renamePlaylist(storedPlaylist(1), "My Playlist 1");
        assertEquals(1, MusicPlayerDao.getInstance().getPlaylistCount());
    }

    /** "my playlist 1" with all of the device's tracks, on the lock screen. */
    private static Playlist storedPlaylist(int trackCount) throws InterruptedException {
        final TestMediaStore media = TestMediaStore.install();
        for (int id = 1; id <= trackCount; id++) {
            media.addTrack(id);
        }
        TestMediaStore.openLockScreen();
        final MusicPlayerDao dao = MusicPlayerDao.getInstance();
        dao.getPlaylistIdByName("my playlist 1");
        final Playlist playlist = dao.getAllPlaylists().get(0);
        for (TrackItem track : dao.getAllTracks()) {
            dao.addTrackToPlaylist(playlist, track);
        }
        return playlist;
    }

    private static String ids(List<TrackItem> tracks) {
        final List<Integer> ids = new ArrayList<>();
        for (TrackItem track : tracks) {
            ids.add(track.getId());
        }
        return ids.toString();
    }
}
