/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the selections of EventListener.onTracksChanged, never
 * reported by the MediaPlayer-based player.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
