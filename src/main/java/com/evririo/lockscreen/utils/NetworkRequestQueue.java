package com.evririo.lockscreen.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evririo.lockscreen.Application;

/**
 * The app's one Volley request queue, started on first use with the application context.
 */
public final class NetworkRequestQueue {

    private static final class Holder {
        private static final NetworkRequestQueue INSTANCE = new NetworkRequestQueue(Application.getInstance());
    }

    private final RequestQueue queue;

    private NetworkRequestQueue(@NonNull final Context context) {
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    @NonNull
    public static NetworkRequestQueue getInstance() {
        return Holder.INSTANCE;
    }

    @NonNull
    public static RequestQueue getQueue() {
        return getInstance().queue;
    }

    public <T> void addRequest(@NonNull final Request<T> request) {
        queue.add(request);
    }
}
