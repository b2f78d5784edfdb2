package com.evririo.lockscreen.plugins.musicplayer.dao;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;

/**
 * Used to query for albums, all of them unless a subclass adds a selection.
 */
public class AlbumQuery extends MediaQuery {

    @Override
    Uri getUri() {
        return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    }

    @Override
    String[] getProjection() {
        return new String[] {
            BaseColumns._ID,
            AlbumColumns.ALBUM,
            AlbumColumns.ARTIST,
            AlbumColumns.ALBUM_ART,
        };
    }

    @Override
    String getSortOrder() {
        return AlbumColumns.ALBUM + " ASC";
    }
}
