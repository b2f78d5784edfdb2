/*
 * Owns one Otto Bus, created in onAppCreate and shared through getBus.
 */
package com.evririo.lockscreen.appservices;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleExtension;
import com.evririo.lockscreen.appservices.lifecycle.AppService;

public class EventBusHolder implements AppService, AppLifecycleExtension {
    private com.squareup.otto.Bus eventBus;

    public EventBusHolder() {
    }

    @Override
    public void onAppCreate(@NonNull Application application) {
        eventBus = new com.squareup.otto.Bus();

    }

    /**
     * Call only after onAppCreate, because the field is assigned there.
     */
    public @NonNull com.squareup.otto.Bus getBus() {
        return eventBus;
    }
}
