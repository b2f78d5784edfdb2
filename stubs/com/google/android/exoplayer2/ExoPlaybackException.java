/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): a playback error, carrying the cause.
 */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
