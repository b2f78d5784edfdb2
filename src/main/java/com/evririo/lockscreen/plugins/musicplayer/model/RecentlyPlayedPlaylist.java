/*
 * Built-in playlist with id 0 and a localized name; its tracks are the DAO's history tracks,
 * fetched on each call.
 */
package com.evririo.lockscreen.plugins.musicplayer.model;

import android.content.Context;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;

import java.util.List;

public final class RecentlyPlayedPlaylist extends Playlist {
    public RecentlyPlayedPlaylist(Context context) {
        super((long) 0, context.getString(R.string.music_player_playlist_recently_played));
    }

    @Override
    public List<TrackItem> getTracks() {
        return MusicPlayerDao.getInstance().getHistoryTracks();
    }
}
