package com.evririo.lockscreen.plugins.statusbarnotifications;

/**
 * Callback for events of a {@link RemoteInputView}.
 */
interface RemoteInputCallback
{
    /**
     * Each callback receives the view that raised the event.
     */
    void onSubmit(RemoteInputView view);

    void onCancel(RemoteInputView view);
}
