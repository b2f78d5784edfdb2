package com.evririo.lockscreen.plugins.musicplayer.dao;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.ArtistColumns;

/**
 * Used to query for artists, all of them unless a subclass adds a selection.
 */
public class ArtistQuery extends MediaQuery {

    @Override
    Uri getUri() {
        return MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    }

    @Override
    String[] getProjection() {
        return new String[] {
            BaseColumns._ID,
            ArtistColumns.ARTIST,
        };
    }

    @Override
    String getSortOrder() {
        return ArtistColumns.ARTIST + " ASC";
    }
}
