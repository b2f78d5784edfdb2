/*
 * Playlist identified by an id and a name. Reading tracks, adding a track and moving one all go
 * straight to MusicPlayerDao with this playlist as the argument, so nothing is cached here.
 */
package com.evririo.lockscreen.plugins.musicplayer.model;

import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;

import java.util.List;

public class Playlist {

    /**
     * Boxed, so it may be null.
     */
    private final Long playlistId;
    private final String name;

    public Playlist(Long id, String name) {
        this.playlistId = id;
        this.name = name;
    }

    public List<TrackItem> getTracks() {
        return MusicPlayerDao.getInstance().getTracksForPlaylist2(this);
    }

    public String getName() {
        return name;
    }

    public Long getPlaylistId() {
        return playlistId;
    }

    public void addTrack(TrackItem trackItem) {
        MusicPlayerDao.getInstance().linkTrackToPlaylist(trackItem, this);
    }

    public void insertTrack(TrackItem trackItem, int move) {
        MusicPlayerDao.getInstance().moveTrackInPlaylist(this, trackItem, move);
    }
}
