/*
 * Artist model whose image is searched by its name alone, with Artist as the image type and its id
 * parsed as the image id. Albums and tracks are fetched from MusicPlayerDao on each call.
 */
package com.evririo.lockscreen.plugins.musicplayer.model;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.ImageSearcher;

import java.util.List;

public class ArtistItem extends MediaItem {

    private final String name, id;

    public ArtistItem(@NonNull String name, @NonNull String id) {
        this.name = name;
        this.id = id;
    }

    public List<AlbumItem> getAlbums() {
        return MusicPlayerDao.getInstance().getAlbums(this);
    }

    public List<TrackItem> getTracks() {
        // The track list comes from the DAO's getAlbumsForArtist, which returns TrackItems.
        return MusicPlayerDao.getInstance().getAlbumsForArtist(this);
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Override
    public String getDurationText() {
        // Artists have no duration text, so callers get null.
        return null;
    }

    @Override
    protected String getSubtitle() {
        return getName();
    }

    @Override
    protected int getImageId() {
        // Throws NumberFormatException unless the id is a decimal int string.
        return Integer.parseInt(getId());
    }

    @Override
    protected ImageSearcher.Type getImageType() {
        return ImageSearcher.Type.Artist;
    }

    @Override
    public int getPlaceholderIcon() {
        return R.drawable.music_player_artist;
    }

    @Override
    public String getTitle() {
        return getName();
    }
}
