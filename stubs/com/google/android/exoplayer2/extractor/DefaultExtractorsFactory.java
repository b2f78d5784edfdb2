/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the container extractors. MediaPlayer reads the containers
 * itself, so this only marks the source as a plain media file.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
