/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the timeline type of EventListener.onTimelineChanged. The
 * MediaPlayer-based player has no timeline and never reports one.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
