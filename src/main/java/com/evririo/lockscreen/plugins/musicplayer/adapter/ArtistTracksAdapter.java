package com.evririo.lockscreen.plugins.musicplayer.adapter;

import android.content.Context;

import com.evririo.lockscreen.plugins.musicplayer.model.ArtistItem;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;

import java.util.List;

/**
 * The tracks of one artist.
 */
public class ArtistTracksAdapter extends TrackListAdapter {

    private final ArtistItem artist;

    public ArtistTracksAdapter(Context context, ArtistItem artist) {
        super(context);
        this.artist = artist;
    }

    @Override
    protected List<TrackItem> load() {
        return artist.getTracks();
    }

    public List<TrackItem> getArtistTracks() {
        return getTracks();
    }
}
