/*
 * Lifecycle hook that schedules the charging-only periodic job once the application is created. It
 * uses the Application passed to the constructor, not the callback argument.
 */
package com.evririo.lockscreen.receivers;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleListener;

public class PowerJobScheduler implements AppLifecycleListener {
    private final Application application;

    public PowerJobScheduler(Application application) {
        this.application = application;
    }

    @Override
    public void onAppCreate(@NonNull Application app) {
        PowerConnectionJobService.scheduleNextLoad(application);
    }

}
