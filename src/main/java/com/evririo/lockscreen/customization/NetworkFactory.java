/*
 * Builds one shared OkHttpClient with a 50 MB disk cache and derives Retrofit services from it
 * with shorter connect and write timeouts. Callbacks from these services run on QUEUE_EXECUTOR. It
 * also wraps request bodies so they are uploaded gzip-compressed with no declared length.
 */
package com.evririo.lockscreen.customization;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.utils.debug.Span;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkFactory {
    private static final String TAG = NetworkFactory.class.getSimpleName();
    private static OkHttpClient cachedClient;

    /**
     * Synchronized, so concurrent first calls build only one client; every later call returns that
     * same instance.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (cachedClient == null) {
            cachedClient = new OkHttpClient.Builder()
                    .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                    .readTimeout(10000L, TimeUnit.MILLISECONDS)
                    .cache(new Cache(NetworkFactory.createDefaultCacheDir(Application.getInstance()), 50 * 1024 * 1024)) // 50 MB
                    .writeTimeout(5000L, TimeUnit.MILLISECONDS)
                    .build();
        }
        return cachedClient;
    }

    private static File createDefaultCacheDir(Context context) {
        // The cache directory lives under the app cache dir; mkdirs creates any missing parent
        // directories.
        File cache = new File(context.getApplicationContext().getCacheDir(), "picasso-cache");
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return cache;
    }

    @NonNull
    public static RequestBody chunkedBody(@NonNull final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // A length of -1 means unknown, which makes OkHttp send the body chunked; the
                // compressed size cannot be known before writing.
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The original body is written through a gzip stream. Closing the buffer finishes
                // the gzip output, so the trailer is written before the request ends.
                BufferedSink bufferedSink = Okio.buffer(new okio.GzipSink(sink));
                body.writeTo(bufferedSink);
                bufferedSink.close();
            }
        };
    }

    @SuppressWarnings("ConstantConditions")
    @NonNull
    public static <T> T createService(String serverUrl, Class<T> type) {
        final Span sp = Span.getNullSpan();
        Gson gson = GsonStore.getGson();
        // newBuilder shares the cached client's cache and connection pool but replaces connect
        // with 3 s and write with 2 s; read stays at 10 s.
        OkHttpClient.Builder clientBuilder = getHttpClient().newBuilder();
        clientBuilder.connectTimeout(3, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(2, TimeUnit.SECONDS);

        // Retrofit callbacks run on QUEUE_EXECUTOR rather than the main thread. With eager
        // validation off, each interface method is checked on its first call instead of at create
        // time.
        final Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(ExecutorsController.INSTANCE.QUEUE_EXECUTOR)
                .baseUrl(serverUrl)
                .client(clientBuilder.build())
                .validateEagerly(false)
                .build();

        final T targetService = retrofit.create(type);
        sp.done();
        return targetService;
    }

}
