package com.evririo.lockscreen.plugins.musicplayer.adapter;

import android.content.Context;

import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;

import java.util.List;

/**
 * A list of tracks (by default all of them); a tap plays the list from that track.
 */
public class TrackListAdapter extends MediaListAdapter<TrackItem> {

    public TrackListAdapter(Context context) {
        super(context);
    }

    @Override
    protected List<TrackItem> load() {
        return MusicPlayerDao.getInstance().getAllTracks();
    }

    @Override
    protected void bind(RowHolder holder, TrackItem item) {
        bindMedia(holder, item, item.getArtist());
    }

    @Override
    protected void onItemClick(int position, TrackItem item) {
        MusicPlayer.getInstance().playList(getItems(), position);
    }

    /**
     * The tracks shown, in their order.
     */
    public List<TrackItem> getTracks() {
        return getItems();
    }
}
