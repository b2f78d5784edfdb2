package com.evririo.lockscreen;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric starts the app anew for each test in one JVM, but WorkManager's instance is static:
 * it is dropped before each start, so that Application.onCreate initializes it as in a new process.
 */
public class WorkManagerReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        WorkManagerImpl.setDelegate(null);
    }
}
