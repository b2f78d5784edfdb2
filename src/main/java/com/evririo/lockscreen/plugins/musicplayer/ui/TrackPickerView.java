/*
 * Lets the user tick tracks for one playlist, reusing the playlist layout with a retitled header
 * and an OK button. setPlaylist must be called before OK. OK saves the selected track IDs to that
 * playlist through the DAO, then asks the router to return to the playlist list. The selection
 * adapter is loaded by a background task on attach and on each playlist database change, and is
 * set on the list only when loading finishes.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.adapter.LoadTask;
import com.evririo.lockscreen.plugins.musicplayer.adapter.OnLoadedListener;
import com.evririo.lockscreen.plugins.musicplayer.adapter.TrackSelectionAdapter;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.dao.PlaylistDatabase.PlaylistChangeListener;
import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;

import java.util.List;

public class TrackPickerView extends LinearLayout implements PlaylistChangeListener {

    private Playlist playlist;
    private TrackSelectionAdapter adapter;
    private MusicPlayerListView listView;
    private Button okButton;
    private Context context;
    private final MusicPlayerDao playlistManager;
    private final MusicPlayerRouter router;

    public TrackPickerView(Context context, MusicPlayerRouter router) {
        super(context);
        playlistManager = MusicPlayerDao.getInstance();
        this.context = context;
        this.router = router;
        initialize();
    }

    private void initialize() {
        final View contentView = inflate(context, com.evririo.lockscreen.go.R.layout.music_player_playlist, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        listView = (MusicPlayerListView) contentView.findViewById(com.evririo.lockscreen.go.R.id.music_player_playlist_listview);
        listView.setLayoutManager(linearLayoutManager);

        okButton = (Button) findViewById(R.id.music_player_playlist_bottom_button);
        // The bottom button is relabelled OK here. PlaylistView uses the same button to create
        // playlists.
        okButton.setText(R.string.music_player_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving runs before the router call, which flips back to the playlist list and
                // reloads it.
                savePlaylist(playlist);
                router.showPlaylistView();
            }
        });
        // The back arrow and now-playing options in the shared header are hidden on this page.
        findViewById(R.id.music_player_playlist_header_back_arrow).setVisibility(View.GONE);
        findViewById(R.id.music_player_now_playing_options).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.music_player_header_title)).setText(R.string.music_player_tap_to_add_track);
        adapter = new TrackSelectionAdapter(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        playlistManager.addPlaylistListener(this);
        refreshList();
    }

    @Override
    protected void onDetachedFromWindow() {
        playlistManager.removePlaylistListener(this);
        super.onDetachedFromWindow();
    }

    private void savePlaylist(Playlist playlist) {
        List<Long> tracks = adapter.getSelectedTrackIds();
        playlistManager.savePlaylistTracks(tracks, playlist);
    }

    private void refreshList() {
        // adapter is set in initialize, so this check only guards calls made before that.
        if (adapter != null) {
            new LoadTask(adapter, new OnLoadedListener() {
                @Override
                public void onLoaded() {
                    // The list receives the adapter only after the load, so it stays empty until
                    // the first load completes.
                    listView.setAdapter(adapter);
                }
            }).execute();
        }
    }

    public void setPlaylist(Playlist activePlaylist) {
        playlist = activePlaylist;
        // The adapter gets the same playlist that is kept for saving.
        adapter.setData(activePlaylist);
    }

    @Override
    public void onPlaylistChanged() {
        refreshList();
    }
}
