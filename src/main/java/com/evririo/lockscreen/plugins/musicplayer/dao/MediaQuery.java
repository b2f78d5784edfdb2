package com.evririo.lockscreen.plugins.musicplayer.dao;

import android.net.Uri;

/**
 * One content resolver query: what {@link MusicPlayerDao} passes to
 * {@link android.content.ContentResolver#query}. Subclasses narrow it by overriding single parts.
 */
public abstract class MediaQuery {

    abstract Uri getUri();

    abstract String[] getProjection();

    /** No selection by default: every row. */
    String getSelection() {
        return null;
    }

    String[] getSelectionArgs() {
        return null;
    }

    abstract String getSortOrder();
}
