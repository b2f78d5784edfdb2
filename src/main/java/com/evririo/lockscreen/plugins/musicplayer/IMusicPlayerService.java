package com.evririo.lockscreen.plugins.musicplayer;

import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * The player that MusicPlayer drives: MusicPlayerService hands itself out through its binder.
 * init must run before any other method.
 */
public interface IMusicPlayerService {

    void init();

    void setPlayerListener(ExoPlayer.EventListener listener);

    void play();

    void pause();

    void seekTo(long milliseconds);

    /** Stops playback and rewinds to the start. */
    void reset();

    void prepare(Uri uri);

    long getProgressMillis();

    void setVolumn(float volumn);

    float getVolumn();
}
