/*
 * Lazily builds one OkHttpClient and shares it. The client has a 10 MiB disk response cache under
 * the app cache directory, 20 s connect and 40 s read and write timeouts, and a cookie jar
 * persisted to SharedPreferences. Both getters lock on the class, so concurrent first calls create
 * only one client and one jar. Once the objects exist, later Context arguments are ignored.
 */
package com.evririo.lockscreen.mznotifications.utils;

import android.content.Context;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class HttpClientProvider {

    private static OkHttpClient httpClient = null;
    private static ClearableCookieJar cookieJar = null;

    public static OkHttpClient getHttpClient(final Context context) {
        synchronized (HttpClientProvider.class) {
            if (httpClient == null) {

                final File cacheDirectory = createDefaultCacheDir(context);

                // 10 * 1024 * 1024 = 10,485,760 bytes.
                int cacheSize = 10 * 1024 * 1024;
                final Cache cache = new Cache(cacheDirectory, cacheSize);

                httpClient = new OkHttpClient.Builder()
                        .cache(cache)
                        .readTimeout(40000L, TimeUnit.MILLISECONDS)
                        .writeTimeout(40000L, TimeUnit.MILLISECONDS)
                        .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                        .cookieJar(getCookieJar(context))
                        .build();
            }

            return httpClient;
        }
    }

    public static ClearableCookieJar getCookieJar(final Context context) {
        synchronized (HttpClientProvider.class) {
            if (cookieJar == null) {
                cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
            }

            return cookieJar;
        }
    }

    private static File createDefaultCacheDir(final Context context) {
        // Uses the application context's cache directory, so the location does not depend on which
        // Context the caller passed; the directory is created if it is missing.
        final File cache = new File(context.getApplicationContext().getCacheDir(), "com-evririo-magazinesdk-okhttp-cache");

        if (!cache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }

        return cache;
    }

}
