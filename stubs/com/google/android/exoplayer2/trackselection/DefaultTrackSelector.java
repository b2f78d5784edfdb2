/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the track selector handed to ExoPlayerFactory; MediaPlayer
 * chooses the audio track itself.
 */
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
