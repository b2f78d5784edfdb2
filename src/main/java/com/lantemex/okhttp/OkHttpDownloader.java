/*
 * Picasso Downloader that fetches image URIs with OkHttp, turns Picasso's network-policy flags
 * into OkHttp cache control, and routes each call through Firebase Performance monitoring. A
 * successful response comes back as a stream with a from-cache flag and a length, and shutdown
 * closes the client's disk cache.
 */
package com.lantemex.okhttp;

import android.net.Uri;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public final class OkHttpDownloader implements Downloader {
    private final Call.Factory client;
    /**
     * Taken from the client at construction; it is null when the client has no cache, which
     * shutdown checks.
     */
    private final Cache cache;

    public OkHttpDownloader(OkHttpClient okHttpClient) {
        this.client = okHttpClient;
        this.cache = okHttpClient.cache();
    }

    @Override
    public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
        CacheControl cacheControl = null;
        // Policy 0 sends no cache control and leaves OkHttp's normal caching; offline-only forces
        // a cache answer, and otherwise each disabled flag adds noCache or noStore.
        if(networkPolicy != 0) {
            if(NetworkPolicy.isOfflineOnly(networkPolicy)) {
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder builder = new CacheControl.Builder();
                if(!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }

                if(!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }

                cacheControl = builder.build();
            }
        }

        Request.Builder builder1 = (new Request.Builder()).url(uri.toString());
        if(cacheControl != null) {
            builder1.cacheControl(cacheControl);
        }

        okhttp3.Response response = FirebasePerfOkHttpClient.execute(this.client.newCall(builder1.build()));
        int responseCode = response.code();
        // Codes of 300 and up are failures: the body is closed before throwing, since the caller
        // never receives it.
        if(responseCode >= 300) {
            response.body().close();
            throw new Downloader.ResponseException(responseCode + " " + response.message(), networkPolicy, responseCode);
        } else {
            // fromCache is true when OkHttp answered from its cache; contentLength is -1 when the
            // length is unknown, and the caller owns the returned stream and must close it.
            boolean fromCache = response.cacheResponse() != null;
            ResponseBody responseBody = response.body();
            return new Downloader.Response(responseBody.byteStream(), fromCache, responseBody.contentLength());
        }
    }

    /**
     * Closes the client's disk cache, if it has one; a failure to close is ignored.
     */
    @Override
    public void shutdown() {
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }
}
