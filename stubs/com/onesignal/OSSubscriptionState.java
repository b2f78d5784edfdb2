/*
 * Stand-in for OneSignal's OSSubscriptionState (push SDK, not rebuilt): the device's push user id, which stays
 * null because there is no push server to subscribe to.
 */
package com.onesignal;

public class OSSubscriptionState {

    private final String userId;

    OSSubscriptionState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
