/*
 * Stand-in for OneSignal's NotificationExtenderService (push SDK, not rebuilt): the service that the SDK hands each
 * received push to. With no push server, work reaches it only as an intent whose extra "json_payload" holds the
 * payload's fields by their names (see OSNotificationPayload).
 */
package com.onesignal;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends JobIntentService {

    /** @return true when the app has shown the notification itself. */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String json = intent.getStringExtra("json_payload");
        if (json == null) {
            return;
        }
        try {
            OSNotificationReceivedResult result = new OSNotificationReceivedResult();
            result.payload = OSNotificationPayload.fromJson(new JSONObject(json));
            onNotificationProcessing(result);
        } catch (JSONException e) {
            Log.w("OneSignal", "bad json_payload: " + json, e);
        }
    }
}
