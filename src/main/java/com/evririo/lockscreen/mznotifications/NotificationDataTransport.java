/*
 * Carries a shown MagazineNotification's fields inside PendingIntent extras as a Parcelable. The
 * first constructor copies the configuration and the loaded sourceData, so sourceData and its
 * click URL must be non-null. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.evririo.lockscreen.mznotifications;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evririo.lockscreen.mznotifications.source.NotificationSource;
import com.evririo.lockscreen.utils.KeepClass;

public class NotificationDataTransport implements Parcelable, KeepClass {
    public static final Creator<NotificationDataTransport> CREATOR = new Creator<NotificationDataTransport>() {
        @Override
        public NotificationDataTransport createFromParcel(Parcel in) {
            return new NotificationDataTransport(in);
        }

        @Override
        public NotificationDataTransport[] newArray(int size) {
            return new NotificationDataTransport[size];
        }
    };

    String mId;
    String mSetterName;
    NotificationBuilder.Template mTemplate;
    NotificationSource.SourceType mSourceType;
    long mSnoozeTime;
    long mValidityTime;

    int mIndex;
    String mTitle;
    String mDescription;
    String mClickUrl;
    String mShareUrl;
    String mDataId;
    String mRecommenderId;

    public NotificationDataTransport(MagazineNotification notification) {
        mId = notification.mId;
        // The index is the shown count at the moment of building, matching the index in the
        // notification URI.
        mIndex = notification.shownCount;
        mDataId = notification.getNotificationId2();
        mTitle = notification.sourceData.getTitle();
        mDescription = notification.sourceData.getDescription();
        mClickUrl = notification.sourceData.getClickUrl();
        mRecommenderId = notification.sourceData.getRecommenderId();

        // Appends a query flag to the click URL: a click URL ending in "?id=5" becomes one ending
        // in "?id=5&shareToggled=true". Uri.parse throws on a null URL.
        Uri.Builder builder = Uri.parse(notification.sourceData.getClickUrl()).buildUpon();
        builder.appendQueryParameter("shareToggled", "true");
        mShareUrl = builder.build().toString();

        mSetterName = notification.mSetterName;
        mTemplate = notification.mTemplate;
        mSourceType = notification.mSourceType;
        mSnoozeTime = notification.mSnoozeTime;
        mValidityTime = notification.mValidityTime;
    }

    /**
     * Reads must mirror writeToParcel field for field; any reorder or added field in one method
     * without the other shifts every later value.
     */
    protected NotificationDataTransport(Parcel in) {
        mId = in.readString();
        mIndex = in.readInt();
        mDataId = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mClickUrl = in.readString();
        mShareUrl = in.readString();
        mSetterName = in.readString();
        // The enums travel as Serializable, so a null template or source type survives the round
        // trip.
        mTemplate = (NotificationBuilder.Template) in.readSerializable();
        mSourceType = (NotificationSource.SourceType) in.readSerializable();
        mSnoozeTime = in.readLong();
        mValidityTime = in.readLong();
        mRecommenderId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeInt(mIndex);
        dest.writeString(mDataId);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mClickUrl);
        dest.writeString(mShareUrl);
        dest.writeString(mSetterName);
        dest.writeSerializable(mTemplate);
        dest.writeSerializable(mSourceType);
        dest.writeLong(mSnoozeTime);
        dest.writeLong(mValidityTime);
        dest.writeString(mRecommenderId);
    }
}
