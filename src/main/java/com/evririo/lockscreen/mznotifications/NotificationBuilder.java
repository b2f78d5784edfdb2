/*
 * Turns a loaded MagazineNotification into an Android Notification using RemoteViews layouts
 * chosen by its Template. build fills the collapsed and expanded views and, from Lollipop on, the
 * heads-up view, all from sourceData. It also wires click, dismiss and snooze PendingIntents to
 * NotificationsService, each carrying a parcelled NotificationDataTransport. sourceData must be
 * non-null before construction, since the transport and every view read it.
 */
package com.evririo.lockscreen.mznotifications;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.mznotifications.utils.Utils;
import com.evririo.lockscreen.utils.KeepClass;

@SuppressWarnings("WeakerAccess")
public class NotificationBuilder {

    /**
     * Layout sets per style; a zero heads-up layout id means no heads-up view is created. The
     * deprecated constants copy the values of the constant they name.
     */
    public enum Template implements KeepClass {

        NORMAL_BIG_WHITE(
                R.layout.mz_sdk_notice_normal_layout_1_white,
                R.layout.mz_sdk_notice_big_layout_1,
                0, 0, false),

        NORMAL_BIG_BLUE(
                R.layout.mz_sdk_notice_normal_layout_1_blue,
                R.layout.mz_sdk_notice_big_layout_1,
                0, 0, false),

        HEADS_UP_WHITE(R.layout.mz_sdk_notice_normal_layout_1_white,
                R.layout.mz_sdk_notice_big_layout_1,
                R.layout.mz_sdk_notice_heads_up_layout_1_white,
                R.layout.mz_sdk_notice_heads_up_support_layout_1_white,
                true),

        HEADS_UP_BLUE(R.layout.mz_sdk_notice_normal_layout_1_blue,
                R.layout.mz_sdk_notice_big_layout_1,
                R.layout.mz_sdk_notice_heads_up_layout_1_blue,
                R.layout.mz_sdk_notice_heads_up_support_layout_1_blue,
                true),

        @Deprecated
        HEADS_UP(HEADS_UP_WHITE),

        @Deprecated
        NORMAL_BIG(NORMAL_BIG_WHITE);


        private final int mNormalLayoutResId;
        private final int mBigLayoutResId;
        private final int mHeadsUpLayoutResId;
        private final int mHeadsUpSupportLayoutResId;

        /**
         * Is used to determine either the normal notification layout and\or the headsUp
         */
        private final boolean mIsHeadsUpTemplate;

        /**
         * A referenced constant must be declared above its user, since enum constants are built in
         * declaration order and a later one would still be null here.
         */
        @SuppressWarnings("unused")
        Template(@NonNull final Template compat) {
            this(compat.mNormalLayoutResId,
                    compat.mBigLayoutResId,
                    compat.mHeadsUpLayoutResId,
                    compat.mHeadsUpSupportLayoutResId,
                    compat.mIsHeadsUpTemplate);
        }

        Template(final int layoutIdNormal, final int layoutIdBig, final int headsUpLayoutId,
                 final int headsUpSupportLayoutId,
                 final boolean isHeadsUpTemplate) {
            this.mNormalLayoutResId = layoutIdNormal;
            this.mBigLayoutResId = layoutIdBig;
            this.mHeadsUpLayoutResId = headsUpLayoutId;
            this.mHeadsUpSupportLayoutResId = headsUpSupportLayoutId;
            this.mIsHeadsUpTemplate = isHeadsUpTemplate;
        }

        public int getNormalLayoutResId() {
            return mNormalLayoutResId;
        }

        public int getBigLayoutResId() {
            return mBigLayoutResId;
        }

        public int getHeadsUpLayoutResId() {
            return mHeadsUpLayoutResId;
        }

        public int getHeadsUpSupportLayoutResId() {
            return mHeadsUpSupportLayoutResId;
        }

        public boolean isHeadsUpTemplate() {
            return mIsHeadsUpTemplate;
        }
    }

    private Uri uri;
    private Context mContext;
    private MagazineNotification notification;
    private NotificationDataTransport transport;

    public NotificationBuilder(Context context, MagazineNotification notification) {
        this.mContext = context;
        this.notification = notification;
        this.transport = new NotificationDataTransport(notification);
    }

