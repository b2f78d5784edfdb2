/*
 * Routes lifecycle events to LifecycleLogger.onChange. Only the ON_ANY dispatch pass calls it.
 */
package com.evririo.lockscreen.appservices;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class ApplicationStateMonitor_LifecycleLogger_LifecycleAdapter implements GeneratedAdapter {

    final ApplicationStateMonitor.LifecycleLogger receiver;

    ApplicationStateMonitor_LifecycleLogger_LifecycleAdapter(ApplicationStateMonitor.LifecycleLogger receiver) {
        this.receiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // With no MethodCallsLogger, every ON_ANY pass calls onChange. With one, the call happens
        // only when approveCall allows it.
        if (onAny) {
            if (!hasLogger || logger.approveCall("onChange", 4)) {
                receiver.onChange(owner, event);
            }
        }
    }
}
