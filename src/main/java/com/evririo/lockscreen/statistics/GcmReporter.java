/*
 * Reports clicks and dismissals of push notifications to a banner statistics sink. Each is an
 * event under one fixed category, carrying the message type, its URL and a JSON body with the
 * activation mode and notification text.
 */
package com.evririo.lockscreen.statistics;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.ActivationMode;
import com.evririo.lockscreen.pushmessaging.CtGcmMessage;
import com.evririo.lockscreen.utils.KeepClass;

public class GcmReporter {
    private final BannerStatsSink reporter;

    GcmReporter(@NonNull BannerStatsSink reporter) {
        this.reporter = reporter;
    }

    public void reportClick(CtGcmMessage message, ActivationMode mode) {
        report(message, "Click", mode);
    }

    public void reportDismissed(CtGcmMessage message, ActivationMode mode) {
        report(message, "Dismissed", mode);
    }

    private void report(CtGcmMessage message, String eventName, ActivationMode mode) {
        // message must be non-null, since its getters are called directly.
        reporter.trackBannerEvent("GCMNotifications Action", eventName, null, message.getType(), message.getUrl(), new Report(mode, message.getMessage()).toString(), true, false);
    }

    /**
     * Serialised by Gson with its field names as JSON keys, so renaming activation_mode or
     * notification_text changes the reported keys.
     */
    private static class Report implements KeepClass {
        private final ActivationMode activation_mode;
        private final String notification_text;

        public Report(ActivationMode activationMode, String message) {
            activation_mode = activationMode;
            notification_text = message;
        }

        private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

        @Override
        public String toString() {
            return GSON.toJson(this);
        }
    }

}
