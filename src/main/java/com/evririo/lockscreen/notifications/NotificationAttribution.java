package com.evririo.lockscreen.notifications;

import android.view.View;

/**
 * Logo and click handling for an item's attribution. getLogoResId is used only when getLogoUrl is
 * empty.
 */
public interface NotificationAttribution {
    /**
     * Return logo URL, or an empty value if the default logo resource needs to be used.
     */
    String getLogoUrl();

    /**
     * Return resource ID of default logo.
     */
    int getLogoResId();

    /**
     * Return attribution click listener.
     */
    View.OnClickListener getClickListener();
}
