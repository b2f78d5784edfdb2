package com.evririo.lockscreen.plugins.musicplayer.adapter;

import android.content.Context;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.MostPlayedPlaylist;
import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;
import com.evririo.lockscreen.plugins.musicplayer.model.RecentlyPlayedPlaylist;
import com.evririo.lockscreen.plugins.musicplayer.ui.MusicPlayerRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlists: most played and recently played first, then the stored ones. A tap opens the
 * playlist.
 */
public class PlaylistsAdapter extends MediaListAdapter<Playlist> {

    private final MusicPlayerRouter router;

    public PlaylistsAdapter(Context context, MusicPlayerRouter router) {
        super(context);
        this.router = router;
    }

    @Override
    protected List<Playlist> load() {
        final List<Playlist> playlists = new ArrayList<>();
        playlists.add(new MostPlayedPlaylist(context));
        playlists.add(new RecentlyPlayedPlaylist(context));
        playlists.addAll(MusicPlayerDao.getInstance().getAllPlaylists());
        return playlists;
    }

    @Override
    protected void bind(RowHolder holder, Playlist item) {
        holder.setTexts(item.getName(), null, null);
        holder.image.setImageResource(R.drawable.music_player_tracks_icon1);
    }

    @Override
    protected void onItemClick(int position, Playlist item) {
        router.routeItem(item);
    }
}
