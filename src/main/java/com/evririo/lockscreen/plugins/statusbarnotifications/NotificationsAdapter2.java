/*
 * Backs the notification list with mItems, which holds incoming notifications sorted newest first,
 * an optional entry that opens notification access settings, and inline native ad rows of type 4.
 * setNotifications rebuilds the list while keeping new versus seen status and earlier ad rows at
 * their old indices. onExpanded clears ad rows, computes where ads go and registers layout and
 * scroll listeners; these are debounced into onScreenShown, which requests an ad for each computed
 * position whose row is on screen. Loaded ads come back through onNativeAdResult, and onCollapsed
 * unregisters the listeners and removes ad rows.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.ads.NativeAdsRepository;
import com.evririo.lockscreen.controller.MissedEventsManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.suspendMonetization.MonetizationAsset;
import com.evririo.start.server.recommender.model.NativeAdsData;
import com.brilerex.plugin.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class NotificationsAdapter2 extends NotificationsAdapter implements NativeAdItem.NativeAdItemListener
{
    private static final String TAG = NotificationsAdapter2.class.getName();

    private List<NotificationItem> mItems = new ArrayList<>();
    /**
     * Items not yet seen since the last collapse; their count drives the plugin's badge.
     */
    private Set<NotificationItem> mNewItems = new HashSet<>();
    /**
     * Items already present at an earlier collapse; equality is by key, so a reposted notification
     * stays seen.
     */
    private Set<NotificationItem> mSeenItems = new HashSet<>();
    /**
     * Target indices in the displayed list, in ascending order; successful results consume them
     * from the front.
     */
    private ArrayList<Integer> mNativeAdPositions = new ArrayList<>();
    private AtomicBoolean mScrollCheckRunning = new AtomicBoolean(false);
    /**
     * Top Y of the last row examined; rows starting above it are skipped, and it resets to 0 when
     * positions are recomputed.
     */
    private int mLastCheckedY = 0;
    private NativeAdsData mAdsData;

    private ViewTreeObserver.OnScrollChangedListener mScrollListener = new ViewTreeObserver.OnScrollChangedListener()
    {
        @Override
        public void onScrollChanged()
        {
            // Dropping any pending check before posting a new one means a burst of scroll events
            // runs a single check 200 ms after the last event.
            ExecutorsController.INSTANCE.UI_THREAD.removeCallbacks(mCheckAdsTask);
            ExecutorsController.INSTANCE.UI_THREAD.postDelayed(mCheckAdsTask, 200);
        }
    };

    private View.OnLayoutChangeListener mLayoutListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom)
        {
            if (v.isShown())
            {
                // The listener removes itself once the container is visible, so only the first
                // visible layout schedules a check.
                getPlugin().getScrollViewContainer().removeOnLayoutChangeListener(mLayoutListener);
                ExecutorsController.INSTANCE.UI_THREAD.removeCallbacks(mCheckAdsTask);
                ExecutorsController.INSTANCE.UI_THREAD.postDelayed(mCheckAdsTask, 200);
            }
        }
    };

    private Runnable mCheckAdsTask = new Runnable()
    {
        @Override
        public void run()
        {
            onScreenShown();
        }
    };

    private int mBottom;
    private int mNativeAdRequestCounter;
    private NativeAdsRepository mNativeAdsProvider = new NativeAdsRepository();

    NotificationsAdapter2(Context appContext, StatusBarNotificationPlugin plugin)
    {
        super(appContext, plugin);
        // The lowest screen Y a row may reach and still count as visible, e.g. a 1920 display
        // height minus a 144 px bar gives 1776.
        mBottom = DeviceInfo.getDisplaySize(appContext).y -
                (int) (appContext.getResources().getDimension(R.dimen.reader_navigation_bar_height));
    }

    @Override
    public void onClick(final View v)
    {

    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        NotificationItem item = mItems.get(position);
        View v = item.getView();

        // remaining stuff applies to notifications only
        if (item.mType != 4)
        {
            // Ad rows skip everything in this block and are returned as the ad built them. When
            // notifications are disabled, rows of any type but 0 have their text replaced with a
            // hidden-contents message and their actions removed.
            if (!getNotificationsEnabled() && item.getType() != 0)
            {
                TextView bigText = (TextView) v.findViewById(R.id.big_text);
                if (bigText != null)
                    bigText.setText(R.string.contents_hidden);
                hideViewById(v, android.support.v4.R.id.action_divider);
                hideViewById(v, android.support.v4.R.id.actions);
            }

            // setting margins
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // 2 dp margins on every side, e.g. 6 px at density 3.
            int margin = (int) (2 * getContext().getResources().getDisplayMetrics().density);
            lp.setMargins(margin, margin, margin, margin);
            v.setLayoutParams(lp);
            v.setClickable(true);
            v.setLongClickable(false);

            // A fresh swipe listener is attached on every getView call, replacing the previous
            // one.
            v.setOnTouchListener(new NotificationSwipeListener(v, item, this));

        }
        return v;
    }

    private void hideViewById(View parent, int viewId)
    {
        View viewById = parent.findViewById(viewId);
        if (viewById != null)
        {
            viewById.setVisibility(View.GONE);
        }
    }

    public int getNewItemCount()
    {
        return mNewItems.size();
    }

    @Override
    public void onNotificationsCleared()
    {
        super.onNotificationsCleared();
        mSeenItems.clear();
        mNewItems.clear();
        mItems.clear();
        MissedEventsManager.resetNotifications(getContext());
        notifyDataSetChanged();
    }

    @Override
    public boolean shouldAnimateChild(Object obj)
    {
        return true;
    }

    @Override
    public void removeNotificationView(View statusBarNotificationsTitle, final Object o)
    {
        super.removeNotificationView(statusBarNotificationsTitle, o);
        NotificationItem notificationItem = (NotificationItem) o;
        mItems.remove(notificationItem);
        mNewItems.remove(notificationItem);
        mSeenItems.remove(notificationItem);
        Runnable callback = notificationItem.getCallback();
        if (callback != null)
        {
            callback.run();
        }
    }

    @Override
    public void onCollapsing()
    {
        // Collapsing marks every new item as seen and clears the badge.
        mSeenItems.addAll(mNewItems);
        mNewItems.clear();
        getPlugin().updateNotificationCount(0);
    }

    public void setNotifications(Collection<NotificationItem> newItems)
    {
        // Keep the container's layout transition to restore it afterwards
        final LayoutTransition transitioner = getPlugin().getNotificationsContainer().getLayoutTransition();

        // The TreeMap keeps old ad indices in ascending order, so reinserting them in that order
        // puts each ad back at its old index. For example, ads at 2 and 5 over six notifications
        // go back to 2 and 5, while an ad whose index is not below the new size is dropped.
        Map<Integer, NotificationItem> adsPositions = new TreeMap<>();
        for (int i = 0; i < mItems.size(); i++)
        {
            if (mItems.get(i).mType == 4)
            {
                adsPositions.put(i, mItems.get(i));
            }
        }

        mItems.clear();
        mNewItems.clear();
        // Seen status is kept only for items still present, so the seen set does not keep items
        // that have gone.
        Set<NotificationItem> stillSeenItems = new HashSet<>();
        for (NotificationItem item : newItems)
        {
            mItems.add(item);
            if (mSeenItems.contains(item))
            {
                stillSeenItems.add(item);
            }
            else
            {
                mNewItems.add(item);
            }
        }
        mSeenItems.clear();
        mSeenItems = stillSeenItems;

        // Sorting happens before the settings entry is appended and before ads are reinserted, so
        // that entry follows all notifications and the ads keep their absolute indices.
        Collections.sort(mItems);

        if (!Application.getInstance().isSystemApp())
        {
            addSetAppNotificationsItem();
        }

        for (Map.Entry<Integer, NotificationItem> entry : adsPositions.entrySet())
        {
            if (mItems.size() > entry.getKey())
            {
                mItems.add(entry.getKey(), entry.getValue());
            }
        }

        notifyDataSetChanged();
        getPlugin().updateNotificationCount(getNewItemCount());

        getPlugin().getNotificationsContainer().setLayoutTransition(transitioner);
    }

    @Override
    public void onScreenShown()
    {
        // compareAndSet lets only one check run at a time; a call that finds one running returns
        // at once, and the flag is cleared at the end.
        if (!mScrollCheckRunning.compareAndSet(false, true))
        {
            return;
        }

        // Work is done only while positions remain, the request budget is not spent and the scroll
        // view is on screen.
        if (mNativeAdPositions.size() > 0 && mNativeAdRequestCounter > 0 && getPlugin().getScrollViewContainer().isShown())
        {
            // Rows are the children of the scroll view's first child, indexed like mItems.
            LinearLayout layout = (LinearLayout) getPlugin().getScrollViewContainer().getChildAt(0);
            int scrollY = getPlugin().getScrollViewContainer().getScrollY();
            for (int i = 0; i < layout.getChildCount(); i++)
            {
                View v = layout.getChildAt(i);
                // A row counts once its top is at or below mLastCheckedY and its scrolled bottom
                // is above mBottom, e.g. Y 1500, height 300 and scroll 200 give 1600, which is
                // below 1776.
                if ((int) v.getY() >= mLastCheckedY && ((int) v.getY()) + v.getHeight() - scrollY < mBottom)
                {
                    mLastCheckedY = (int)v.getY();
                    int nativeAdIndex = mNativeAdPositions.indexOf(i);
                    // Requests an ad only where the child index is a computed ad position and no
                    // ad row sits there yet.
                    if (nativeAdIndex >= 0 && mNativeAdRequestCounter > 0 && mItems.size() > i && mItems.get(i).mType != 4)
                    {
                        NativeAdItem nativeAdItem = new NativeAdItem(getContext(), mAdsData);
                        nativeAdItem.setListener(NotificationsAdapter2.this);
                        nativeAdItem.loadAd();


                        Logger.d(TAG, "mNativeAdRequestCounter: " + mNativeAdRequestCounter);

                        // Each request uses one unit of a budget set to the number of positions,
                        // which caps the requests per expansion.
                        mNativeAdRequestCounter--;
                    }
                }

            }
        }

        mScrollCheckRunning.set(false);
    }

    private void removeNativeAds()
    {
        // Walks backwards so that removals do not shift indices still to visit; the container view
        // and the list entry are removed at the same index to stay aligned.
        for (int i = mItems.size() - 1; i >= 0; i--)
        {
            if (mItems.get(i).mType == 4)
            {
                getPlugin().getNotificationsContainer().removeViewAt(i);
                mItems.remove(i);
            }
        }
    }

    private void computeNativeAdPositions()
    {
        // Positions are cleared first, so a locked asset or disabled ad data leaves no ad
        // positions for this expansion.
        mNativeAdPositions.clear();

        if (!isAssetUnlocked(MonetizationAsset.INLINE_NATIVE_AD))
        {
            return;
        }
        mAdsData = mNativeAdsProvider.getConfiguration(getPlugin().getPluginId());
        if (!mAdsData.isEnabled())
        {
            return;
        }

        int offset = mAdsData.getOffset();
        int recurring = mAdsData.getRecurring();
        int itemsCount = mItems.size();

        // An offset at or past the end puts one ad at the top, e.g. offset 10 with 4 items gives
        // [0].
        if (offset > 0 && offset >= itemsCount)
        {
            mNativeAdPositions.add(0);
        }
        else
        {
            // incr counts the ads already placed and shifts later positions past them: offset 2,
            // recurring 3 and 8 items give 2 and then 5 + 1 = 6.
            int incr = 0;
            for (int i = 0; i < itemsCount; i++)
            {
                if ((offset >= 0 && i == offset) || ((offset >= 0 && i == 1 && offset >= itemsCount)))
                {
                    mNativeAdPositions.add(i + incr);
                    incr++;
                }
                else if (i > offset && recurring > 0 && (i - offset) % recurring == 0)
                {
                    mNativeAdPositions.add(i + incr);
                    incr++;
                }
            }
        }

        // The request budget equals the number of positions, and the visibility scan restarts from
        // the top.
        mNativeAdRequestCounter = mNativeAdPositions.size();
        mLastCheckedY = 0;

    }

    @Override
    public void onNativeAdResult(NativeAdItem item, int errorCode, boolean failed)
    {
        // Failures are ignored and consume no position; successes are handled under the adapter's
        // lock.
        if (!failed && mNativeAdPositions.size() > 0)
        {
            synchronized (this)
            {
                // The earliest remaining position is taken, whichever row triggered the request.
                // If the container is hidden or the list is too short, the ad is not shown but the
                // position is still used up.
                int pos = mNativeAdPositions.remove(0);
                if (getPlugin().getNotificationsContainer().isShown() && mItems.size() > pos)
                {
                    mItems.add(pos, item);
                    getPlugin().getNotificationsContainer().addView(item.getView(), pos);
                }
            }

        }
    }

    @TargetApi(21)
    private void addSetAppNotificationsItem()
    {
        // No settings entry is added to an empty list.
        if (mItems.size() == 0)
        {
            return;
        }
        NotificationItem.NotificationItemBuilder builder = new NotificationItem.NotificationItemBuilder(getContext());
        builder.setIcon(getContext().getDrawable(R.drawable.icon_set_app_notifications));
        builder.setTitle(getContext().getString(R.string.set_app_notifications_item_title));
        builder.setType(2);
        // Opens the system's notification access setting, with the dialog that explains it on top.
        builder.setClickCallback(new Runnable()
        {
            @Override
            public void run()
            {
                getContext().startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                getContext().startActivity(new Intent(getContext(), NotificationAccessActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

        mItems.add(builder.build());
    }

    @Override
    public void onExpanded()
    {
        // Old ad rows are removed before positions are computed so the item count reflects
        // notifications only; then the list scrolls back to the top.
        removeNativeAds();
        computeNativeAdPositions();
        getPlugin().getScrollViewContainer().addOnLayoutChangeListener(mLayoutListener);
        getPlugin().getScrollViewContainer().getViewTreeObserver().addOnScrollChangedListener(mScrollListener);

        getPlugin().getScrollViewContainer().smoothScrollTo(0,0);
    }

    @Override
    public void onCollapsed()
    {
        getPlugin().getScrollViewContainer().removeOnLayoutChangeListener(mLayoutListener);
        getPlugin().getScrollViewContainer().getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        // destroy is called on ads that have not loaded yet, and then every ad row is removed.
        for (int i = 0; i < mItems.size(); i++)
        {
            if (mItems.get(i).mType == 4)
            {
                NativeAdItem item = (NativeAdItem) mItems.get(i);
                if (!item.isLoaded())
                {
                    item.destroy();
                }
            }
        }
        removeNativeAds();
    }
}
