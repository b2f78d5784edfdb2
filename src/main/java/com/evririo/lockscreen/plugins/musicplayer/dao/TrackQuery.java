/*
 * Describes the MediaStore lookup for music tracks: the external audio table, seven columns, title
 * order, and a filter that keeps music rows and, unless showAllMedia is on, drops paths ending in
 * .flac. The selection has no placeholders, so callers that append clauses supply all the
 * arguments.
 */
package com.evririo.lockscreen.plugins.musicplayer.dao;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import com.evririo.lockscreen.Application;

/**
 * Used to query for music tracks
 */
public class TrackQuery extends MediaQuery {

    @Override
    Uri getUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    String[] getProjection() {
        return new String[] {
            BaseColumns._ID,
            AudioColumns.TITLE,
            AudioColumns.ALBUM_ID,
            AudioColumns.ARTIST,
            AudioColumns.DURATION,
            AudioColumns.TRACK,
            AudioColumns.DATA,
        };
    }

    @Override
    String getSelection() {
        // The setting is read on each call, so toggling it affects the next query. IS_MUSIC is
        // used as a bare boolean, and SQLite treats any nonzero value as true.
        if(!Application.getInstance().getSettings().musicSettings.showAllMedia.get()) {
            return AudioColumns.IS_MUSIC + " AND " + AudioColumns.DATA + " NOT LIKE '%.flac'";
        }
        return AudioColumns.IS_MUSIC;
    }

    @Override
    String[] getSelectionArgs() {
        return new String[0];
    }

    @Override
    String getSortOrder() {
        return "title ASC";
    }
}
