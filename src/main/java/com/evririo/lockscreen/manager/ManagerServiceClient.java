/*
 * Queues operations for ManagerService and runs them against its binder once connected. Each
 * public request asks for a bind if none exists, then adds a listener to a ConditionGate that
 * tracks the connection state. The connection callbacks store or clear the binder and flip that
 * condition, and after a disconnect they bind again. An AtomicBoolean prevents overlapping bind
 * calls while one is pending.
 */
package com.evririo.lockscreen.manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.util.Consumer;

import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.throttle.ConditionGate;

import java.util.concurrent.atomic.AtomicBoolean;

public class ManagerServiceClient {

    private static final String TAG = ManagerServiceClient.class.getSimpleName();

    private final Context context;

    /**
     * Four reusable operations, one for each request, each applying a fixed call to whichever
     * binder is current.
     */
    private final ConditionGate.ConditionListener enableReenable = new ManagerOperation(binder -> binder.setReenableKeyguard(true));
    private final ConditionGate.ConditionListener disableReenable = new ManagerOperation(binder -> binder.setReenableKeyguard(false));
    private final ConditionGate.ConditionListener enableRegistration = new ManagerOperation(binder -> binder.registerSystemEvents(true));
    private final ConditionGate.ConditionListener disableRegistration = new ManagerOperation(binder -> binder.registerSystemEvents(false));

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.log(TAG, "onServiceConnected: service=%s", service);
            connecting.set(false);
            // The binder is stored before the condition is satisfied, so operations reacting to
            // the condition read a non-null binder.
            serviceBinder = (ManagerService.ManagerBinder) service;
            connectionState.setSatisfied(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.log(TAG, "onServiceConnected: componentName=%s", name);
            // The gate is marked unsatisfied before the binder is cleared, then a rebind is
            // requested. It goes ahead because the condition is now false and connecting was reset
            // on connect.
            connectionState.setSatisfied(false);
            serviceBinder = null;
            bindManagerService();
        }
    };


    private final AtomicBoolean connecting = new AtomicBoolean(false);
    private final ConditionGate.Condition connectionState = new ConditionGate.Condition(false);
    private final ConditionGate dispatcher = new ConditionGate(connectionState);
    private ManagerService.ManagerBinder serviceBinder;


    public ManagerServiceClient(Context context) {
        this.context = context;
    }

    public void bindManagerService() {
        // Binds only when not connected and no bind is in flight. Among concurrent callers,
        // compareAndSet lets just one set the flag, and it stays set until onServiceConnected
        // clears it.
        if (!this.connectionState.isSatisfied() && connecting.compareAndSet(false, true)) {
            ManagerService.bind(context, serviceConnection);
        }
    }

    /**
     * Starts the service without binding, using the activity only as the Context.
     */
    public void launchManagerService(@NonNull Activity from) {
        ManagerService.startPlain(from);
    }

    public void registerSystemEvents(boolean enable) {
        dispatch(enable ? enableRegistration : disableRegistration);
    }

    public void setReenableKeyguard(boolean enable) {
        dispatch(enable ? enableReenable : disableReenable);
    }

    /**
     * Each dispatch also requests a bind. That request does nothing when already connected or
     * while a bind is pending.
     */
    private void dispatch(@NonNull ConditionGate.ConditionListener operation) {
        bindManagerService();
        dispatcher.addListener(operation);
    }

    private class ManagerOperation implements ConditionGate.ConditionListener {
        private final Consumer<ManagerService.ManagerBinder> consumer;

        protected ManagerOperation(Consumer<ManagerService.ManagerBinder> consumer) {
            this.consumer = consumer;

        }

        @Override
        public void onMet(@NonNull ConditionGate cg) {
            // Reads serviceBinder when called rather than capturing it, so the operation uses the
            // binder stored by the latest connection.
            consumer.accept(serviceBinder);
        }
    }
}
