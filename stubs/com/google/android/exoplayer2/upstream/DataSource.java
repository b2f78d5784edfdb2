/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the data source type; MediaPlayer opens the URI itself.
 */
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
