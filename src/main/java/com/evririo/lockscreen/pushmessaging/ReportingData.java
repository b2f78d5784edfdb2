/*
 * Carries a push message's id, interaction type and action type across Parcels for reporting.
 * Instances come from fromIncomingMessage, which copies the three values from a PushMessage, or
 * from CREATOR. Both enums travel as their ordinals.
 */
package com.evririo.lockscreen.pushmessaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.pushmessaging.actions.ActionType;
import com.evririo.lockscreen.pushmessaging.interaction.InteractionType;

/**
 * {@link Parcelable} containing the id, interaction type and action type of a push message.
 */
public class ReportingData implements Parcelable {

    @NonNull
    private final String messageId;

    @NonNull
    private final InteractionType interactionType;

    @NonNull
    private final ActionType actionType;

    @NonNull
    public static ReportingData fromIncomingMessage(@NonNull PushMessage pushMessage) {
        return new ReportingData(pushMessage.getId(), pushMessage.getNotification(), pushMessage.getAction());
    }

    private ReportingData(@NonNull String messageId, @NonNull InteractionType notification,
                          @NonNull ActionType action) {
        this.messageId = messageId;
        this.interactionType = notification;
        this.actionType = action;
    }

    private ReportingData(Parcel in) {
        messageId = in.readString();
        // Ordinals are turned back into constants by index, so both enums must keep the same order
        // between writing and reading. For example, ordinal 2 maps to whichever constant is third
        // at read time, and a value past the last constant throws ArrayIndexOutOfBoundsException.
        interactionType = InteractionType.values()[in.readInt()];
        actionType = ActionType.values()[in.readInt()];
    }

    // Implementation of Parcelable interface
    public static final Parcelable.Creator<ReportingData> CREATOR = new Parcelable.Creator<ReportingData>() {
        @Override
        public ReportingData createFromParcel(Parcel in) {
            return new ReportingData(in);
        }

        @Override
        public ReportingData[] newArray(int size) {
            return new ReportingData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the order the Parcel constructor reads them: id, interaction ordinal, then
        // action ordinal.
        out.writeString(messageId);
        out.writeInt(interactionType.ordinal());
        out.writeInt(actionType.ordinal());
    }

    @NonNull
    public String getMessageId() {
        return messageId;
    }

    @NonNull
    public InteractionType getInteractionType() {
        return interactionType;
    }

    @NonNull
    public ActionType getActionType() {
        return actionType;
    }

    @Override
    public String toString() {
        return "{" +
                "messageId='" + messageId + '\'' +
                ", interactionType=" + interactionType +
                ", actionType=" + actionType +
                '}';
    }
}
