package com.evririo.lockscreen.plugins.musicplayer.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.AlbumItem;
import com.evririo.lockscreen.plugins.musicplayer.model.ArtistItem;
import com.evririo.lockscreen.plugins.musicplayer.model.MediaItem;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;
import com.evririo.lockscreen.plugins.musicplayer.ui.MusicPlayerPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Search results for the typed text: matching tracks, then albums, then artists. A track plays the
 * found tracks from it; an album or artist opens on the page.
 */
public class SearchAdapter extends MediaListAdapter<MediaItem> {

    private final MusicPlayerPage page;
    private volatile String query = "";

    public SearchAdapter(Context context, MusicPlayerPage page) {
        super(context);
        this.page = page;
    }

    /**
     * Searches for the text (UI thread); the results replace the rows when found.
     */
    public void setData(String text) {
        query = text;
        new LoadTask(this, new OnLoadedListener() {
            @Override
            public void onLoaded() {
                if (TextUtils.isEmpty(query)) {
                    setItems(Collections.<MediaItem>emptyList());
                }
                notifyDataSetChanged();
            }
        }).execute();
    }

    public void clear() {
        query = "";
        setItems(Collections.<MediaItem>emptyList());
        notifyDataSetChanged();
    }

    @Override
    protected List<MediaItem> load() {
        final String text = query;
        final List<MediaItem> results = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            final MusicPlayerDao dao = MusicPlayerDao.getInstance();
            results.addAll(dao.searchTracks(text));
            results.addAll(dao.searchAlbums(text));
            results.addAll(dao.searchArtists(text));
        }
        return results;
    }

    @Override
    protected void bind(RowHolder holder, MediaItem item) {
        String subtitle = null;
        if (item instanceof TrackItem) {
            subtitle = ((TrackItem) item).getArtist();
        } else if (item instanceof AlbumItem) {
            subtitle = ((AlbumItem) item).getArtist();
        }
        bindMedia(holder, item, subtitle);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onItemClick(int position, MediaItem item) {
        if (item instanceof TrackItem) {
            final List<TrackItem> tracks = new ArrayList<>();
            for (MediaItem result : getItems()) {
                if (result instanceof TrackItem) {
                    tracks.add((TrackItem) result);
                }
            }
            MusicPlayer.getInstance().playList(tracks, tracks.indexOf(item));
        } else if (item instanceof AlbumItem || item instanceof ArtistItem) {
            page.onResult(item);
        }
    }
}
