package com.evririo.lockscreen.viewbinding;

/**
 * A view of a dynamic theme that animates: told when the lock screen is shown again.
 */
public interface Renderable {

    void onResume();
}
