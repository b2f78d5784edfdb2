/*
 * Track model built from one MediaStore audio cursor row. Ids and duration are parsed from
 * strings, the file path becomes a Uri, and the title, artist and track number are kept as text.
 * Its image is searched as an album image by album id, with a subtitle built from a name looked up
 * in the DAO, the title and the artist. That DAO name is cached on the item after the first
 * non-empty lookup, and equality compares only the integer id.
 */
package com.evririo.lockscreen.plugins.musicplayer.model;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.ImageSearcher;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Preconditions;

public class TrackItem extends MediaItem {
    private String name;
    private String artist;
    private long duration;
    private String track;
    private int id, albumId;
    private Uri data;
    private String cachedArtistName;

    /**
     * Leaves every field at its default: null strings and Uri, and zero ids and duration.
     */
    TrackItem() {
        //package local constructor;
    }

    public TrackItem(Cursor cursor) throws VerificationException {
        String idString = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        String albumIdString = cursor.getString(cursor.getColumnIndex
                (MediaStore.Audio.Media.ALBUM_ID));
        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        String durationString = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        String track = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

        // The id is required: a null or non-numeric value throws NumberFormatException out of the
        // constructor.
        id = Integer.parseInt(idString);
        try {
            // A bad album id falls back to 0, which then serves as the image id.
            albumId = Integer.parseInt(albumIdString);
        } catch (NumberFormatException e) {
            Logger.i("Track", "duration " + durationString + " can not be parsed to int", e);
            albumId = 0;
        }

        this.artist = artist;
        try {
            // MediaStore gives milliseconds and integer division truncates, so 215999 becomes 215
            // seconds; a null or non-numeric value becomes 0.
            duration = Long.parseLong(durationString) / 1000; // in seconds
        } catch (NumberFormatException e) {
            Logger.i("Track", "duration " + durationString + " can not be parsed to long", e);
            duration = 0;
        }
        this.data = Preconditions.parseUri(data, "data");
        this.track = track;
        this.name = title;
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

    public String getTrack() {
        return track;
    }

    public int getId() {
        return id;
    }

    public int getAlbumId() {
        return albumId;
    }

    @Override
    protected String getSubtitle() {
        StringBuilder result = new StringBuilder();
        // Each part is skipped when empty or unknown: DAO name "Abbey Road", title "Something" and
        // artist "The Beatles" give "Abbey Road Something The Beatles".
        if (!TextUtils.isEmpty(getArtistName())
                && !getArtistName().equalsIgnoreCase(MediaStore.UNKNOWN_STRING)) {
            result.append(getArtistName()).append(" ");
        }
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
        // All tracks of an album share this id for MediaStore art, even though each has its own
        // search key because the key includes the title.
        return albumId;
    }

    @Override
    protected ImageSearcher.Type getImageType() {
        return ImageSearcher.Type.Album;
    }

    @Override
    public int getPlaceholderIcon() {
        return R.drawable.music_player_tracks_icon1;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public String getDurationText() {
        // formatElapsedTime reads seconds, so 215 shows as "3:35".
        return DateUtils.formatElapsedTime(getDuration());
    }

    public Uri getData() {
        return data;
    }

    public String getArtistName() {
        // An empty or null result is not kept, so such tracks query the DAO again on every call.
        if (TextUtils.isEmpty(cachedArtistName)) {
            cachedArtistName = MusicPlayerDao.getInstance().getAlbumNameForTrack(this);
        }
        return cachedArtistName;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so two rows with the same id are equal whatever their other fields
        // hold.
        return o instanceof TrackItem && ((TrackItem) o).getId() == getId();
    }
}
