package com.evririo.lockscreen.plugins.musicplayer.ui;

import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;

/**
 * Communication gateway between music player pages
 */
public class MusicPlayerRouter {
    /**
     * A single target fixed at construction; every route is forwarded to it.
     */
    PlaylistRouteListener target;

    /**
     * Interface for routing user between music player pages
     */
    public interface PlaylistRouteListener extends MusicPlayerPage<Playlist> {
        void showPlaylistPicker(Playlist data);
    }

    public MusicPlayerRouter(PlaylistRouteListener target) {
        this.target = target;
    }

    /**
     * Any page should call of this methods to inform router
     * which page set the focus to
     */
    public void routeItem(Playlist playlist) {
        target.onResult(playlist);
    }

    public void routePlaylist(Playlist playlist) {
        target.showPlaylistPicker(playlist);
    }

    public void showPlaylistView() {
        // showPlaylistView and returnToPlaylists have the same effect.
        target.onHeaderClick();
    }

    public void returnToPlaylists() {
        target.onHeaderClick();
    }
}
