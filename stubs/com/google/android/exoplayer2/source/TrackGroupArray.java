/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the track groups of EventListener.onTracksChanged. MediaPlayer
 * exposes no track groups, so the player never reports them.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
