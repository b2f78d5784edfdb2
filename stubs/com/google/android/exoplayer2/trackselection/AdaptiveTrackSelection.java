/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): adaptive track selection. A local audio file has one track,
 * which MediaPlayer plays, so there is nothing to adapt.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
