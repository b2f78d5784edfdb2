/*
 * Stand-in for Crashlytics (not served by any registry): the kit that the app hands to Fabric. There is no
 * report service here: see CrashlyticsCore.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    /** Reports through the started kit; before Fabric starts it, the exception is dropped. */
    public static void logException(Throwable throwable) {
        final Crashlytics instance = getInstance();
        if (instance != null) {
            instance.core.logException(throwable);
        }
    }

    /** Adds a message to the report log through the started kit; before Fabric starts it, it is dropped. */
    public static void log(String message) {
        final Crashlytics instance = getInstance();
        if (instance != null) {
            instance.core.log(message);
        }
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore crashlyticsCore) {
            core = crashlyticsCore;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
