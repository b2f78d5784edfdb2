/*
 * Reports the process-wide lifecycle state that ProcessLifecycleOwner tracks, so callers can ask
 * whether the app as a whole is at least started. The Lifecycle is looked up once, in the
 * constructor. onAppCreate does nothing. The nested LifecycleLogger only logs each lifecycle event
 * it receives.
 */
package com.evririo.lockscreen.appservices;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleExtension;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.utils.Logger;

public class ApplicationStateMonitor implements AppService, AppLifecycleExtension {

    private static final String TAG = ApplicationStateMonitor.class.getSimpleName();

    private final Lifecycle lifecycle;

    ApplicationStateMonitor() {
        lifecycle = ProcessLifecycleOwner.get().getLifecycle();
    }

    @MainThread
    @NonNull
    public Lifecycle.State getState() {
        return lifecycle.getCurrentState();
    }

    /**
     * True for STARTED and RESUMED, false for INITIALIZED, CREATED and DESTROYED.
     */
    @MainThread
    public boolean isAtLeastStarted() {
        return getState().isAtLeast(Lifecycle.State.STARTED);
    }

    @Override
    public void onAppCreate(@NonNull Application application) {

    }

    /**
     * Its single ON_ANY method receives every event; the generated adapter calls it.
     */
    static class LifecycleLogger implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        void onChange(LifecycleOwner source, Lifecycle.Event event) {
            Logger.logFormatted(TAG, "lifecycle change: event=%s", event);
        }
    }

}
