/*
 * Receives OneSignal notifications, converts each payload into a PushMessage and hands it to a
 * PushMessageProcessor created in onCreate. Conversion reads the id, title, body, picture, sound
 * and launch URL from the payload. It reads the action, notification type and heads-up values from
 * the payload's JSON additional data. If conversion fails, the processor is told through
 * onMessageFailure, using whatever fields were read so far, and the error is logged rather than
 * passed on.
 */
package com.evririo.lockscreen.pushmessaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.actions.ActionType;
import com.evririo.lockscreen.pushmessaging.interaction.InteractionFactory;
import com.evririo.lockscreen.pushmessaging.interaction.InteractionType;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Preconditions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONObject;

/**
 * Service for handling push messages received through OneSignal.
 */
public class IncomingMessageService extends NotificationExtenderService {
    private final static String TAG = IncomingMessageService.class.getSimpleName();

    private final static Gson GSON = new Gson();
    private PushMessageProcessor messageProcessor;

    @Override
    public void onCreate() {
        super.onCreate();

        // Built once per service instance; onNotificationProcessing relies on it having been set.
        this.messageProcessor = PushMessagingFactory.createNotificationController(getApplicationContext());
    }

    /**
     * Callback method which is invoked when a push notification is received by this service
     * @return always true
     */
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult osNotificationReceivedResult)
    {
        // The VerificationException from conversion is caught and logged, so the method returns
        // true whether or not the message was processed.
        try {
            PushMessage incomingPushMessage = toIncomingMessage(osNotificationReceivedResult, getApplicationContext());
            Logger.debugFormat(TAG, "onNotificationProcessing: osNotificationReceivedResult=%s incomingPushMessage=%s", osNotificationReceivedResult, incomingPushMessage);
            this.messageProcessor.processMessage(incomingPushMessage);

        } catch (VerificationException e) {
            Logger.error(TAG, "onNotificationProcessing - cannot convert payload", e);
        }

        return true;
    }

    @NonNull
    private PushMessage toIncomingMessage(@NonNull OSNotificationReceivedResult osNotificationReceivedResult,
            @NonNull Context context) throws VerificationException {
        // Declared outside the try so that the catch block can report whichever values were read
        // before the failure. For example, a payload without an action reports its id and
        // interaction type with a null action.
        String messageId = null;
        ActionType action = null;
        InteractionType interactionType = null;
        try {
            OSNotificationPayload payload = osNotificationReceivedResult.payload;
            messageId = payload.notificationID;
            Preconditions.checkNotNull(payload, "OSNotificationPayload");
            PushMessagePayloadExtras extras = parseExtras(payload);

            action = extras.action;
            // Absent additional data gives extras with every field null, so the checks below
            // reject the message.
            interactionType = extras.notification;
            Preconditions.checkNotNull(messageId, "message ID");
            Preconditions.checkNotNull(interactionType, "notification");
            Preconditions.checkNotNull(action, "action");

            return new PushMessage(
                    messageId,
                    interactionType,
                    payload.title,
                    payload.body,
                    payload.bigPicture,
                    InteractionFactory.getNonVisualIndication(context, payload.sound),
                    InteractionFactory.getHeadsUpMediator(extras.headsup),
                    action,
                    payload.launchURL);
        } catch(VerificationException e) {
            // The failure is reported here and then rethrown, so onNotificationProcessing skips
            // processMessage.
            this.messageProcessor.onMessageFailure(messageId, action, interactionType, e);
            throw e;
        }
    }

    @NonNull
    private static PushMessagePayloadExtras parseExtras(@NonNull OSNotificationPayload payload) throws VerificationException {
        JSONObject additionalData = payload.additionalData;

        PushMessagePayloadExtras extras = new PushMessagePayloadExtras();
        // Malformed JSON is wrapped in a VerificationException, which the caller treats like any
        // other conversion failure.
        if (additionalData != null) {
            try {
                extras = GSON.fromJson(additionalData.toString(), PushMessagePayloadExtras.class);
            } catch (JsonSyntaxException ex) {
                throw new VerificationException(ex);
            }
        }

        return extras;
    }

    /**
     * Gson fills these fields by name from the JSON keys "action", "notification" and "headsup",
     * so renaming a field changes which key it reads.
     */
    private static class PushMessagePayloadExtras implements KeepClass {
        @Nullable
        private ActionType action;
        @Nullable
        private InteractionType notification;
        @Nullable
        private String headsup;
    }
}
