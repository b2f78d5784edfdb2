/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the player interface, its states and listener. SimpleExoPlayer
 * plays through android.media.MediaPlayer.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface ExoPlayer {

    /** No media prepared (after construction or stop). */
    int STATE_IDLE = 1;
    /** Preparing: playback cannot start yet. */
    int STATE_BUFFERING = 2;
    /** Prepared: plays when playWhenReady is set. */
    int STATE_READY = 3;
    /** The media played to its end. */
    int STATE_ENDED = 4;

    /** Callbacks on the thread that created the player. */
    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        /** Called when playWhenReady or the playback state changes. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        /** Called after a seek. */
        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }
}
