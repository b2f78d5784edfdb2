/*
 * Stand-in for Crashlytics (not served by any registry): the crash-report core. There is no report service
 * here: exceptions go to the Android log, unless the core is disabled.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    private final boolean disabled;
    private String userIdentifier;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public void logException(Throwable throwable) {
        if (!disabled) {
            Log.e(TAG, "user " + userIdentifier, throwable);
        }
    }

    public void log(String message) {
        if (!disabled) {
            Log.i(TAG, message);
        }
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean isDisabled) {
            disabled = isDisabled;
            return this;
        }

        public Builder listener(CrashlyticsListener listener) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
