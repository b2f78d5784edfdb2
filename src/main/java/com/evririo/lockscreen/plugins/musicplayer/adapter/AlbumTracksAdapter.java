package com.evririo.lockscreen.plugins.musicplayer.adapter;

import android.content.Context;

import com.evririo.lockscreen.plugins.musicplayer.model.AlbumItem;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;

import java.util.List;

/**
 * The tracks of one album.
 */
public class AlbumTracksAdapter extends TrackListAdapter {

    private final AlbumItem album;

    public AlbumTracksAdapter(Context context, AlbumItem album) {
        super(context);
        this.album = album;
    }

    @Override
    protected List<TrackItem> load() {
        return album.getTracks();
    }
}
