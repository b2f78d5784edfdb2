package com.evririo.lockscreen.plugins.musicplayer.adapter;

import android.content.Context;

import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.ArtistItem;
import com.evririo.lockscreen.plugins.musicplayer.ui.MusicPlayerPage;

import java.util.List;

/**
 * All artists; a tap opens the artist on the parent page.
 */
public class ArtistAdapter extends MediaListAdapter<ArtistItem> {

    private final MusicPlayerPage parent;

    public ArtistAdapter(Context context, MusicPlayerPage parent) {
        super(context);
        this.parent = parent;
    }

    @Override
    protected List<ArtistItem> load() {
        return MusicPlayerDao.getInstance().getAllArtists();
    }

    @Override
    protected void bind(RowHolder holder, ArtistItem item) {
        bindMedia(holder, item, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onItemClick(int position, ArtistItem item) {
        parent.onResult(item);
    }
}
