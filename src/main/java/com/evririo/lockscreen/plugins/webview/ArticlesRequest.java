/*
 * Volley request that turns a JSON array response into ArticleNotification objects and hands them
 * to a weakly held listener. parseNetworkResponse builds the list on Volley's worker thread.
 * Volley then passes that list to deliverResponse, which casts it back and calls deliverEntities.
 * Errors go to the error listener given to the superclass.
 */
package com.evririo.lockscreen.plugins.webview;

import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evririo.lockscreen.utils.Logger;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArticlesRequest extends Request {

    private static final String TAG = ArticlesRequest.class.getCanonicalName();

    private WeakReference<Response.Listener<List<ArticleNotification>>> listenerRef;

    @Override
    protected void deliverResponse(final Object o) {
        List<ArticleNotification> entities = (List<ArticleNotification>) o;
        deliverEntities(entities);
    }

    public ArticlesRequest(final int method,
                           final String url,
                           final Response.ErrorListener errorListener,
                           @Nullable WeakReference<Response.Listener<List<ArticleNotification>>> listener) {
        super(method, url, errorListener);
        this.listenerRef = listener;
    }

    @Override
    protected Response<List<ArticleNotification>> parseNetworkResponse(NetworkResponse response) {

        String parsed = null;
        try {
            // Decodes with the charset from the response headers; an unsupported charset name
            // drops to the platform default below.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        List<ArticleNotification> entities = new ArrayList<>();
        ArticleNotification[] items = new Gson().fromJson(parsed, ArticleNotification[].class);
        entities.addAll(Arrays.asList(items));
        // The cache entry is built from the HTTP headers, so Volley's cache follows the server's
        // caching rules.
        return Response.success(entities, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void deliverEntities(List<ArticleNotification> entities) {
        // The listener may have been collected since the request was queued; then the list is only
        // logged and dropped.
        final Response.Listener<List<ArticleNotification>> listener = listenerRef.get();
        Logger.e(TAG, "Delivering parsed response from server. Obtained entities size = "
                + entities.size());
        if (listener != null) {
            listener.onResponse(entities);
        }
    }
}
