/*
 * Builds enhanced push notifications from custom layouts in two stages. createEntity checks the
 * template, the body text and the image URL, then loads the image synchronously. It packs these
 * with the message's sound customizer and heads-up mediator into a NotificationPayload.
 * buildNotification then uses an inner builder that creates the normal, big and heads-up
 * RemoteViews and attaches click and dismiss intents for NotificationInteractionService. Last, it
 * applies the payload's customizer and mediator and sets the pushed image on every view present.
 */
package com.evririo.lockscreen.pushmessaging.interaction;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.RemoteViews;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.PluginNotificationContext;
import com.evririo.lockscreen.pushmessaging.PushMessage;
import com.evririo.lockscreen.pushmessaging.actions.Action;
import com.evririo.lockscreen.utils.Preconditions;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;

import java.util.Arrays;

/**
 * Represents notification (enhanced style) creation logics.
 */
class NotificationFactoryEnhancedNotification implements NotificationFactory<NotificationPayload> {
    private static final String TAG = NotificationFactoryEnhancedNotification.class.getSimpleName();

    private final BitmapResolver bitmapResolver;
    /**
     * The template may be null here. It is only checked when createPayload runs, so a factory
     * built with null fails per message, not at construction.
     */
    @Nullable
    private final Template template;
    private final Context context;
    private final PermissionChecker permissionsManager;

    // ------------------------------------------------------------
    // Public API

    NotificationFactoryEnhancedNotification(@Nullable Template template,
                                            @NonNull Context context,
                                            @NonNull PermissionChecker permissionsManager,
                                            @NonNull BitmapResolver bitmapResolver) {
        this.template = template;
        this.context = context;
        this.permissionsManager = permissionsManager;
        this.bitmapResolver = bitmapResolver;
    }

    @NonNull
    @Override
    public NotificationPayload createEntity(final @NonNull PushMessage pushMessage) throws VerificationException {
        return createPayload(pushMessage);
    }

    @NonNull
    @Override
    public Notification buildNotification(@NonNull final NotificationPayload notificationPayload, @NonNull Action<?> action) {
        return new NotificationBuilder(notificationPayload, action).build();
    }

    // ------------------------------------------------------------
    // Implementation

    private static boolean isLgeG3Device() {
        // True only when both the lower-cased manufacturer and device strings equal the checked
        // values. That device gets the heads-up support layout instead of the standard one.
        return Build.MANUFACTURER.toLowerCase().equals("lge") && Build.DEVICE.toLowerCase().equals("g3");
    }

    @DrawableRes
    private int getAppIconRes() {
        // The status-bar small icon is a fixed drawable, separate from the application icon that
        // getAppIconResId reads for the layouts.
        return R.drawable.app_icon_white;
    }

