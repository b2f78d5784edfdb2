package com.evririo.lockscreen.plugins.statusbarnotifications.sensitivecontent;

/**
 * Tells how much of the notifications the user lets the lock screen show.
 */
public interface SensitiveContentRetriever {

    /** The notifications are shown without their content. */
    String HIDE_SENSITIVE_CONTENT = "hide_sensitive_content";
    /** No notifications are shown. */
    String HIDE_ALL_CONTENT = "hide_all_content";

    /**
     * @return the show-all value ({@code R.string.notifcation_security_show_all_content_value}),
     * {@link #HIDE_SENSITIVE_CONTENT} or {@link #HIDE_ALL_CONTENT}; never null
     */
    String getVisibilityValue();
}
