package com.evririo.lockscreen.plugins.musicplayer.dao;

import android.net.Uri;

/**
 * One content resolver query: what {@link MusicPlayerDao} passes to
 * {@link android.content.ContentResolver#query}. Subclasses narrow it by overriding single parts.
 */
public abstract class MediaQuery {

    abstract Uri getUri();

    abstract String[] getProjection();

    abstract String getSelection();

    abstract String[] getSelectionArgs();

    abstract String getSortOrder();
}
