/*
 * Stand-in for OneSignal's OSNotificationReceivedResult (push SDK, not rebuilt): a received push.
 */
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;

    @Override
    public String toString() {
        return "OSNotificationReceivedResult{payload=" + payload + '}';
    }
}
