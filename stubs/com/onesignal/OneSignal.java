/*
 * Stand-in for the OneSignal push SDK 3.x (com.onesignal), a push service that is not rebuilt here: the members
 * the app calls, under their real names. There is no push server, so the device never gets a subscription (no
 * user id), tags are only kept in memory, and opened notifications are only logged.
 */
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OneSignal {

    private static final String TAG = "OneSignal";

    /** How a notification that arrives while the app is in front is shown. */
    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    /** Init options; kept so that {@link #init} can log them. */
    public static class Builder {
        boolean autoPromptLocation;
        boolean disableGmsMissingPrompt;
        boolean unsubscribeWhenNotificationsAreDisabled;

        public Builder autoPromptLocation(boolean enable) {
            autoPromptLocation = enable;
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean disable) {
            disableGmsMissingPrompt = disable;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }
    }

    private static Builder builder;
    private static boolean locationShared;
    private static OSInFocusDisplayOption inFocusDisplaying = OSInFocusDisplayOption.InAppAlert;
    private static String appId;
    private static final Map<String, String> tags = new ConcurrentHashMap<>();

    public static void setLocationShared(boolean enable) {
        locationShared = enable;
    }

    public static void setInFocusDisplaying(OSInFocusDisplayOption displayOption) {
        inFocusDisplaying = displayOption;
    }

    public static synchronized Builder getCurrentOrNewInitBuilder() {
        if (builder == null) {
            builder = new Builder();
        }
        return builder;
    }

    public static void init(Context context, String googleProjectNumber, String oneSignalAppId) {
        appId = oneSignalAppId;
        Log.i(TAG, "init: appId=" + oneSignalAppId + " project=" + googleProjectNumber
                + " locationShared=" + locationShared + " inFocus=" + inFocusDisplaying
                + " (no push service: the device is not subscribed)");
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(new OSSubscriptionState(null));
    }

    /** Sets a tag; a null value deletes it. */
    public static void sendTag(String key, String value) {
        if (value == null) {
            tags.remove(key);
        } else {
            tags.put(key, value);
        }
    }

    /** Sets each tag of the object; a missing (null) value deletes it. */
    public static void sendTags(JSONObject keyValues) {
        for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); ) {
            String key = keys.next();
            sendTag(key, keyValues.isNull(key) ? null : keyValues.optString(key));
        }
    }

    public static void handleNotificationOpen(Context context, JSONArray data, boolean fromAlert) {
        for (int i = 0; i < data.length(); i++) {
            try {
                String id = data.getJSONObject(i).getJSONObject("custom").optString("i");
                Log.i(TAG, "notification opened: " + id + " (appId=" + appId + ", fromAlert=" + fromAlert + ")");
            } catch (JSONException e) {
                Log.w(TAG, "handleNotificationOpen: bad payload " + data, e);
            }
        }
    }
}
