package com.evririo.lockscreen.plugins;

import com.evririo.lockscreen.IntCallback;

/**
 * Returned by ILockScreenPlugin.getNotification; null there means the plugin has no notification.
 */
public interface INotification {
    /**
     * Kind of notification: glowing or counter ({@link #getCount()}).
     */
    public enum NotificationType { GLOWING, COUNTER };

    public NotificationType getNotificationType();

    public int getCount();

    /**
     * Sets listener, that will receive counter changes
     */
    public void setListener(IntCallback listener);
}
