/*
 * Stand-in for the recommendation SDK's id store (not in the tree, no registry serves it): the device's
 * advertising id, read through Google Play services and kept for later requests.
 */
package com.cyratra.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class PublisherIdStore {

    public interface PublisherIdCallback {
        void onPublisherIdReceived(String publisherId);

        void onPublisherIdUnavailable();
    }

    private static final String TAG = "PublisherIdStore";
    private static volatile String publisherId;

    private PublisherIdStore() {
    }

    /**
     * Starts reading the id, so that it is at hand when the first request is made.
     */
    public static void initialize(Context context) {
        if (publisherId == null) {
            fetch(context, null);
        }
    }

    /**
     * @return the id read so far, or null
     */
    public static String getPublisherId(Context context) {
        return publisherId;
    }

    /**
     * Reads the id off the main thread and tells the callback on the main thread. A user who
     * limits ad tracking has no id.
     */
    public static void fetch(final Context context, final PublisherIdCallback callback) {
        final Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    if (info != null && !info.isLimitAdTrackingEnabled()) {
                        id = info.getId();
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "advertising id unavailable: " + e);
                }
                if (id != null) {
                    publisherId = id;
                }
                if (callback != null) {
                    final String result = id;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null) {
                                callback.onPublisherIdReceived(result);
                            } else {
                                callback.onPublisherIdUnavailable();
                            }
                        }
                    });
                }
            }
        }, TAG).start();
    }
}