    private int getAppIconResId() {
        // Starts at 0 so that a failed package lookup is only logged. The layouts then receive
        // resource id 0 for the app icon view.
        int appIconRes = 0;
        try {
            appIconRes = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).icon;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getAppIconRes: ", e);
        }
        return appIconRes;
    }

    @NonNull
    public NotificationPayload createPayload(@NonNull PushMessage pushMessage) throws VerificationException {
        // Checks run from cheap to costly: template, then non-empty body, then a parsable image
        // URL, and only then the network or cache fetch of the image.
        final Template verifiedTemplate = Preconditions.checkNotNull(template, "notification template");
        final String description = Preconditions.checkNotEmpty(pushMessage.getBody(), "notification text (body)");
        final Uri imageUri = Preconditions.checkUri(pushMessage.getImageUrl(), "notification image URL");
        // SYNCHRONOUS mode blocks the calling thread until the bitmap is resolved or null. That
        // null is what the next check catches.
        final Bitmap image = bitmapResolver.resolveBitmap(imageUri.toString(), BitmapResolver.FetchMode.SYNCHRONOUS);
        // The return value is not needed; the call only serves to stop a payload from being built
        // around a missing bitmap.
        Preconditions.checkNotNull(image, "notification image");
        // The non-visual indication becomes the payload's builder customizer and the heads-up
        // mediator becomes its notification creator, in that constructor order.
        return new NotificationPayload(
                pushMessage.getNonVisualIndication(),
                pushMessage.getHeadsUpNotificationMediator(),
                verifiedTemplate,
                description, image);
    }

    /**
     * Layout resource ids for one presentation style. An id of 0 marks that layout as absent,
     * which hasBigLayout and hasHeadsUpLayout test.
     */
    enum Template {
        NORMAL_BIG(
                R.layout.push_notice_normal_layout_1,
                R.layout.push_notice_big_layout_1
        ),
        /**
         * Supplies no big layout (0), plus two heads-up layouts: buildHeadsUpViews picks the
         * support one on one specific device and the standard one elsewhere.
         */
        HEADS_UP(
                R.layout.push_notice_normal_layout_1,
                0,
                R.layout.push_notice_heads_up_layout_1,
                R.layout.push_notice_heads_up_support_layout_1
        )
        ;
        private final int mNormalLayoutResId;
        private final int mBigLayoutResId;
        private final int mHeadsUpLayoutResId;
        private final int mHeadsUpSupportLayoutResId;

        /**
         * Delegates with both heads-up ids set to 0. The assertion then holds by construction and
         * guards any later edit of this constructor.
         */
        Template(int normalLayoutResId, int bigLayoutResId) {
            this(normalLayoutResId, bigLayoutResId, 0, 0);
            Assert.assertTrue("no heads up", !hasHeadsUpLayout());
        }

        Template(int normalLayoutResId, int bigLayoutResId,
                 int headsUpLayoutResId, int headsUpSupportLayoutResId) {
            mNormalLayoutResId = normalLayoutResId;
            mBigLayoutResId = bigLayoutResId;
            mHeadsUpLayoutResId = headsUpLayoutResId;
            mHeadsUpSupportLayoutResId = headsUpSupportLayoutResId;
        }

        public int getNormalLayoutResId() {
            return mNormalLayoutResId;
        }

        public int getBigLayoutResId() {
            return mBigLayoutResId;
        }

        public boolean hasBigLayout() {
            return mBigLayoutResId != 0;
        }

        public int getHeadsUpLayoutResId() {
            return mHeadsUpLayoutResId;
        }

        public int getHeadsUpSupportLayoutResId() {
            return mHeadsUpSupportLayoutResId;
        }

        public boolean hasHeadsUpLayout() {
            // Both ids must be non-zero because buildHeadsUpViews may inflate either of them
            // depending on the device.
            return mHeadsUpLayoutResId != 0 && mHeadsUpSupportLayoutResId != 0;
        }
    }

    /**
     * Used to build Notification.
     */
    private class NotificationBuilder {
        @NonNull
        private final NotificationPayload payload;
        @NonNull
        private final Action<?> action;

        /**
         * A NotificationBuilder is created per buildNotification call. It reads the outer context
         * and permission checker and is used for a single build.
         */
        private NotificationBuilder(@NonNull NotificationPayload payload, @NonNull Action<?> action) {
            this.payload = payload;
            this.action = action;
        }

        @NonNull
        private RemoteViews buildNormalViews() {
            final int normalLayoutResId = payload.template.getNormalLayoutResId();
            // Fills the app icon and body text. setLong then calls setTime(long) on the push_time
            // view with the current time, stamping the moment of building.
            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), normalLayoutResId);
            remoteViews.setImageViewResource(R.id.push_app_icon, getAppIconResId());
            remoteViews.setTextViewText(R.id.push_description, payload.text);
            remoteViews.setLong(R.id.push_time, "setTime", System.currentTimeMillis());
            return remoteViews;
        }

        @NonNull
        private RemoteViews buildBigViews() {
            // Fills the same views as the normal layout but inflates the big layout id. It is
            // called only when the template has a big layout.
            final int normalLayoutResId = payload.template.getBigLayoutResId();
            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), normalLayoutResId);
            remoteViews.setImageViewResource(R.id.push_app_icon, getAppIconResId());
            remoteViews.setTextViewText(R.id.push_description, payload.text);
            remoteViews.setLong(R.id.push_time, "setTime", System.currentTimeMillis());
            return remoteViews;
        }

        @Nullable
        private RemoteViews buildHeadsUpViews() {
            final RemoteViews remoteViews;
            // Only the support layout has its time view set here; the standard heads-up layout
            // gets just the text and icon.
            if (isLgeG3Device()) {
                remoteViews = new RemoteViews(context.getPackageName(), payload.template.getHeadsUpSupportLayoutResId());
                remoteViews.setLong(R.id.push_time, "setTime", System.currentTimeMillis());
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), payload.template.getHeadsUpLayoutResId());
            }
            remoteViews.setTextViewText(R.id.push_description, payload.text);
            remoteViews.setImageViewResource(R.id.push_app_icon, getAppIconResId());
            return remoteViews;
        }

        @NonNull
        public Notification build() {
            final Notification.Builder builder;
            // Above N_MR1, which means API 26 and later, the builder needs a channel id. Older
            // builders get maximum priority instead, which the heads-up mediator may still change
            // later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                // instantiated for its side effects only
                new PluginNotificationContext(context);
                builder = new Notification.Builder(context, "11aa78ec-fc80-11e7-8450-fea9aa178066");
            } else {
                builder = new Notification.Builder(context);
                builder.setPriority(Notification.PRIORITY_MAX);
            }

            // DEFAULT_ALL includes vibration, which requires the VIBRATE permission. Without that
            // permission only sound and lights are requested.
            if (permissionsManager.isPermissionGranted(Manifest.permission.VIBRATE)) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            }
            // Auto-cancel removes the notification when it is clicked.
            builder.setAutoCancel(true);
            builder.setSmallIcon(getAppIconRes());

            // The normal view is kept in a local variable so that setBitmapOnViews can add the
            // image to it after the notification is built.
            RemoteViews remoteViews = buildNormalViews();
            builder.setContent(remoteViews);

            // The click and dismiss intents carry the same action. The service tells them apart
            // only by the intent action string.
            final PendingIntent clickIntent = NotificationInteractionService.getClickIntent(context, action);
            builder.setContentIntent(clickIntent);

            final PendingIntent deleteIntent = NotificationInteractionService.getDismissIntent(context, action);
            builder.setDeleteIntent(deleteIntent);

            // The customizer runs after the defaults above and can replace them. For example, with
            // VIBRATE granted, DEFAULT_ALL is set first and then SYSTEM_SOUND narrows it to sound
            // and lights.
            payload.builderCustomizer.apply(builder);

            // The mediator performs the actual build. The big and heads-up views below are set on
            // the built Notification's fields, so they override whatever the builder produced.
            final Notification notification = payload.notificationCreator.apply(builder);

            if (payload.template.hasBigLayout()) {
                notification.bigContentView = buildBigViews();
            } else {
                // Setting null explicitly means a template without a big layout shows no expanded
                // view.
                notification.bigContentView = null;
            }

            // When there is no heads-up layout, headsUpContentView keeps whatever build produced.
            // The OFF mediator has already cleared the custom one on the builder where the API
            // allows it.
            if (payload.template.hasHeadsUpLayout()) {
                notification.headsUpContentView = buildHeadsUpViews();
            }

            // The image is set last because the big and heads-up views exist only after build.
            setBitmapOnViews(notification, remoteViews);
            return notification;
        }

        private void setBitmapOnViews(Notification notification, RemoteViews remoteViews) {
            final Bitmap pushImage = payload.bitmap;
            // Null entries are skipped. For example, NORMAL_BIG has no heads-up view, and HEADS_UP
            // has no big view.
            for (final RemoteViews remoteViewsToUpdate : Arrays.<RemoteViews>asList(
                    remoteViews,
                    notification.bigContentView,
                    notification.headsUpContentView)) {
                if (remoteViewsToUpdate != null) {
                    remoteViewsToUpdate.setBitmap(R.id.push_icon, "setImageBitmap", pushImage);
                }
            }
        }
    }
}
