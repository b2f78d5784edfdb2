/*
 * Connects the app to the OneSignal SDK. onAppCreate posts to the UI thread, where the SDK is
 * configured and initialised, the current segmentation tags are sent, and the provider registers
 * itself with SegmentationReceiver for later changes. sendSegmentationData rebuilds the full
 * parameter set off the UI thread every time it runs. When stored keys are removed, each tag is
 * cleared in OneSignal before the full set is sent again. A notification open is reported by
 * wrapping the message id in a minimal payload and passing it to OneSignal.handleNotificationOpen.
 */
package com.evririo.lockscreen.pushmessaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleListener;
import com.evririo.lockscreen.pushmessaging.segmentation.SegmentationListener;
import com.evririo.lockscreen.pushmessaging.segmentation.SegmentationReceiver;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.onesignal.OneSignal;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OneSignalPushProvider implements AppLifecycleListener, PushProvider, SegmentationListener {
    private static final String TAG = OneSignalPushProvider.class.getSimpleName();
    private final Application application;

    OneSignalPushProvider(@NonNull Application application) {
        this.application = application;
    }

    @Override
    public void onAppCreate(@NonNull final Application application) {
        // Initialize OneSignal
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                // Settings are read inside the runnable, so the app id and location flag in effect
                // when it runs are the ones used. Within the same runnable, initialisation comes
                // before the first tag send and before receiver registration.
                final String oneSignalAppId = application.getSettings().serviceIds.oneSignalAppId.get();
                final boolean isLocationShared = application.getSettings().flags.oneSignalLocationShared.get();
                initSdk(application, oneSignalAppId, isLocationShared);

                sendSegmentationData();

                SegmentationReceiver.register(application, OneSignalPushProvider.this);
            }
        });
    }

    /**
     * Location sharing, the in-focus display option and the builder options are all set before
     * OneSignal.init is called. The span only supplies the elapsed time for the log line.
     */
    private void initSdk(@NonNull Application application, String oneSignalAppId, boolean isLocationShared) {
        final Span span = Span.getNullSpan();

        OneSignal.setLocationShared(isLocationShared);

        OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);

        final boolean enableLog = false;
        OneSignal.Builder notificationOpenedHandler = OneSignal.getCurrentOrNewInitBuilder();
        notificationOpenedHandler.autoPromptLocation(enableLog);
        notificationOpenedHandler.disableGmsMissingPrompt(true);
        notificationOpenedHandler.unsubscribeWhenNotificationsAreDisabled(false);

        OneSignal.init(application, "REMOTE", oneSignalAppId);
        Logger.logFormat(TAG, "initSdk: oneSignalAppId=%s isLocationShared=%s debug=%s execTime[ms]=%s",
                oneSignalAppId, isLocationShared, enableLog, span.getDuration());
    }

    @Nullable
    @Override
    public String getUserId() {
        // Queried from the SDK on each call rather than cached, so it reflects the current
        // subscription state, and the result may be null.
        return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
    }

    private void removeSegmentationTag(@NonNull String key) {
        // A null value is how the tag for this key is cleared.
        OneSignal.sendTag(key, null);
    }

    /**
     * Passes the push message id to OneSignal, wrapped in a notification payload.
     *
     * @param context       Application's context
     * @param pushMessageId push ID from notification
     */
    @Override
    public void registerMessageActionSuccess(@NonNull final Context context, @NonNull final String pushMessageId) {
        Logger.logFormat(TAG, "registerMessageActionSuccess: pushMessageId=%s", pushMessageId);

        // A JSONException from building the payload is only printed, so the open is not reported
        // and the caller is not told.
        try {
            final JSONArray notificationIds = buildRegistrationPayload(pushMessageId);

            OneSignal.handleNotificationOpen(context, notificationIds, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendSegmentationData() {
        // Building the parameters is marked worker-thread, so it moves off the calling thread, and
        // this method returns before the tags are sent.
        ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
            @Override
            public void run() {
                final SegmentationParameters props = PushMessagingFactory.buildSegmentationParameters(application);
                sendSegmentationParameters(props.getSegmentationParameters());
            }
        });
    }

    /**
     * Receiver callback that takes the same path as a direct change: the removed keys are cleared
     * and the full set is sent again.
     */
    @Override
    public void onKeysRemoved(@Nullable List<String> keysToRemove) {
        onSegmentationParametersChanged(keysToRemove);
    }

    /**
     * Each pair becomes one JSON property. If a name repeats, JSONObject.put keeps the later
     * value, so app.locale=en_US followed by app.locale=de_DE sends {"app.locale":"de_DE"}. A null
     * value removes the name from the object, so that parameter is not sent.
     */
    private void sendSegmentationParameters(List<NameValuePair> segmentationParameters) {
        try {
            JSONObject oneSignalTags = new JSONObject();
            for (NameValuePair parameter : segmentationParameters) {
                oneSignalTags.put(parameter.getName(), parameter.getValue());
            }
            Logger.d(TAG, "sendSegmentationData: segmentationParameters=" + oneSignalTags);
            OneSignal.sendTags(oneSignalTags);
        } catch (JSONException e) {
            Logger.logError(TAG, "unexpected error", e);
        }
    }

    /**
     * Removes the given tags from OneSignal and then sends the current segmentation data.
     */
    @Override
    public void onSegmentationParametersChanged(@Nullable Collection<String> removedKeys) {
        Logger.d(TAG, "onSegmentationParametersChanged: removedKeys = [" + removedKeys + "]");
        // A null collection skips removal but still resends the current tags. A duplicate key just
        // clears the same tag twice.
        if (removedKeys != null) {
            for (String removedKey : removedKeys) {
                removeSegmentationTag(removedKey);
            }
        }

        sendSegmentationData();
    }

    @NonNull
    private static JSONArray buildRegistrationPayload(@NonNull String pushMessageId) throws JSONException {
        final JSONObject payload = new JSONObject();
        payload.put("i", pushMessageId);

        final JSONObject item = new JSONObject();
        item.put("custom", payload);

        final JSONArray jArray = new JSONArray();
        jArray.put(item);
        return jArray;
    }
}
