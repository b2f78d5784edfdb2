/*
 * Base class for the adapters that fill the plugin's notifications container. It does not back a
 * ListView: notifyDataSetChanged writes getView output straight into the plugin's LinearLayout. It
 * also removes swiped views and reports swipe-to-clear and clear-all events to analytics under the
 * plugin's id. It carries an enabled flag that the plugin keeps in step with the sensitive-content
 * setting.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.suspendMonetization.MonetizationAsset;

/**
 * Base adapter for all notification adapters.
 */

public abstract class NotificationsAdapter extends BaseAdapter implements View.OnClickListener, NotificationSwipeListener.SwipeCallback {

    private Context mContext;
    private StatusBarNotificationPlugin plugin;
    /**
     * StatusBarNotificationPlugin.updatePluginState sets this to whether the sensitive-content
     * visibility equals the show-all-content value; it starts true for each new adapter.
     */
    private boolean notificationsEnabled = true;

    NotificationsAdapter(Context context, StatusBarNotificationPlugin plugin) {
        mContext = context;
        this.plugin = plugin;
    }

    /**
     * Determines if the child can be animated while all notifications are cleared.
     */
    @Override
    public boolean shouldAnimateChild(Object child) {
        // With this default, the plugin's clear-all slide and shrink animators move no child while
        // an adapter is present, unless a subclass returns true.
        return false;
    }

    @Override
    public void removeNotificationView(View textBoxView, Object object) {
        ViewGroup container = getPlugin().getNotificationsContainer();
        LayoutTransition transition = container.getLayoutTransition();
        // The layout transition is detached around removeView so the swiped view goes at once
        // without the change animation, then the same transition is put back for later changes.
        container.setLayoutTransition(null);
        container.removeView(textBoxView);
        container.setLayoutTransition(transition);
        GA.getInstance(getContext()).reportSwipeToClear(getPlugin().getPluginId());
    }

    boolean getNotificationsEnabled() {
        return notificationsEnabled;
    }

    void setNotificationsEnabled(boolean enabled) {
        this.notificationsEnabled = enabled;
    }

    protected Context getContext() {
        return mContext;
    }

    protected StatusBarNotificationPlugin getPlugin() {
        return plugin;
    }

    /**
     * Rebuilds the notifications container with a view for every item.
     */
    @Override
    public void notifyDataSetChanged() {
        // Each rebuild passes a null convertView, so every row view is newly built rather than
        // reused, and getCount is re-read on every loop pass.
        getPlugin().getNotificationsContainer().removeAllViews();
        for (int i = 0; i < getCount(); i++) {
            getPlugin().getNotificationsContainer().addView(getView(i, null, getPlugin().getNotificationsContainer()));
        }
    }

    /**
     *Checks if corresponding MonetizationAsset is unlocked
     *@param monetizationAsset that need to be checked
     *@return true if asset is unlocked
     */
    protected boolean isAssetUnlocked(MonetizationAsset monetizationAsset) {
        return Application.getInstance().getSuspendMonetization().isMonetizationEnabled(monetizationAsset);
    }

    public void onNotificationsCleared() {
        GA.getInstance(getContext()).reportClearAll(getPlugin().getPluginId());
    }

    /**
     * These hooks are empty here. The plugin calls onExpanded on expand, onCollapsing then
     * onCollapsed back to back on collapse, and onScreenShown when its screen is displayed.
     */
    public void onCollapsing() {

    }

    public void onExpanded() {

    }

    public void onCollapsed() {

    }

    public void onScreenShown() {}
}
