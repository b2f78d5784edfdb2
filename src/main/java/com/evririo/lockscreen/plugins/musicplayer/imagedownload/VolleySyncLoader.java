/*
 * Fetches a text body or a bitmap over HTTP GET on the calling thread, so callers get a plain
 * value back instead of a callback. Each method queues a Volley request on the shared queue and
 * waits on it through a RequestFuture. Each request sends a User-Agent header that
 * MusicPlayerService builds. Any exception thrown while waiting is logged under a method-specific
 * message. Volley delivers responses through the main looper by default, so a call made from the
 * main thread would only return after the timeout.
 */
package com.evririo.lockscreen.plugins.musicplayer.imagedownload;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayerService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Blocking Volley requests; each call waits up to 30 seconds for the response
 * and returns null on failure.
 */
public class VolleySyncLoader
{
    private static final String TAG = VolleySyncLoader.class.getSimpleName();
    /**
     * Created on the first call, with the application context, then shared by both loaders.
     */
    private static RequestQueue requestQueue;

    public static String getJsonSync(String requestUrl)
    {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(Application.getInstance());
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future is passed as both the success listener and the error listener. A response
        // completes get() with the body, and an error makes get() throw ExecutionException, which
        // the catch below absorbs.
        StringRequest request = new StringRequest(
                Request.Method.GET,
                requestUrl,
                future,
                future
        )
        {
            // Overriding getHeaders means this map is the full set of extra headers Volley sends,
            // so only User-Agent is added.
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", MusicPlayerService
                        .getUserAgent(Application
                                .getInstance(), "Start"));
                return params;
            }
        };
        requestQueue.add(request);
        String result = null;
        try
        {
            // get() throws TimeoutException once 30 seconds pass without a response or an error. A
            // thread interrupt throws InterruptedException. Either way result stays null.
            result = future.get(30, TimeUnit.SECONDS);
        } catch (Exception e)
        {
            Logger.e(TAG, "GetJsonSync", e);
        }

        return result;
    }

    public static Bitmap getImageSync(String requestUrl)
    {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(Application.getInstance());
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        // The same future serves as the success and error listener here too. The 600 by 600 limits
        // and CENTER scale type are handed to ImageRequest for decoding, and the bitmap is decoded
        // in ARGB_8888, four bytes per pixel.
        ImageRequest request = new ImageRequest(requestUrl, future, 600, 600,
                ImageView.ScaleType.CENTER, Bitmap.Config.ARGB_8888, future)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", MusicPlayerService
                        .getUserAgent(Application
                                .getInstance(), "Start"));
                return params;
            }
        };
        requestQueue.add(request);
        Bitmap result = null;
        try
        {
            // The wait and the failure handling match getJsonSync, so a null Bitmap means a
            // timeout, an interrupt or a request error.
            result = future.get(30, TimeUnit.SECONDS);
        } catch (Exception e)
        {
            Logger.e(TAG, "getImageRequestSync", e);
        }
        return result;
    }
}
