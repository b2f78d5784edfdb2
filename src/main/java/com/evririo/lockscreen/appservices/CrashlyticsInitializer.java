/*
 * Starts Crashlytics when the app is created. It runs on a non-UI thread and uses the
 * crashlyticsEnabled setting to build the core enabled or disabled. If Fabric is already set up,
 * it reuses the existing core. Either way it then sets the user identifier to the preload partner
 * from PartnerStore.
 */
package com.evririo.lockscreen.appservices;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleListener;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.preference.Resource;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;

import io.fabric.sdk.android.Fabric;

class CrashlyticsInitializer implements AppService, AppLifecycleListener {

    private static final String TAG = CrashlyticsInitializer.class.getSimpleName();

    /**
     * Only logs. It is attached only when this class builds the core itself.
     */
    CrashlyticsListener listener = new CrashlyticsListener() {
        @Override
        public void crashlyticsDidDetectCrashDuringPreviousExecution() {
            Logger.d(TAG, "crashlyticsDidDetectCrashDuringPreviousExecution");
        }
    };

    private final Context context;
    private final Resource<Boolean> crashlyticsEnabled;

    CrashlyticsInitializer(@NonNull Application application) {
        this(application, application.getSettings().setters.crashlyticsEnabled);
    }

    /**
     * Takes the enabled flag as a parameter. The Application constructor passes the app's
     * crashlyticsEnabled setter.
     */
    CrashlyticsInitializer(@NonNull Context context, @NonNull Resource<Boolean> crashlyticsEnabled) {
        this.context = context;
        this.crashlyticsEnabled = crashlyticsEnabled;
    }

    @Override
    public void onAppCreate(@NonNull Application application) {
        initCrashlytics();
    }

    @VisibleForTesting
    void initCrashlytics() {
        // The work runs on a background thread, so onAppCreate returns before Crashlytics is set
        // up.
        ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
            @Override
            public void run() {
                Span span = Span.forName(TAG, "initCrashlyticsSDK");
                // The setting is read once for the build. The log line reads it again and prints
                // DEBUG as a fixed false.
                boolean enabled = crashlyticsEnabled.get();
                Logger.logFormatted(TAG, "initCrashlyticsSDK: Enabled=%s (DEBUG=%s, Setter=%s)", enabled, false, crashlyticsEnabled.get());

                CrashlyticsCore crashlyticsCore;
                // When Fabric is already initialized, the existing core is used as it is. The
                // enabled flag and the listener are not applied in that case.
                if (Fabric.isInitialized()) {
                    crashlyticsCore = Crashlytics.getInstance().core;
                } else {
                    crashlyticsCore = new CrashlyticsCore.Builder()
                            .disabled(!enabled)
                            .listener(listener)
                            .build();
                    Crashlytics crashlytics = new Crashlytics.Builder()
                            .core(crashlyticsCore)
                            .build();
                    // Fabric may end up holding a Crashlytics instance other than the one just
                    // built. The check below then switches to that instance's core, so the
                    // identifier is set on the instance that is in use.
                    Fabric.with(context, crashlytics);
                    Crashlytics instance = Crashlytics.getInstance();
                    if (instance != crashlytics) {
                        crashlyticsCore = instance.core;
                    }
                }
                //Set the preload partner id in crashlytics
                final PartnerStore store = Application.getInstance().getService(PartnerStore.class);
                crashlyticsCore.setUserIdentifier(store.getPreloadPartner());
                span.done();
            }
        });

    }
}
