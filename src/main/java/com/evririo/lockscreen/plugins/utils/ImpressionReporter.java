/*
 * Sends impression pings for URL strings queued through CoalescingRunner. process casts each item
 * to a String and calls reportImpression, which opens an instrumented connection, requests the
 * response and disconnects. Failures are logged and dropped. onDrainStart gates work on the
 * connectivity receiver's data-allowed state.
 */
package com.evririo.lockscreen.plugins.utils;

import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.throttle.CoalescingRunner;
import com.evririo.lockscreen.utils.throttle.Deduplicator;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public abstract class ImpressionReporter extends CoalescingRunner {

    /**
     * Holds the previous value of the http.keepAlive system property, as returned by
     * System.setProperty in onDrainStart.
     */
    protected String keepAliveProperty;
    private static final String TAG= ImpressionReporter.class.getSimpleName();

    @Override
    protected void process(Object item) {
        String url = (String) item;
        reportImpression(url);
    }

    ImpressionReporter(long expiry, int maxSize, Deduplicator deDuper, boolean burstMode) {
        super(expiry, maxSize, deDuper, burstMode);
    }

    protected void reportImpression(String url) {
        Logger.d(TAG, "reporting impression. url=" + url);
        try {
            URL Url = new URL(url);
            // Wrapping with FirebasePerfUrlConnection records the request for Firebase
            // Performance. Both timeouts are 10 * 1000 = 10000 ms.
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(Url.openConnection());
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
                try {
                    // Only HTTP connections send a request: getInputStream triggers it and the
                    // body is never read. disconnect runs even when the request fails.
                    httpURLConnection.getInputStream();
                } finally {
                    httpURLConnection.disconnect();
                }
            }
        } catch (IOException e) {
            Logger.d(TAG, "reporting impression. url=" + url, e);
        }
    }

    @Override
    protected boolean onDrainStart() {
        // When data is not allowed, this returns false and leaves the keepAlive property
        // unchanged.
        if (ConnectivityStateReceiver.getInstance().isDataAllowed()) {
            keepAliveProperty = System.setProperty("http.keepAlive", "true");
            return true;
        }
        return false;
    }

    @Override
    protected void onDrainEnd() {
    }
}
