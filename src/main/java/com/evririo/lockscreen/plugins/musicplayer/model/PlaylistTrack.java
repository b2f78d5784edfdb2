package com.evririo.lockscreen.plugins.musicplayer.model;

import android.database.Cursor;

import com.evririo.lockscreen.customization.handling.VerificationException;

/**
 * A track as an entry of a stored playlist: the track row plus when it was added and its place in
 * the playlist.
 */
public class PlaylistTrack extends TrackItem {

    private int date;
    private int position;

    public PlaylistTrack(Cursor cursor) throws VerificationException {
        super(cursor);
    }

    public void setDate(int date) {
        this.date = date;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
