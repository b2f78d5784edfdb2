/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the factory of data sources for local files and content URIs.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
    }
}
