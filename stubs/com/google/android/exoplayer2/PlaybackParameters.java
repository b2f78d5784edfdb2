/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the type of EventListener.onPlaybackParametersChanged. The
 * MediaPlayer-based player always plays at normal speed and never reports a change.
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
