/*
 * Stand-in for the Google Mobile Ads SDK (AdMob, not served by Maven Central): an ad request and its error codes. There is no ad
 * service here: every request ends, as the SDK reports it, with onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

public final class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Location location;

    private AdRequest(Builder builder) {
        location = builder.location;
    }

    public Location getLocation() {
        return location;
    }

    public static final class Builder {
        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }

    /**
     * Answers a request on the main thread, as the SDK does: no ad to show.
     */
    static void answerNoFill(final AdListener listener, final Runnable onDone) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (onDone != null) {
                    onDone.run();
                }
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
