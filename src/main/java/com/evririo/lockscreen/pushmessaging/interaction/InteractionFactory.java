package com.evririo.lockscreen.pushmessaging.interaction;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Log;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.pushmessaging.PushMessagingFactory;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;

/**
 * Interaction factory, deals with Interactions mapping
 */
public class InteractionFactory {
    private static final String TAG = InteractionFactory.class.getSimpleName();

    private InteractionFactory() {
    }

    /**
     * Create notification-centric action handler.
     */
    @NonNull
    static NotificationActionHandler createActionHandler(@NonNull Context context) {
        // Each handler gets its own newly created statistics reporter.
        return new NotificationActionHandler(PushMessagingFactory.createStatisticsReporter(context), context);
    }

    /**
     * Creates default (simple) interaction entity, which represents all attributes for such interaction with push message.
     */
    @NonNull
    static DefaultNotificationFactory createSimpleInteraction(@NonNull Context context) {
        return new DefaultNotificationFactory(context);
    }

    /**
     * Creates enhanced notification interaction entity.
     * This type of notification has main feature to support big/heads up visualization as well as sound and visual indications
     */
    @NonNull
    static NotificationFactoryEnhancedNotification createNotificationFactory(@NonNull Context context, @NonNull NotificationFactoryEnhancedNotification.Template template) {
        return new NotificationFactoryEnhancedNotification(
                template, context,
                PermissionChecker.getInstance(),
                BitmapResolver.getInstance());
    }

    /**
     * Next plural options are supported
     * <ul>
     *     <li>empty: push message is designated as legacy message (will handle default or legacy)</li>
     *     <li>default: will be handled as default device notification sound</li>
     *     <li>vibrate: will be handled as device vibration</li>
     *     <li>uri - will be handled as uri pointing some sound resource</li>
     * </ul>
     * @param context Context
     * @param nonVisualIndication indication source from push. Get it by PushMessages.
     */
    @NonNull
    public static NotificationCustomizer getNonVisualIndication(@NonNull Context context, @Nullable String nonVisualIndication) {
        // Resolution order is exact keyword, then null or empty as legacy, then a raw sound
        // resource. For example, "vibrate" gives VIBRATE, null gives LEGACY_MODE, and a name whose
        // lookup throws gives SYSTEM_SOUND.
        NotificationCustomizer mode = PredefinedNonVisualIndication.fromKeyword(nonVisualIndication);
        if (mode == null) {
            try {
                if (TextUtils.isEmpty(nonVisualIndication)) {
                    mode = PredefinedNonVisualIndication.LEGACY_MODE;
                } else {
                    // Only a VerificationException from this lookup falls back to SYSTEM_SOUND;
                    // other exceptions propagate.
                    final Uri soundUri = SoundIndication.resolveRawUri(context, nonVisualIndication);
                    mode = fromUri(soundUri);
                }
            } catch (VerificationException e) {
                Log.i(TAG, "getNonVisualIndication - reverting to default for unknown keyword: " + nonVisualIndication, e);
                mode = PredefinedNonVisualIndication.SYSTEM_SOUND;
            }
        }
        return mode;
    }

    @NonNull
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static NotificationCustomizer fromUri(Uri uri) {
        return new SoundIndication(uri);
    }

    /**
     * Mode to use for Heads-Up visualization.
     * @param headsUpNotificationType heads up keyword from push
     */
    @NonNull
    public static NotificationMediator getHeadsUpMediator(@Nullable String headsUpNotificationType) {
        // A null keyword skips the lookup because fromKeyword takes a non-null keyword. Null and
        // unknown keywords both end in LEGACY_MODE, while "" matches it directly without logging.
        NotificationMediator mediator = null;
        if (headsUpNotificationType != null) {
            mediator = HeadsUpNotificationMediators.fromKeyword(headsUpNotificationType);
        }
        if (mediator == null) {
            Log.i(TAG, "headsUpNotificationMediator - reverting to legacy mode for unknown keyword: " + headsUpNotificationType);
            mediator = HeadsUpNotificationMediators.LEGACY_MODE;
        }
        return mediator;
    }
}
