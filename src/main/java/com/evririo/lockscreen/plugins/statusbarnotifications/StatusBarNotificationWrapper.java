/*
 * Wraps a posted status bar notification so the lock screen can tell notifications apart, check
 * their group role and detect media playback. The static create method is the entry point. On API
 * 24 and above it rebuilds missing content views from a recovered builder, borrowing a free-form
 * reply action from the wearable extender when the notification carries none. It returns a wrapper
 * only if a content view exists. The constructor caches the notification and sets the media
 * session flag once, while equals and hashCode key on user hash, package and id.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.media.session.MediaSession;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.utils.Logger;

import java.util.List;

@TargetApi(18)
public class StatusBarNotificationWrapper
{
    private static final String TAG = StatusBarNotificationWrapper.class
            .getSimpleName();

    private StatusBarNotification statusBarNotification;
    private Notification mNotification;
    //set when the notification carries a media session token
    private boolean hasMediaSession = false;

    /**
     * Leaves both fields null, so equals is false against any other wrapper and hashCode returns
     * 23.
     */
    protected StatusBarNotificationWrapper()
    {
    }

    public StatusBarNotificationWrapper(StatusBarNotification statusBarNotification)
    {
        this.statusBarNotification = statusBarNotification;
        mNotification = statusBarNotification.getNotification();
        // Must run after mNotification is assigned, because it reads that notification's extras.
        updateMediaSessionFlag();
    }

    public Notification getNotification()
    {
        return mNotification;
    }

    @TargetApi(20)
    public boolean isGroupSummary() {
        // A group key marks membership and the summary flag separates the parent from its
        // children, so a notification with a group key but no summary bit counts as a child.
        return mNotification.getGroup() != null && (mNotification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    @TargetApi(20)
    public boolean isGroupChild() {
        return mNotification.getGroup() != null && (mNotification.flags & Notification.FLAG_GROUP_SUMMARY) == 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof StatusBarNotificationWrapper))
            return false;

        StatusBarNotification notification1 = statusBarNotification;
        StatusBarNotification notification2 = ((StatusBarNotificationWrapper) o).statusBarNotification;
        if (notification1 == null || notification2 == null)
            return false;

        // Users are matched by hash code rather than equals, consistent with the user term in
        // hashCode.
        return (notification1.getUser().hashCode() == notification2.getUser()
                                                           .hashCode())
               && notification1.getPackageName().equals(notification2.getPackageName())
               && notification1.getId() == notification2.getId();
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal wrappers hash alike; for a user hash of 0
        // the first step gives (0 + 851) * 37 = 31487, then the package hash is added, the sum is
        // multiplied by 37 and the id is added, with int overflow simply wrapping.
        if (statusBarNotification != null)
            return ((
                    statusBarNotification.getUser().hashCode() + 851) * 37 +
                    statusBarNotification.getPackageName().hashCode()) * 37 +
                   statusBarNotification.getId();
        return 23;
    }

    @TargetApi(21)
    public void updateMediaSessionFlag(){
        // Below Lollipop the media session extra and MediaSession do not exist, so the flag stays
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        MediaSession.Token token = mNotification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        // The flag is only ever set to true here, so a later call cannot clear it.
        if(token!=null) {
            hasMediaSession = true;
        }
    }

    public StatusBarNotification getStatusBarNotification()
    {
        return statusBarNotification;
    }

    public boolean isMediaSession(){
        return hasMediaSession;
    }

    /**
     * Wraps the given notification. On API 24+ missing content views are rebuilt
     * from the recovered builder. Returns null when the notification has no content view.
     */
    @Nullable
    public static StatusBarNotificationWrapper create(Context context, StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        // A rebuild is attempted if any of the three views is missing, with the heads-up view
        // considered only on API 21 and above.
        if (n.contentView == null ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        n.headsUpContentView == null) ||
                n.bigContentView == null) {
            // Below N recoverBuilder is unavailable, so the views stay as posted and a missing
            // content view yields null below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Notification.Builder b = Notification.Builder.recoverBuilder(context, n);
                //no actions on the notification itself: fall back to a wearable reply action
                if (n.actions == null || n.actions.length == 0) {
                    Notification.Action action = findWearableAction(n);
                    if (action != null) {
                        b.setActions(action);
                        // The action is set on both the builder and the notification, so the views
                        // created below and any later reader of actions see it.
                        n.actions = new Notification.Action[]{action};
                    }
                }
                KeyguardIntentHandler hub = Application.getInstance().getService(KeyguardIntentHandler.class);
                hub.transformNotificationActions(context, n);
                // All three views are overwritten from the builder, including any that were
                // already present.
                n.contentView = b.createContentView();
                n.headsUpContentView = b.createHeadsUpContentView();
                n.bigContentView = b.createBigContentView();
            }
        }

        final boolean hasContent = n.contentView != null;
        final boolean hasHeadsUp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                n.headsUpContentView != null;
        final boolean hasBig = n.bigContentView != null;

        Logger.debug(TAG, "create (%s): hasContent=%b, hasHeadsUp=%b, hasBig=%b",
                sbn, hasContent, hasHeadsUp, hasBig);

        // Only the content view decides the result; the heads-up and big view flags are used for
        // logging alone.
        return hasContent ? new StatusBarNotificationWrapper(sbn) : null;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static Notification.Action findWearableAction(Notification n) {
        Notification.Action action = null;
        // Repeats the caller's empty-actions check so that this helper, used on its own, also
        // yields null when the notification has its own actions.
        if ((n.extras != null) && n.extras.containsKey("android.wearable.EXTENSIONS")
                && (n.actions == null || n.actions.length == 0)) {
            List<Notification.Action> notificationActions = new Notification.WearableExtender(n).getActions();
            for (Notification.Action wearableAction : notificationActions) {
                if (wearableAction != null) {
                    RemoteInput[] remoteInputs = wearableAction.getRemoteInputs();
                    if (remoteInputs != null) {
                        for (RemoteInput remoteInput : remoteInputs) {
                            // The first action, in extender order, with any input that allows
                            // free-form text is chosen.
                            if (remoteInput.getAllowFreeFormInput()) {
                                //we can reply to this notification, we want to catch this action
                                action = wearableAction;
                                break;
                            }
                        }
                        if (action != null) {
                            //found an action that allows a free-form reply, stop searching
                            break;
                        }
                    }
                }
            }
        }
        // Null when the wearable extras key is absent, the notification has its own actions, or no
        // action accepts free-form input.
        return action;
    }
}
