/*
 * Callback for when a plugin screen finishes, with its position.
 */
package com.evririo.lockscreen.plugins;

public interface OnFinishedListener {
    public void onFinished(int screenPosition, boolean fromUserAction);
}