    public Notification build() {
        uri = Uri.parse(
                String.format("magazinesdk://notification?id=%s&index=%s", notification.getId(), notification.shownCount));

        NotificationCompat.Builder builder = createBuilder(mContext);

        // DEFAULT_ALL includes vibration, which needs the VIBRATE permission; without it, only
        // lights and sound are requested.
        if (Utils.isPermissionGranted(mContext, Manifest.permission.VIBRATE)) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        }
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.mz_sdk_ic_notice_small);
        builder.setContent(createCollapsedView());

        Intent clickIntent = new Intent(mContext, NotificationsService.class);
        clickIntent.setAction("com.evririo.magazinesdk.notification.service.ACTION_OPEN_NOTIFICATION");
        clickIntent.setPackage(mContext.getPackageName());
        clickIntent.setData(uri);
        // The transport is parcelled into the intent, so the service receives the notification's
        // details without access to this object.
        NotificationsService.putTransport(transport, clickIntent);
        builder.setContentIntent(PendingIntent.getService(mContext,
                0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent deleteIntent = new Intent(mContext, NotificationsService.class);
        deleteIntent.setAction("com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_DISMISSED");
        deleteIntent.setData(uri);
        deleteIntent.setPackage(mContext.getPackageName());
        NotificationsService.putTransport(transport, deleteIntent);
        builder.setDeleteIntent(PendingIntent.getService(mContext,
                0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        final Notification notice = builder.build();
        // Set on the built Notification, after build(), rather than through the builder.
        notice.bigContentView = createExpandedView();

        // headsUpContentView exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RemoteViews remoteViews = createHeadsUpView();
            notice.headsUpContentView = remoteViews;
            if (notice.headsUpContentView != null) {
                addSnoozeAction(mContext, transport, notice);
            } else {
                // Templates without a heads-up layout get a headsup extra of 0 and no snooze
                // action.
                notice.extras.putInt("headsup", 0);
            }
        }
        return notice;
    }

    private NotificationCompat.Builder createBuilder(Context context) {
        // From O a channel id must be supplied; this fixed id is passed there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                new NotificationCompat.Builder(context, "com.evririo.magazinesdk.NOTIFICATION")
                : new NotificationCompat.Builder(context);
    }

    private RemoteViews createCollapsedView() {
        RemoteViews remoteViews = new RemoteViews(
                mContext.getPackageName(), notification.mTemplate.getNormalLayoutResId());

        remoteViews.setImageViewResource(R.id.mz_sdk_app_icon, getAppIconResId());
        remoteViews.setImageViewUri(R.id.mz_sdk_icon, notification.sourceData.getUri());
        remoteViews.setTextViewText(R.id.mz_sdk_description, notification.sourceData.getTitle());
        // RemoteViews calls the view's setTime(long) method by name, so the layout's mz_sdk_time
        // view must expose that method.
        remoteViews.setLong(R.id.mz_sdk_time, "setTime", System.currentTimeMillis());

        return remoteViews;
    }

    private RemoteViews createExpandedView() {
        RemoteViews remoteViews = new RemoteViews(
                mContext.getPackageName(), notification.mTemplate.getBigLayoutResId());

        remoteViews.setImageViewResource(R.id.mz_sdk_app_icon, getAppIconResId());
        remoteViews.setImageViewUri(R.id.mz_sdk_icon, notification.sourceData.getUri());
        remoteViews.setTextViewText(R.id.mz_sdk_category, notification.sourceData.getCategory());
        remoteViews.setTextViewText(R.id.mz_sdk_description, notification.sourceData.getTitle());
        remoteViews.setLong(R.id.mz_sdk_time, "setTime", System.currentTimeMillis());

        return remoteViews;
    }

    private RemoteViews createHeadsUpView() {
        final RemoteViews remoteViews;
        // A zero heads-up id yields null, which build then treats as having no heads-up view.
        if (notification.mTemplate.getHeadsUpLayoutResId() != 0) {
            // Devices matched by Utils.isLgeG3Device get the support layout, which sets the time
            // instead of the category; addSnoozeAction also skips them.
            if (Utils.isLgeG3Device()) {
                remoteViews = new RemoteViews(
                        mContext.getPackageName(), notification.mTemplate.getHeadsUpSupportLayoutResId());
                remoteViews.setLong(R.id.mz_sdk_time, "setTime", System.currentTimeMillis());
            } else {
                remoteViews = new RemoteViews(
                        mContext.getPackageName(), notification.mTemplate.getHeadsUpLayoutResId());
                remoteViews.setTextViewText(R.id.mz_sdk_category, notification.sourceData.getCategory());
            }
            remoteViews.setTextViewText(R.id.mz_sdk_description, notification.sourceData.getTitle());
            remoteViews.setImageViewResource(R.id.mz_sdk_app_icon, getAppIconResId());
            remoteViews.setImageViewUri(R.id.mz_sdk_icon, notification.sourceData.getUri());
        } else {
            remoteViews = null;
        }
        return remoteViews;
    }

    /**
     * Falls back to 0 if the package lookup fails.
     */
    private int getAppIconResId() {
        int iconResId = 0;
        try {
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            iconResId = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return iconResId;
    }

    /**
     * Attaches a snooze click to the heads-up view only for heads-up templates on Lollipop or
     * later that have a heads-up view and are not on the excluded device.
     */
    public static void addSnoozeAction(@NonNull final Context ctx,
                                       @NonNull final NotificationDataTransport transport,
                                       @NonNull Notification notice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                transport.mTemplate.isHeadsUpTemplate() && notice.headsUpContentView != null &&
                !Utils.isLgeG3Device()) {

            final Intent snoozeIntent = new Intent(ctx, NotificationsService.class);
            snoozeIntent.setAction("com.evririo.magazinesdk.notification.service.ACTION_SNOOZE_NOTIFICATION");
            snoozeIntent.setPackage(ctx.getPackageName());
            NotificationsService.putTransport(transport, snoozeIntent);
            // The whole Notification goes along as a Parcelable extra, so the service receives the
            // exact notification that was snoozed.
            snoozeIntent.putExtra("com.evririo.magazinesdk.notification.service.EXTRA_SNOOZED_NOTIFICATION", notice);
            // The request code is derived from elapsedRealtime, so each snooze PendingIntent stays
            // separate and keeps its own extras rather than replacing an earlier one.
            PendingIntent snoozeActionIntent = PendingIntent.getService(ctx,
                    Utils.hashLong(SystemClock.elapsedRealtime()), snoozeIntent, 0);
            notice.headsUpContentView.setOnClickPendingIntent(R.id.mz_sdk_snooze,
                    snoozeActionIntent);
        }
    }
}
