package com.evririo.lockscreen.plugins.musicplayer.adapter;

import android.content.Context;

import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.AlbumItem;
import com.evririo.lockscreen.plugins.musicplayer.ui.MusicPlayerPage;

import java.util.List;

/**
 * All albums; a tap opens the album on the parent page.
 */
public class AlbumAdapter extends MediaListAdapter<AlbumItem> {

    private final MusicPlayerPage parent;

    public AlbumAdapter(Context context, MusicPlayerPage parent) {
        super(context);
        this.parent = parent;
    }

    @Override
    protected List<AlbumItem> load() {
        return MusicPlayerDao.getInstance().getAllAlbums();
    }

    @Override
    protected void bind(RowHolder holder, AlbumItem item) {
        bindMedia(holder, item, item.getArtist());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onItemClick(int position, AlbumItem item) {
        parent.onResult(item);
    }
}
