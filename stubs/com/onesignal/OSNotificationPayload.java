/*
 * Stand-in for OneSignal's OSNotificationPayload (push SDK, not rebuilt): the fields of a received push.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String notificationID;
    public String title;
    public String body;
    public JSONObject additionalData;
    public String bigPicture;
    public String sound;
    public String launchURL;

    /** Reads the fields above from an object with the same keys. */
    static OSNotificationPayload fromJson(JSONObject json) {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.notificationID = json.optString("notificationID", null);
        payload.title = json.optString("title", null);
        payload.body = json.optString("body", null);
        payload.additionalData = json.optJSONObject("additionalData");
        payload.bigPicture = json.optString("bigPicture", null);
        payload.sound = json.optString("sound", null);
        payload.launchURL = json.optString("launchURL", null);
        return payload;
    }

    @Override
    public String toString() {
        return "OSNotificationPayload{id=" + notificationID + ", title=" + title + ", additionalData=" + additionalData + '}';
    }
}
