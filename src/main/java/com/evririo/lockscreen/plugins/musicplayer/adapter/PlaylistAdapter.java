package com.evririo.lockscreen.plugins.musicplayer.adapter;

import android.content.Context;

import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist. Stored playlists can be reordered by dragging (see
 * ItemMoveCallback); the view saves the new order when the drag ends.
 */
public class PlaylistAdapter extends TrackListAdapter {

    private volatile Playlist playlist;
    private boolean itemMoved;

    public PlaylistAdapter(Context context) {
        super(context);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    protected List<TrackItem> load() {
        final Playlist current = playlist;
        return current == null ? new ArrayList<TrackItem>() : current.getTracks();
    }

    /**
     * Only stored playlists have an order of their own; the fixed ones (id 0) don't.
     */
    public boolean isReorderable() {
        return playlist != null && playlist.getPlaylistId() != 0L;
    }

    /**
     * Moves a row one step of a drag.
     */
    public void moveItem(int from, int to) {
        final List<TrackItem> tracks = getTracks();
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(tracks, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(tracks, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }

    public boolean isItemMoved() {
        return itemMoved;
    }

    public void setItemMoved(boolean itemMoved) {
        this.itemMoved = itemMoved;
    }
}
