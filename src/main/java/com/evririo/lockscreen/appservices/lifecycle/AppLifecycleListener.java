/*
 * App service that receives the Application at creation, a callback annotated for the UI thread.
 */
package com.evririo.lockscreen.appservices.lifecycle;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.evririo.lockscreen.Application;

public interface AppLifecycleListener extends AppService {

    @UiThread
    void onAppCreate(@NonNull Application application);
}
