/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the listener of data transfers, which MediaPlayer does not
 * report.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
