/*
 * Holds the type, optional URL and text of a push message and carries them across Parcels. The
 * only constructor reads from a Parcel, so instances come from CREATOR. writeToParcel must write
 * the three strings in the same order that constructor reads them.
 */
package com.evririo.lockscreen.pushmessaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The object of this class keeps the information about a push message.
 */
public class CtGcmMessage implements Parcelable {

    @NonNull
    private final String type;
    @Nullable
    private final String url;
    private final String message;

    // constructor for CREATOR
    private CtGcmMessage(Parcel in) {
        // The order type, url, message must match writeToParcel; changing one side without the
        // other mixes up the fields.
        type = in.readString();
        url = in.readString();
        message = in.readString();
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    @NonNull
    public String getType() {
        return type;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Implementation of Parcelable interface
    ///////////////////////////////////////////////////////////////////////////

    public static final Parcelable.Creator<CtGcmMessage> CREATOR = new Parcelable.Creator<CtGcmMessage>() {
        @Override
        public CtGcmMessage createFromParcel(Parcel in) {
            return new CtGcmMessage(in);
        }

        @Override
        public CtGcmMessage[] newArray(int size) {
            return new CtGcmMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(url);
        out.writeString(message);
    }

    @Override
    public String toString() {
        // Also used for assertion messages, e.g. CtGcmMessage{type='a', url='null', message='b'}
        // when url is null.
        final StringBuilder sb = new StringBuilder("CtGcmMessage{");
        sb.append("type='").append(type).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", message='").append(message).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
