/*
 * Album model whose subtitle, made from its name and artist, is the string used to search for and
 * cache its image, and whose numeric id selects MediaStore album art. Tracks are fetched from
 * MusicPlayerDao on each call rather than stored. Two albums are equal when their ids match.
 */
package com.evririo.lockscreen.plugins.musicplayer.model;

import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.ImageSearcher;

import java.util.List;

public class AlbumItem extends MediaItem {
    private String id;
    private String name;
    private String artist;
    private Uri albumArt;
    private long duration;

    public AlbumItem(String id, String name, String artist, Uri albumArt, long duration) {
        this.name = name;
        this.artist = artist;
        this.albumArt = albumArt;
        this.duration = duration;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }

    public String getId() {
        return id;
    }

    public List<TrackItem> getTracks() {
        return MusicPlayerDao.getInstance().getTracksForAlbum(this);
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals is null-safe, so two albums that both have a null id count as equal.
        return o instanceof AlbumItem && TextUtils.equals(((AlbumItem) o).getId(), id);
    }

    @Override
    protected String getSubtitle() {
        StringBuilder result = new StringBuilder();
        // Empty or unknown parts are left out: "Abbey Road" by "The Beatles" gives "Abbey Road The
        // Beatles", and with an unknown artist it gives "Abbey Road " with a trailing space.
        if (!TextUtils.isEmpty(getName())
                && !getName().equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
            result.append(getName()).append(" ");
        }
        if (!TextUtils.isEmpty(getArtist())
                && !getArtist().equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
            result.append(getArtist());
        }
        return result.toString();
    }

    @Override
    protected int getImageId() {
        // The id must be a decimal int string; anything else, including null, throws
        // NumberFormatException.
        return Integer.parseInt(String.valueOf(getId()));
    }

    @Override
    protected ImageSearcher.Type getImageType() {
        return ImageSearcher.Type.Album;
    }

    @Override
    public int getPlaceholderIcon() {
        return R.drawable.music_player_album;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public String getDurationText() {
        // formatElapsedTime reads the value as seconds, so 3725 formats as "1:02:05".
        return DateUtils.formatElapsedTime(getDuration());
    }
}
