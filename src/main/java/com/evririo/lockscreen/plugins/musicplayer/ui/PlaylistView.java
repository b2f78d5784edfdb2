/*
 * Shows the saved playlists and a bottom button that starts creating a new one. The new playlist
 * is handed to the router, which opens the track picker for it. The list adapter is refilled on a
 * background thread on attach, on reloadTracks, and on each playlist database change, and the list
 * is redrawn on the main thread afterwards. Listening to the database is tied to window attach and
 * detach.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.adapter.PlaylistsAdapter;
import com.evririo.lockscreen.plugins.musicplayer.adapter.OnLoadedListener;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.dao.PlaylistDatabase.PlaylistChangeListener;
import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;
import com.evririo.lockscreen.plugins.musicplayer.ui.dialog.CreatePlaylistDialog;

/**
 * Root Playlist view
 */
public class PlaylistView extends LinearLayout implements PlaylistChangeListener {

    private static final String TAG = PlaylistView.class.getSimpleName();

    private final MusicPlayerDao playlistManager;
    private MusicPlayerListView listView;
    private PlaylistsAdapter adapter;
    private Context context;
    private final MusicPlayerRouter router;

    public PlaylistView(Context context, MusicPlayerRouter router) {
        super(context);
        playlistManager = MusicPlayerDao.getInstance();
        this.router = router;
        this.context = context;
        initialize();
    }

    private void initialize() {
        final View contentView = inflate(context, R.layout.music_player_playlist, this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        listView = (MusicPlayerListView) contentView.findViewById(R.id.music_player_playlist_listview);
        listView.setLayoutManager(linearLayoutManager);

        final Button button = (Button) findViewById(R.id.music_player_playlist_bottom_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTrackPicker();
            }
        });

        // The shared playlist layout's header is hidden on this page.
        findViewById(R.id.music_player_header_container).setVisibility(View.GONE);
        adapter = new PlaylistsAdapter(context, router);
        listView.setAdapter(adapter);
    }

    public void reloadTracks() {
        refreshList();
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

    private void refreshList() {
        // Each call starts a new task. The adapter is repopulated off the main thread, and
        // notifyDataSetChanged runs only after loading finishes.
        new PopulateTask(adapter, new OnLoadedListener() {
            @Override
            public void onLoaded() {
                adapter.notifyDataSetChanged();
            }
        }).execute();
    }

    private class PopulateTask extends AsyncTask<Void, Void, Void> {

        private final PlaylistsAdapter adapter;
        private final OnLoadedListener listener;

        public PopulateTask(PlaylistsAdapter adapter, OnLoadedListener listener) {
            this.adapter = adapter;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Holding the adapter's lock keeps overlapping refreshes from populating it at the
            // same time.
            synchronized (adapter) {
                adapter.populate();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so the listener may touch views.
            if (listener != null) {
                listener.onLoaded();
            }
        }
    }

    private void showTrackPicker() {
        // The dialog's result goes to routePlaylist, which makes the flipper show the track picker
        // for the new playlist.
        new CreatePlaylistDialog(context, new CreatePlaylistDialog.PlaylistCreatedListener() {
            @Override
            public void onPlaylistCreated(Playlist result) {
                router.routePlaylist(result);
            }
        });
    }

    @Override
    public void onPlaylistChanged() {
        // Each database change triggers a full reload while the view is attached.
        refreshList();
    }
}
