/*
 * Gives a notification a sound taken from one of the app's raw resources. resolveRawUri checks a
 * resource name, looks it up among the package's raw resources and builds an android.resource URI
 * for it, failing with VerificationException when the name is unusable or unknown. apply then sets
 * that URI as the notification sound.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.google.common.base.Strings;

/**
 * Customization of notification alert among some predefined indication
 */
class SoundIndication implements NotificationCustomizer {

    @NonNull
    private final Uri soundUri;

    SoundIndication(@NonNull final Uri soundUri) {
        this.soundUri = soundUri;
    }

    /**
     * Obtains uri for project raw resource specified by name string.
     *
     * @param context resource if context
     * @param rawResourceName name of desired resource
     * @return uri for resource
     */
    @NonNull
    static Uri resolveRawUri(@NonNull final Context context, @Nullable final String rawResourceName)
            throws VerificationException {
        final Resources resources = context.getResources();
        final String packageName = context.getPackageName();
        // The name is rejected when it is null, empty or made only of digits: "123" fails, while
        // "beep1" passes on to the lookup.
        if (! isValidResourceName(rawResourceName)) {
            throw new VerificationException(String.format("invalid resource name: [%s]", rawResourceName));
        }
        final int resourceId = resources.getIdentifier(rawResourceName, "raw", packageName);
        // getIdentifier returns 0 when no raw resource has that name in the package.
        if (resourceId == 0) {
            throw new VerificationException(String.format("no such resource was found: [%s]", rawResourceName));
        }
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + resourceId);
    }

    private static boolean isValidResourceName(final String rawResourceName) {
        return !Strings.isNullOrEmpty(rawResourceName)
                && !rawResourceName.matches("^[0-9]+");
    }

    @Override
    public void apply(@NonNull final Notification.Builder builder) {
        // lights only as defaults, the sound is set explicitly
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setSound(soundUri);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("SoundIndication").append('{');
        sb.append("soundUri=").append(soundUri);
        sb.append('}');
        return sb.toString();
    }

}
