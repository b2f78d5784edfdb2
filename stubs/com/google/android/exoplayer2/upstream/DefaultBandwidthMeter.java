/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the bandwidth meter of adaptive selection; nothing is
 * streamed, so nothing is measured.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
