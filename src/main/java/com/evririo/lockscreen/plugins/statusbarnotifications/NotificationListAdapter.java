package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.ads.NativeAdsRepository;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.suspendMonetization.MonetizationAsset;
import com.evririo.start.server.recommender.model.NativeAdsData;
import com.brilerex.plugin.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class NotificationListAdapter extends NotificationsAdapter implements Handler.Callback, NativeAdViewItem.NativeAdViewListener {

    private static final String TAG = NotificationListAdapter.class.getSimpleName();

    private boolean notificationsLoaded = false;
    private ArrayList<StatusBarNotificationWrapper> mItems = new ArrayList<>(10);
    private Set<StatusBarNotificationWrapper> activeNotifications = new HashSet<>();
    private final Object mLock = new Object();
    private int mBottom;

    private NativeAdsRepository nativeAdsManager;
    private NativeAdsData nativeAdsData;
    private ArrayList<Integer> nativeAdPositions = new ArrayList<>();

    private int remainingAdRequests;
    private AtomicBoolean scrollCheckRunning = new AtomicBoolean(false);
    private int lastCheckedTop = 0;

    private final KeyguardIntentHandler appServices;

    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // This debounces scrolling: the check runs only after 200 ms pass with no further
            // scroll event.
            ExecutorsController.INSTANCE.UI_THREAD.removeCallbacks(scrollCheckRunnable);
            ExecutorsController.INSTANCE.UI_THREAD.postDelayed(scrollCheckRunnable, 200);
        }
    };

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (view.isShown()) {
                // This is a one-shot listener. It removes itself at the first layout where the
                // scroll view is shown and schedules the same delayed check.
                getPlugin().getScrollViewContainer().removeOnLayoutChangeListener(layoutChangeListener);
                ExecutorsController.INSTANCE.UI_THREAD.removeCallbacks(scrollCheckRunnable);
                ExecutorsController.INSTANCE.UI_THREAD.postDelayed(scrollCheckRunnable, 200);
            }
        }
    };

    private Runnable scrollCheckRunnable = new Runnable() {
        @Override
        public void run() {
            onScreenShown();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A binder that is not a LocalBinder, such as one from another process, cannot give
            // the service object, so the connection is ignored.
            if(!(service instanceof NotificationService.LocalBinder)) {
                Logger.e(TAG, "onServiceConnected - unexpected call: className=" + className + " service=" + service);
                return;
            }

            NotificationService.LocalBinder binder = (NotificationService.LocalBinder) service;
            notificationService = binder.getService();
            notificationService.setEventHandler(mHandler);
            serviceBound = true;

            // We were not receiving any notifications until service was bound
            mHandler.sendEmptyMessage(MSG_FORCE_LOAD);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            notificationService.setEventHandler(null);
            serviceBound = false;
        }
    };
    protected NotificationService notificationService;
    protected boolean serviceBound;
    private Comparator<StatusBarNotificationWrapper> rankComparator = new NotificationRankComparator();

    private class NotificationRankComparator implements Comparator {

        //These are reusable between comparing requests.
        private NotificationListenerService.Ranking reusableRanking = new NotificationListenerService.Ranking();
        private NotificationListenerService.Ranking comparisonRanking = new NotificationListenerService.Ranking();

        @Override
        public int compare(Object o1, Object o2) {
            return compareNotifications((StatusBarNotificationWrapper) o1, (StatusBarNotificationWrapper) o2);
        }

        public int compareNotifications(final StatusBarNotificationWrapper sbn1, final StatusBarNotificationWrapper sbn2) {
            // Ads compare as equal to everything, and so does every pair when no service is bound.
            // Collections.sort is stable, so equal items keep their relative order.
            if (notificationService == null || sbn1 instanceof NativeAdViewItem || sbn2 instanceof NativeAdViewItem) {
                return 0;
            }

            // Prioritize content-less notifications (MediaStyle notifications):
            boolean mediaSession1 = sbn1.isMediaSession();
            boolean mediaSession2 = sbn2.isMediaSession();
            if (mediaSession1 != mediaSession2) {
                return mediaSession1 ? -1 : 1;
            }

            //Get the current notificationRanks for both notifications from the NotificationListenerService
            NotificationListenerService.RankingMap currentRanking = notificationService.getCurrentRanking();

            StatusBarNotification sbn1StatusBarNotification = sbn1.getStatusBarNotification();
            StatusBarNotification sbn2StatusBarNotification = sbn2.getStatusBarNotification();

            // important notifications from system will be positioned above the other notifications
            boolean sbn1Important = sbn1StatusBarNotification.getNotification().priority >= Notification.PRIORITY_MAX
                    && isSystemNotification(sbn1StatusBarNotification);
            boolean sbn2Important = sbn2StatusBarNotification.getNotification().priority >= Notification.PRIORITY_MAX
                    && isSystemNotification(sbn2StatusBarNotification);
            // The order is: media sessions first, then max-priority notifications posted by
            // "android" or "com.android.systemui", then the status bar rank.
            if (sbn1Important != sbn2Important) {
                return sbn1Important ? -1 : 1;
            }

            //If it's available, let's use the Ranking being used on the statusbar.
            boolean ranked1 = currentRanking.getRanking(sbn1StatusBarNotification.getKey(), reusableRanking);
            boolean ranked2 = currentRanking.getRanking(sbn2StatusBarNotification.getKey(), comparisonRanking);

            // A notification missing from the map is placed after the ranked ones, and its
            // rank is not read from the reused object.
            if (ranked1 != ranked2) {
                return ranked1 ? -1 : 1;
            }
            if (!ranked1) {
                return 0;
            }
            return reusableRanking.getRank() - comparisonRanking.getRank();
        }

        private boolean isSystemNotification(StatusBarNotification sbn) {
            String packageName = sbn.getPackageName();
            return "android".equals(packageName) || "com.android.systemui".equals(packageName);
        }

    }

    private Handler mHandler;
    private static final int MSG_ADD = 0;
    private static final int MSG_REMOVE = 1;
    private static final int MSG_RANKING = 3;
    private static final int MSG_FORCE_LOAD = 5;
    private static final int MSG_CLEAR_ALL = 6;

    NotificationListAdapter(Context context, StatusBarNotificationPlugin plugin) {
        super(context, plugin);

        // The handler runs on the main looper, so service events reach the @UiThread methods on
        // the UI thread.
        mHandler = new Handler(Looper.getMainLooper(), this);
        setListening(true);
        nativeAdsManager = new NativeAdsRepository();

        final int screenHeight = DeviceInfo.getDisplaySize(context).y;
        final int pulseBarHeight = (int)context.getResources().getDimension(R.dimen.reader_navigation_bar_height);
        // mBottom is the lowest visible y for ad checks, for example 1920 - 144 = 1776 px.
        mBottom = screenHeight - pulseBarHeight;
        appServices = Application.getInstance().getService(KeyguardIntentHandler.class);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final StatusBarNotificationWrapper sbn = mItems.get(position);
        View ret;
        // let's check the view type
        if (sbn instanceof NativeAdViewItem) {
            ret = ((NativeAdViewItem)sbn).getView();
        } else {
            final NotificationFrameLayout row = (NotificationFrameLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.sb_notification_item, parent, false);

            row.setTag(sbn.getStatusBarNotification());
            row.setClickable(true);
            row.setLongClickable(false);
            ret = row;
            row.setSwipeDismissTouchListener(new NotificationSwipeListener(ret, sbn, this));
            row.setCustomScrollView(getPlugin().getScrollViewContainer());

            // First row starts expanded
            boolean expanded = position == 0;
            boolean expandAllowed;
            boolean hidden = false;
            Notification n;

            if (!getNotificationsEnabled()) {
                if (sbn.getNotification().publicVersion != null && sbn.getNotification().visibility == Notification.VISIBILITY_PUBLIC) {
                    n = sbn.getNotification().publicVersion;
                    expandAllowed = true;
                } else if (sbn.getNotification().visibility != Notification.VISIBILITY_PUBLIC) {
                    // alternate layout to show a hidden contents message
                    n = sbn.getNotification();
                    hidden = true;
                    expanded = false;
                    expandAllowed = false;
                } else {
                    n = sbn.getNotification();
                    expanded = false;
                    expandAllowed = false;
                }
            } else {
                n = sbn.getNotification();
                expandAllowed = true;
            }

            row.bind(sbn, expanded);
            row.setExpandAllowed(expandAllowed);
            com.handmark.pulltorefresh.library.internal.ViewCompat.setBackground(ret, NotificationViewUtils.createRippleBackground(getContext(), row));
            row.setOnClickListener(this);

            if (hidden) {
                final Resources sysui = Resources.getSystem();
                // These system view ids are looked up by name and may be missing from the layout,
                // so each lookup is null-checked.
                TextView t = (TextView) row.findViewById(
                        sysui.getIdentifier("text", "id", "android"));
                if (t != null) {
                    t.setText(getContext().getString(R.string.contents_hidden));
                }
                try {
                    PackageManager pm = getContext().getPackageManager();
                    ApplicationInfo app = pm.getApplicationInfo(sbn.getStatusBarNotification().getPackageName(), 0);
                    t = (TextView) row.findViewById(sysui.getIdentifier("title", "id", "android"));
                    if (t != null) {
                        t.setText(pm.getApplicationLabel(app));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Do nothing, the title is left as it is
                }

                hideResourceView(row, sysui, "right_icon");
                hideResourceView(row, sysui, "text2");
                hideResourceView(row, sysui, "profile_badge_line2");
                hideResourceView(row, sysui, "progress");
            }
        }
        return ret;
	}

    public void hideResourceView(NotificationFrameLayout row, Resources sysui, String resourceName) {
        final View view = row.findViewById(sysui.getIdentifier(resourceName, "id", "android"));
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @UiThread
	private void performAddNotification(StatusBarNotification statusBarNotification) {
		synchronized (mLock) {
            final StatusBarNotificationWrapper sbn = StatusBarNotificationWrapper.create(getContext(), statusBarNotification);
            // Group summaries are not shown, and null means the notification should not be
            // displayed.
            if (sbn == null || sbn.isGroupSummary()) {
                // skip apps that we should not display notifications anyway
                return;
            }
            // Although it seems similar, the order on items is important to compare ranking.
            // In this method we must keep the indexed of items before and after we change
            // the entries on the mItems array. In this group of instructions, the order is important.

            // 1) Replace the existing notification if necessary
            final int notificationIndex = mItems.indexOf(sbn);
            // replace case
            if (notificationIndex >= 0) {
                mItems.set(notificationIndex, sbn);
            } else {
                // new notification
                mItems.add(sbn);
            }

            // The active set feeds the badge count, so it is updated for both replacements and new
            // items.
            activeNotifications.add(sbn);

            // 2) Sort the items for the view to render correctly
            sortItems();

            // 3) Search for the index of the item in the modified array
            final int itemIndex = mItems.indexOf(sbn);
            ViewGroup container = getPlugin().getNotificationsContainer();

            // 4) Update the View to the correct location.
            int viewIndex = indexOfNotificationView(sbn);
            final LayoutTransition transitioner = container.getLayoutTransition();
            // check if the notification needs to be animated or not
            if (viewIndex == itemIndex && transitioner != null && !transitioner.isRunning()) {
                container.setLayoutTransition(null);
            }
            // check if the view already existed
            if (viewIndex != -1) {
                // Remove the view if needed
                container.removeViewAt(viewIndex);
            }

            // 5) Add the notification view, at most at the end of the container
            int insertIndex = container.getChildCount();
            if (itemIndex <= insertIndex) {
                insertIndex = itemIndex;
            }
            try {
                final View child = getView(insertIndex, null, container);
                // add the view in the correct position
                container.addView(child, insertIndex);
                // revert the layout transition if needed
                if (viewIndex == insertIndex) {
                    container.setLayoutTransition(transitioner);
                }
            } catch (Exception e) {
                Logger.i(TAG, "performAddNotification", e);
            }
        }

	}

    @UiThread
    private synchronized void sortItems() {
        Span span = Span.getNullSpan();
        // Ads keep their positions; only the notifications are sorted.
        Map<Integer, StatusBarNotificationWrapper> ads = new TreeMap<>();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i) instanceof NativeAdViewItem) {
                ads.put(i, mItems.remove(i));
            }
        }
        Collections.sort(mItems, rankComparator);
        for (Map.Entry<Integer, StatusBarNotificationWrapper> ad : ads.entrySet()) {
            mItems.add(ad.getKey(), ad.getValue());
        }
        span.done();
    }

    private void removeNotification(StatusBarNotification sbn) {
        Logger.log(TAG, "remove: sbn=%s items=%s", sbn, mItems);
        final StatusBarNotificationWrapper wrapper = new StatusBarNotificationWrapper(sbn);

        // Lookup goes through a fresh wrapper, so it relies on wrapper equality, not identity. An
        // item not in the list returns early, so its actions are never released twice.
        if (mItems.remove(wrapper)) {
            // notification can be removed
            appServices.releaseNotificationActions(sbn.getNotification());
            activeNotifications.remove(wrapper);
        } else {
            // if the sbn must not be removed we cannot proceed
            return;
        }

        // remove the view from layout if it was present
        synchronized (mLock) {
            // The view is looked up by its wrapper, not by the item's old index, because the list
            // has already changed.
            final int indexOfNotificationView = indexOfNotificationView(wrapper);
            if (indexOfNotificationView != -1) {
                getPlugin().getNotificationsContainer().removeViewAt(indexOfNotificationView);
            }
        }

    }

    private int indexOfNotificationView(StatusBarNotificationWrapper notificationWrapper) {
        ViewGroup mNotificationHolder = getPlugin().getNotificationsContainer();
        for (int i = 0; i < mNotificationHolder.getChildCount(); i++) {
            final View view = mNotificationHolder.getChildAt(i);
            // Rows that are not NotificationFrameLayout, such as ad views, are skipped. The
            // returned index still counts them, since it is a child index of the container.
            if (!(view instanceof NotificationFrameLayout)) {
                continue;
            }

            final NotificationFrameLayout nfl = (NotificationFrameLayout) view;
            final StatusBarNotificationWrapper statusBarNotificationWrapper = nfl.getNotificationWrapper();
            if (statusBarNotificationWrapper.equals(notificationWrapper)) {
                return i;
            }
        }
        return -1;
    }

    private int removeClearableViews() {
        int totalRemoved = 0;
        ViewGroup container = getPlugin().getNotificationsContainer();
        // We need to disable this otherwise some views may be animated when removed and it is not
        // what we want right now.
        final LayoutTransition transitioner = container.getLayoutTransition();
        container.setLayoutTransition(null);
        // Backwards, as removing a row shifts the rows after it.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            final View view = container.getChildAt(i);
            if (!(view instanceof NotificationFrameLayout)) {
                continue;
            }

            final NotificationFrameLayout row = (NotificationFrameLayout) view;
            final StatusBarNotificationWrapper sbn = row.getNotificationWrapper();
            totalRemoved++;
            if (shouldAnimateChild(sbn)) {
                removeNotification(sbn.getStatusBarNotification());
            }
        }
        container.setLayoutTransition(transitioner);

        return totalRemoved;
    }

    @UiThread
    private void reloadNotifications(@Nullable StatusBarNotification[] activeNotifications) {
        synchronized (mLock) {
            // A TreeMap returns the ads in ascending index order. Each ad then goes back at its
            // old index without shifting the ads not yet reinserted.
            Map<Integer,StatusBarNotificationWrapper> tmp = new TreeMap<>();
            // first remember the ads and their positions
            // we need to do this since ads are not valid notifications
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i) instanceof NativeAdViewItem) {
                    tmp.put(i, mItems.get(i));
                }
            }
            // remove all items
            mItems.clear();
            this.activeNotifications.clear();
            if (activeNotifications != null) {
                for (StatusBarNotification sbn : activeNotifications) {
                    final StatusBarNotificationWrapper statusBarNotificationWrapper = StatusBarNotificationWrapper.create(getContext(), sbn);
                    // On a full reload, group children are skipped, unlike in
                    // performAddNotification, which skips group summaries.
                    if (statusBarNotificationWrapper != null && !statusBarNotificationWrapper.isGroupChild()) {
                        // valid notification
                        mItems.add(statusBarNotificationWrapper);
                        this.activeNotifications.add(statusBarNotificationWrapper);
                    }
                }
            }
            // sort the items
            sortItems();
            // finally, if there are ads to be added
            for (Map.Entry<Integer, StatusBarNotificationWrapper> ad: tmp.entrySet()) {
                // With ads at 1 and 4 and three notifications, the first ad makes the size 4. The
                // second then fails 4 > 4, and because positions only grow, the loop stops.
                if (mItems.size() > ad.getKey()) {
                    mItems.add(ad.getKey(), ad.getValue());
                } else {
                    // size of the array is already lower than the position,
                    // so the remaining (higher) positions cannot be used either
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean shouldAnimateChild(Object childItem) {
        if (childItem instanceof StatusBarNotificationWrapper) {
            StatusBarNotificationWrapper wrapper = (StatusBarNotificationWrapper)childItem;
            return wrapper.getStatusBarNotification().isClearable();
        } else if (childItem instanceof NotificationFrameLayout) {
            NotificationFrameLayout wrapper = (NotificationFrameLayout)childItem;
            return wrapper.getNotificationWrapper().getStatusBarNotification().isClearable();
        }
        return false;
    }

    @Override
    public void removeNotificationView(View view, Object childItem) {
        super.removeNotificationView(view, childItem);
        final StatusBarNotificationWrapper sbn = (StatusBarNotificationWrapper) childItem;
        final StatusBarNotification statusBarNotification = sbn.getStatusBarNotification();
        // The item is dropped locally before the cancel. If the listener reports the cancellation
        // back, removeNotification finds nothing and returns early.
        removeNotification(statusBarNotification);
        notificationService.cancelNotification(statusBarNotification.getKey());
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across inserts and sorts.
        return position;
    }

    @Override
    public void onClick(View view) {
        // The tag is the StatusBarNotification set in getView.
        StatusBarNotification statusBarNotification = (StatusBarNotification) view.getTag();
        Notification notification = statusBarNotification.getNotification();
        if (notification.contentIntent != null) {
            // let's send the intent if possible
            appServices.sendPendingIntentConsideringKeyguard(notification.contentIntent, 0,
                    new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // let's dismiss the notification if needed
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL) {
            // Cancel by key on Lollipop and later; otherwise cancel by package, tag and id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationService.cancelNotification(statusBarNotification.getKey());
            } else {
                notificationService.cancelNotification(statusBarNotification.getPackageName(), statusBarNotification.getTag(), statusBarNotification.getId());
            }
        }

        // report GA event
        GA.getInstance(getContext()).reportPluginRespond(getPlugin().getPluginId(), "Via App", "Apps");
    }

    public int getNotificationCount() {
        return activeNotifications.size();
    }

    @Override
	public boolean handleMessage(Message msg) {
        // Messages that arrive while unbound are dropped without updating the count.
        if (!serviceBound) {
            return true;
        }
        switch (msg.what) {
            case MSG_ADD:
                performAddNotification((StatusBarNotification) msg.obj);
                break;
            case MSG_REMOVE:
                removeNotification((StatusBarNotification) msg.obj);
                break;
            case MSG_RANKING:
                updateRanking((NotificationListenerService.RankingMap) msg.obj);
                break;
            case MSG_CLEAR_ALL:
                final int clearCount = msg.arg1;
                if (clearCount > 0) {
                    for (int i =0; i<clearCount; i++) {
                        notificationService.cancelAllNotifications();
                    }
                } else {
                    notificationService.cancelAllNotifications();
                }
                break;
            case MSG_FORCE_LOAD:
                // notificationsLoaded is set only when the fetch does not throw, so a failed load
                // is tried again on the next MSG_FORCE_LOAD. A null result still marks the list as
                // loaded and leaves it unchanged.
                if (!notificationsLoaded) {
                    try {
                        StatusBarNotification[] initialNotifications = notificationService.getActiveNotifications();
                        if (initialNotifications != null) {
                            reloadNotifications(initialNotifications);
                        }
                        notificationsLoaded = true;
                    } catch (Exception e) {
                        Logger.i(TAG, "Error while getting notifications: " + e);
                    }
                }
                break;
        }

        // The plugin's count is refreshed after every handled message, whatever its type.
        getPlugin().updateNotificationCount(getNotificationCount());

        return true;
	}

    @Override
    public void onNotificationsCleared() {
        super.onNotificationsCleared();
        Message message = new Message();
        message.what = MSG_CLEAR_ALL;
        // arg1 carries the number of notification rows counted in the container before the clear.
        message.arg1 = removeClearableViews();
        mHandler.sendMessage(message);
    }

    @Override
    public void onCollapsing() {
        // Only the count is reset; mItems and the views are kept.
        activeNotifications.clear();
        getPlugin().updateNotificationCount(0);
    }

    @UiThread
    private void updateRanking(NotificationListenerService.RankingMap rankingMap) {
        // Sort the items, then move the views to match the new order.
        sortItems();
        synchronized (mLock) {
            ViewGroup mNotificationHolder = getPlugin().getNotificationsContainer();
            // Walking from the end means a view moved to a higher index is not met again later in
            // the pass.
            for (int i = mNotificationHolder.getChildCount() - 1; i >=0; i--) {
                final View view = mNotificationHolder.getChildAt(i);
                if (!(view instanceof NotificationFrameLayout)) {
                    continue;
                }
                final NotificationFrameLayout nfl = (NotificationFrameLayout) view;

                StatusBarNotificationWrapper sbn = nfl.getNotificationWrapper();
                int rightPlace = mItems.indexOf(sbn);
                //If the notification is at the right place, continue.
                if (rightPlace == i)
                    continue;

                //Detach the view from its current index (i)
                mNotificationHolder.removeViewAt(i);
                // The container can hold fewer children than there are items, so a rank past the
                // last child is appended instead.
                if (rightPlace > mNotificationHolder.getChildCount() - 1) {
                    //There aren't enough children to place the view at the right place,
                    // so just add it at the end of the list.
                    mNotificationHolder.addView(view);
                } else {
                    //Put the view at the right place.
                    mNotificationHolder.addView(view, rightPlace);
                }

                // if we have moved a view to a lower index,
                // the views after it are shifted, so check this index again
                if (rightPlace < i) {
                    i++;
                }
            }
        }
    }

    public boolean setListening(boolean listen) {
        // serviceBound turns true only in onServiceConnected, so before the connection completes
        // every call with true binds again.
        boolean changed = this.serviceBound != listen;
        if (changed) {
            bindOrUnbindService(listen);
        }
        return changed;
    }

    private void bindOrUnbindService(boolean bind) {

        // Binding happens only when the notification listener permission is granted. Otherwise
        // nothing changes and serviceBound stays false.
        if (bind && NotificationViewUtils.isNotificationListenerEnabled(getContext())) {
            final Intent intent = new Intent(getContext(), NotificationService.class)
                    .setAction(getContext().getString(R.string.action_bind));
            getContext().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // we will continue after binding is done

        } else if (!bind) {

            if (serviceBound) {
                getContext().getApplicationContext().unbindService(serviceConnection);
                notificationService.setEventHandler(null);
                serviceBound = false;
            }
            // Unbinding clears every notification but keeps the ads at their positions.
            reloadNotifications(null);
        }
    }

    @Override
    public void onExpanded() {
        // Old ads are removed before positions are computed, so offsets count only notification
        // items.
        removeNativeAds();
        computeNativeAdPositions();
        getPlugin().getScrollViewContainer().addOnLayoutChangeListener(layoutChangeListener);
        getPlugin().getScrollViewContainer().getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        getPlugin().getScrollViewContainer().smoothScrollTo(0,0);
    }

    @Override
    public void onCollapsed() {
        final NotificationManager systemService = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        systemService.cancel(R.id.todays_app_status_bar_notification_id);

        getPlugin().getScrollViewContainer().removeOnLayoutChangeListener(layoutChangeListener);
        getPlugin().getScrollViewContainer().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

        // if there are running ad requests,
        // let's cancel them since they are not useful anymore
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i) instanceof NativeAdViewItem) {
                NativeAdViewItem ad = (NativeAdViewItem)mItems.get(i);
                if (!ad.isLoaded()) {
                    ad.destroy();
                }
            }
        }

        removeNativeAds();
    }

    @Override
    public void onScreenShown() {
        // compareAndSet keeps a second pass from starting while one is running. The flag is
        // cleared at the end whether or not any ad was requested.
        if (scrollCheckRunning.compareAndSet(false, true)) {
            if (nativeAdPositions.size() > 0 && remainingAdRequests > 0 && getPlugin().getScrollViewContainer().isShown()) {
                // we have ads to load and the NCD is expanded
                LinearLayout container = (LinearLayout) getPlugin().getScrollViewContainer().getChildAt(0);
                final int scrollY = getPlugin().getScrollViewContainer().getScrollY();
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    // A child counts as visible when it starts at or below the last checked top
                    // and its bottom, less the scroll offset, is above mBottom. Raising
                    // lastCheckedTop keeps views already passed from asking for ads again as the
                    // user scrolls.
                    if ((int) child.getY() >= lastCheckedTop && (int) child.getY() + child.getHeight() - scrollY < mBottom) {
                        // this view is visible
                        // remember the last checked top so we don't check again the same views as user scrolls
                        lastCheckedTop = (int) child.getY();
                        // let's check if there's an ad for this position
                        int ind = nativeAdPositions.indexOf(i);
                        // The item at this index must not already be an ad, and the index must
                        // still be inside the list.
                        if (ind >= 0 && remainingAdRequests >= 0 && mItems.size() > i && !(mItems.get(i) instanceof NativeAdViewItem)) {
                            // request the ad; it is inserted once the result arrives
                            NativeAdViewItem adItem = new NativeAdViewItem(getContext(), nativeAdsData);
                            adItem.setListener(this);
                            adItem.loadAd();
                            Logger.d(TAG, "mNativeAdRequestCounter: " + remainingAdRequests);
                            remainingAdRequests--;
                        }
                    }
                }
            }
            scrollCheckRunning.set(false);
        }
    }

    private void computeNativeAdPositions() {
        nativeAdPositions.clear();
        if (isAssetUnlocked(MonetizationAsset.INLINE_NATIVE_AD)) {
            // compute now the best positions for inline ads
            nativeAdsData = nativeAdsManager.getConfiguration(getPlugin().getPluginId());
            if (nativeAdsData.isEnabled()) {
                // let's calculate the correct index to use
                final int firstAdPosition = nativeAdsData.getOffset();
                final int nextAdsDistance = nativeAdsData.getRecurring();
                int currPos = 0;
                int totalAdded = 0;
                final int size = mItems.size();
                // let's add the ads if needed
                // if the first view is an ad and we don't have enough items to fill the entire
                // screen the first ad may never be seen.
                if (firstAdPosition > 0 && firstAdPosition >= size) {
                    // we should always show one add if it's available
                    nativeAdPositions.add(0);
                } else {
                    // Each position is the index the ad will take in mItems once earlier ads are
                    // in (currPos + totalAdded). With offset 2, recurring 3 and 8 items the result
                    // is [2, 6]: item 2 gets the first ad, and item 5 ((5-2)%3 == 0) lands at 5 +
                    // 1 = 6.
                    for (int i = 0; i < size;) {
                        if ((firstAdPosition >= 0 && currPos == firstAdPosition) ||
                                // we should always show one add if it's available
                                (firstAdPosition >= 0 && currPos == 1 &&
                                        firstAdPosition > size - 1)) {
                            // reserve that position for an ad
                            nativeAdPositions.add(currPos + totalAdded);
                            // remember there's a view to be added
                            // we only remember this so we can change the positions accordingly
                            totalAdded++;
                        } else if (currPos > firstAdPosition &&
                                nextAdsDistance > 0 && (currPos - firstAdPosition) % (nextAdsDistance) == 0) {
                            // add a ad are each nextAdsDistance notification items again
                            nativeAdPositions.add(currPos + totalAdded);
                            // remember we added a view
                            totalAdded++;
                        }
                        if (currPos < size) {
                            i++;
                        }
                        currPos++;
                    }
                }
                // reset the number of ad requests and first pos
                remainingAdRequests = nativeAdPositions.size();
                lastCheckedTop = 0;
            }
        }
    }

    /**
     * Remove all ads from our data holder and from the view
     */
    private void removeNativeAds() {
        synchronized (mLock) {
            // Walking backwards keeps the unvisited indices valid while removing. Item index and
            // view index must match here, since the same i is used for both.
            for (int i = mItems.size() - 1; i >= 0; i--) {
                if (mItems.get(i) instanceof NativeAdViewItem) {
                    getPlugin().getNotificationsContainer().removeViewAt(i);
                    mItems.remove(i);
                }
            }
        }
    }

    @Override
    public void onNativeAdResult(NativeAdViewItem item, int result, boolean hasError) {
        if (hasError || nativeAdPositions.size() <= 0) {
            return;
        }
        synchronized (mLock) {
            // The first reserved position is taken whichever request finished, so ads fill
            // positions in ascending order. The position is used up even if the ad is then dropped
            // because the container is hidden or the list is too short.
            final int pos = nativeAdPositions.remove(0);
            if (getPlugin().getNotificationsContainer().isShown() && mItems.size() > pos) {
                mItems.add(pos, item);
                getPlugin().getNotificationsContainer().addView(item.getView(), pos);
            }
        }

    }
}
