/*
 * Lock-screen reader plugin that shows missed-event notifications in a slider panel. The
 * constructor inflates one layout and finds its container, scroll view and clear-all button.
 * setNotificationState then picks an adapter that fills that container. showHidePlugin, reached
 * through updateNotificationCount, either asks LockerActivity to rebuild the plugin set or closes
 * the panel when the plugin should appear or disappear. Clear-all chains a button scale animation,
 * a staggered sideways slide and a height collapse, then closes the panel. While an interstitial
 * ad loads, a loading overlay is shown, and a timeout task on the UI handler removes it.
 */
package com.evririo.lockscreen.plugins.statusbarnotifications;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.plugins.INotification;
import com.evririo.lockscreen.plugins.ReaderPlugin;
import com.evririo.lockscreen.plugins.counter.MissedEventsNotificationListener;
import com.evririo.lockscreen.plugins.interstitials.AdWrapper;
import com.evririo.lockscreen.plugins.statusbarnotifications.sensitivecontent.SensitiveContentRetriever;
import com.evririo.lockscreen.plugins.statusbarnotifications.sensitivecontent.SensitiveContentRetrieverFactory;
import com.evririo.lockscreen.ui.sliderPlugin.LoadingView;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;
import com.evririo.lockscreen.utils.permissions.PermissionPluginState;

import java.util.Collection;

public class StatusBarNotificationPlugin extends ReaderPlugin {
    private static final String TAG = StatusBarNotificationPlugin.class.getSimpleName();
    /**
     * UI-thread handler from ExecutorsController. View updates, the notifyDataSetChanged rebuild
     * and the ad timeout task are all posted through it.
     */
    private Handler mHandler;

    private ViewGroup mMainLayout;
    private View mClearAllBtn;
    private LinearLayout mNotificationsContainer;
    private SBScrollView mScrollViewContainer;
    private MissedEventsNotificationListener mEventsNotificationListener;
    private Interpolator mInterpolator = new AccelerateInterpolator();
    /**
     * True from the start of the clear-all slide until the height animator ends. While it is set,
     * onMissedEventUpdated drops items and a new clear-all tap only closes the panel.
     */
    private boolean mDismissAnimationRunning = false;
    /**
     * Set by closeStarter. onCollapse reads it once to decide whether to reschedule the plugin
     * set, then clears it.
     */
    private boolean mTryToHidePlugin = false;
    /**
     * True between onExpand and onCollapse. showHidePlugin uses it to choose between a plugin
     * rebuild and closing the open panel.
     */
    private boolean mIsExpanded = false;

    /**
     * Instance of notifications sensitive content retriever
     */
    private SensitiveContentRetriever mNotificationsSensitiveContentRetriever;
    private NotificationsAdapter mAdapter;
    private SharedPreferences mPreferences;

    /**
     * Advanced only on a collapse that follows an expand. NEVER_CHECKED moves to
     * CHECKED_BEFORE_USER_RESPONSE, CHECKED_AFTER_USER_RESPONSE moves back to NEVER_CHECKED, and
     * other states stay unchanged.
     */
    private PermissionPluginState mNeedsToAskForPermission = PermissionPluginState.PERMISSION_NEVER_CHECKED;
    private long mLastTimeSmsPermissionDisplayed = -1;
    /**
     * Last value given to setNotificationState. It is null until the first call, so the first call
     * always builds an adapter.
     */
    private String mCurrentState;
    private LoadingView mInterstitialLoadingView;

    /**
     * One reusable instance is posted on the handler. It stores the timeout so run can report it
     * when cancelling the ad.
     */
    private class LoadingTimeoutTask implements Runnable {

        int timeoutSeconds;

        public void setTimeoutSeconds(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }

        @Override
        public void run() {
            if (mMainLayout != null && mInterstitialLoadingView != null) {
                mMainLayout.removeView(mInterstitialLoadingView);
                mInterstitialLoadingView = null;
            }
            // The delay is sent in milliseconds as text, for example 5 seconds becomes "5000". The
            // 1000L factor keeps the multiplication in long.
            String data = Long.toString(timeoutSeconds * 1000L);
            cancelLoadingAd(data, AbstractPlugin.CancelReason.TIMEOUT);
        }
    }

    /**
     * Removes the loading view and cancels the ad loading
     * when the interstitial loading timeout expires.
     */
    private LoadingTimeoutTask mRemoveLoadingAnimationTask = new LoadingTimeoutTask();

    public StatusBarNotificationPlugin(Context context) {
        super(context,
                createSliderIconFromPreloadedDrawables(context,
                        R.string.drawable_icon_missedcallsmessage,
                        R.drawable.vec_icon_missedcallsmessage));
        // The plugin is allowed by default but starts not visible.
        setAllowByDefault(true);
        setVisible(false);
        mHandler = ExecutorsController.INSTANCE.UI_THREAD;
        // The layout is inflated once with no parent. onAttachedToActivity later hands it to the
        // slider child.
        mMainLayout = (ViewGroup)LayoutInflater.from(getContext())
                .inflate(R.layout.sb_notification_plugin_layout, null, false);
        mNotificationsContainer = (LinearLayout)mMainLayout.findViewById(R.id.sb_notifications_container);
        mScrollViewContainer = (SBScrollView)mMainLayout.findViewById(R.id.sb_scroll_view);
        mClearAllBtn = mMainLayout.findViewById(R.id.sb_clear_all_btn);
        mClearAllBtn.setOnClickListener(mClearAllClickListener);
        mEventsNotificationListener = new MissedEventsNotificationListener();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The retriever reads the default shared preferences. updatePluginState compares its
        // visibility value against the show-all-content string.
        mNotificationsSensitiveContentRetriever = SensitiveContentRetrieverFactory.create(mContext, mPreferences);
    }

    public void setNotificationState(String value) {
        // A repeated value is ignored, so adapters are not rebuilt needlessly. value must be
        // non-null because equals is called on it.
        if (mCurrentState == null || !mCurrentState.equals(value)) {
            // A NotificationListAdapter being replaced stops listening first.
            if (mAdapter instanceof NotificationListAdapter) {
                ((NotificationListAdapter)mAdapter).setListening(false);
            }
            // The disable value drops the adapter and empties the container. The SMS-and-calls
            // value selects NotificationsAdapter2. Any other value selects
            // NotificationListAdapter.
            if (value.equals(getContext().getString(R.string.disable_notifications_value))) {
                mAdapter = null;
                mNotificationsContainer.removeAllViews();

            } else if (value.equals(getContext().getString(R.string.sms_and_calls_notifications_value))) {
                mAdapter = new NotificationsAdapter2(getContext(), this);

            } else {
                mAdapter = new NotificationListAdapter(getContext(), this);
            }
            // A fresh adapter starts enabled, so this call flips it and posts a rebuild only when
            // the visibility setting is not show-all.
            updatePluginState();
            mCurrentState = value;
        }
    }

    @Override
    protected void onAttachedToActivity(@NonNull final Activity activity) {
        super.onAttachedToActivity(activity);
        // The view is set in a posted runnable, so it lands on the UI thread after this method
        // returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAnimatedChildWithView.setView(mMainLayout);
            }
        });
    }

    @Override
    public void update(int index, boolean isUniqueID) {}

    @Override
    public INotification getNotification(int index) {
        // The same listener is returned for every index, matching the single screen from
        // getScreenCount.
        return mEventsNotificationListener;
    }

    @Override
    public void unlock(int index) {}

    @Override
    public int getScreenCount(LockerActivity.PluginViewType type) {
        return 1;
    }

    @Override
    public void updatePluginState() {
        super.updatePluginState();
        if (mAdapter != null) {
            // The new state is true only when the stored visibility equals the show-all-content
            // string.
            boolean newState = mNotificationsSensitiveContentRetriever.getVisibilityValue()
                    .equals(getContext().getString(R.string.notifcation_security_show_all_content_value));
            if (mAdapter.getNotificationsEnabled() != newState) {
                mAdapter.setNotificationsEnabled(newState);
                // notifyDataSetChanged rebuilds views, so it is posted to the UI handler rather
                // than run here. The runnable reads mAdapter when it runs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.missed_events_plugin_name);
    }

    @Override
    public String getDescription() {
        return getContext().getString(R.string.missed_events_plugin_description);
    }

    @Override
    public String getScreenInfo(int index) {
        return null;
    }

    @Override
    public Intent getSettingsIntent() {
        return null;
    }

    @Override
    public String getScreenDescription(int index) {
        return null;
    }

    @Override
    @NonNull
    public Drawable getDefaultSettingsIcon() {
        return getContext().getResources().getDrawable(R.drawable.settings_notifications_icon);
    }

    @Override
    public void onExpand(SliderChild child) {
        super.onExpand(child);
        mIsExpanded = true;
        if (mAdapter != null) {
            mAdapter.onExpanded();
        }
        // The button is shown again on each expand because clear-all sets it to GONE.
        if (mClearAllBtn != null) {
            mClearAllBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScreenDisplayStatusChange(int screen, boolean isDisplayed) {
        super.onScreenDisplayStatusChange(screen, isDisplayed);
        Activity activity = getActivity();
        // While shown, the window resizes for the soft keyboard. When hidden, it switches to pan
        // mode and dismisses the keyboard if a view holds focus.
        if (isDisplayed) {
            if (mAdapter != null) {
                mAdapter.onScreenShown();
            }
            if (activity != null) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        } else {
            if (activity != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                if (activity.getCurrentFocus() != null) {
                    InputMethodManager imgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void onCollapse(SliderChild child) {
        super.onCollapse(child);
        // Adapter collapse hooks run only when an expand came before.
        if (mAdapter != null && mIsExpanded) {
            mAdapter.onCollapsing();
            mAdapter.onCollapsed();
        }
        // When closeStarter caused this collapse and the plugin is still enabled with nothing to
        // show, the plugin set is rebuilt to drop it.
        if (mTryToHidePlugin && isEnabled() && !canBeEnabled()
                && LockerActivity.getCurrentActivity() != null) {
            LockerActivity.scheduleSetPlugins();
        }
        mTryToHidePlugin = false;
        if (mIsExpanded) {
            mIsExpanded = false;
            switch (mNeedsToAskForPermission) {
                case PERMISSION_NEVER_CHECKED:
                    mNeedsToAskForPermission = PermissionPluginState.PERMISSION_CHECKED_BEFORE_USER_RESPONSE;
                    break;
                case PERMISSION_CHECKED_AFTER_USER_RESPONSE:
                    mNeedsToAskForPermission = PermissionPluginState.PERMISSION_NEVER_CHECKED;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void attachReader(@NonNull View view) {
    }

    @Override
    protected void detachReader() {
    }

    @Override
    public String getPluginId() {
        // Fixed id that the adapters pass to the GA swipe and clear-all reports.
        return "com.evririo.lockscreen.plugins.MissedEventsPlugin";
    }

    LinearLayout getNotificationsContainer() {
        return mNotificationsContainer;
    }

    SBScrollView getScrollViewContainer() {
        return mScrollViewContainer;
    }

    void updateNotificationCount(int notificationCount) {
        // Visibility is re-evaluated before the new count reaches the events listener.
        showHidePlugin();
        mEventsNotificationListener.setCount(notificationCount);
    }

    public boolean canBeEnabled() {
        // Enabled only with an adapter that holds at least one item.
        return mAdapter != null && mAdapter.getCount() > 0;
    }

    private void showHidePlugin() {
        LockerActivity activity = LockerActivity.getCurrentActivity();
        // Nothing changes while the locker activity is paused.
        if (activity != null && activity.isPaused()) {
            return;
        }
        SliderPanel panel = LockerActivity.getSliderPanel();
        if (panel != null) {
            SliderChild activeChild = panel.getActiveChild();
            if (activeChild != null) {
                // If another plugin's child is active, it is left alone.
                if (!equals(activeChild.getPlugin())) {
                    return;
                }
            }
        }

        // Items present but not enabled gives a rebuild that adds the plugin. Collapsed, enabled
        // and empty gives a rebuild that removes it. Expanded, enabled and empty closes the panel
        // first, and onCollapse then reschedules through mTryToHidePlugin.
        if ((canBeEnabled() && !isEnabled()) ||
                (!mIsExpanded && isEnabled() && !canBeEnabled())) {
            LockerActivity.scheduleSetPlugins();
        } else if (isEnabled() && !canBeEnabled() && mIsExpanded){
            closeStarter();
        }
    }

    public void onMissedEventUpdated(Collection<NotificationItem> values) {
        // Items are taken only by NotificationsAdapter2 and are dropped while the clear-all
        // animation runs.
        if (mAdapter instanceof NotificationsAdapter2 && !mDismissAnimationRunning) {
            ((NotificationsAdapter2) mAdapter).setNotifications(values);
        }
    }

    void closeStarter() {
        // The flag is set before hiding so onCollapse sees it.
        mTryToHidePlugin = true;
        SliderPanel sliderPanel = LockerActivity.getSliderPanel();
        SliderChild sliderChild = null;
        if (sliderPanel != null) {
            sliderChild = sliderPanel.getActiveChild();
        }
        // The panel is hidden only when its active child belongs to this plugin.
        if (sliderChild != null && sliderChild.getPlugin().equals(this)) {
            sliderChild.hideContent(true);
        }
    }


    private View.OnClickListener mClearAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click only plays a scale animation. The clearing happens in
            // mClearAllAnimationListener when it ends.
            Animation clickAnimation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.clear_all_notifiacation_scale_animation);
            clickAnimation.setAnimationListener(mClearAllAnimationListener);
            mClearAllBtn.startAnimation(clickAnimation);
        }
    };

    private Animation.AnimationListener mClearAllAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mClearAllBtn.setVisibility(View.GONE);
            // With no children to animate, or a dismissal already running, the panel just closes.
            if (mNotificationsContainer.getChildCount() == 0 || mDismissAnimationRunning) {
                closeStarter();
            } else {
                // The slide takes 100 ms per child, capped at 1000 ms: 4 children take 400 ms and
                // 15 take 1000 ms.
                int duration = mNotificationsContainer.getChildCount() * 100;
                final int DURATION = duration > 1000 ? 1000 : duration;
                // The animated value runs up to the container width, but the update listener uses
                // only the animated fraction.
                ValueAnimator animatorOnX = ValueAnimator.ofFloat(0, mNotificationsContainer.getWidth());
                animatorOnX.setDuration(DURATION);
                animatorOnX.addUpdateListener(mAnimatorXUpdateListener);
                animatorOnX.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // After the slide, heights shrink from full to zero over 300 ms, and then
                        // mDismissAnimationEnded runs.
                        ValueAnimator animatorOnY = ValueAnimator.ofFloat(1, 0);
                        animatorOnY.setDuration(300);
                        animatorOnY.addUpdateListener(mAnimatorYUpdateListener);
                        animatorOnY.addListener(mDismissAnimationEnded);
                        animatorOnY.start();
                    }
                });
                animatorOnX.start();
                mDismissAnimationRunning = true;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private ValueAnimator.AnimatorUpdateListener mAnimatorXUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int childCount = mNotificationsContainer.getChildCount();
            float width = mNotificationsContainer.getWidth();
            for (int i = 0; i < childCount; i++) {
                View child = mNotificationsContainer.getChildAt(i);
                // Without an adapter, every child moves. With one, only children it approves move.
                if (mAdapter == null || mAdapter.shouldAnimateChild(child)) {
                    // The child's local fraction drives both translation and fade. With
                    // AccelerateInterpolator, a local fraction of 0.5 gives alpha 0.25.
                    float percent = calculateFraction(i, childCount, animation.getAnimatedFraction());
                    child.setTranslationX(percent * width);
                    child.setAlpha(mInterpolator.getInterpolation(1 - percent));
                }
            }
        }

        // Each child slides out during its own equal slice of the overall animation
        private float calculateFraction(int index, int childCount, float animatedFraction) {
            // Each child gets an equal slice of the overall fraction. With 4 children, part is
            // 0.25 and child 1 starts at 0.25: an overall 0.375 gives 0.5, 0.2 gives 0, and 0.8
            // gives 1.
            float part = 1f / childCount;
            float subStart = index * part;
            if (animatedFraction >= subStart && animatedFraction <= subStart + part) {
                return (animatedFraction - subStart) / part;
            } else if (!(animatedFraction > subStart)) {
                return 0f;
            } else {
                return 1f;
            }
        }
    };

    private ValueAnimator.AnimatorUpdateListener mAnimatorYUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        // Scale applied on the previous frame. Dividing by it recovers the unscaled height before
        // the new scale is applied.
        private float previousValue = 1f;

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int childCount = mNotificationsContainer.getChildCount();
            float value = (float)animation.getAnimatedValue();
            // A rise in value means a new run has started after the last one ended near 0, so the
            // base scale is reset to 1.
            if (previousValue < value) {
                previousValue = 1f;
            }
            for (int i = 0; i < childCount; i++) {
                View child = mNotificationsContainer.getChildAt(i);
                if (mAdapter == null || mAdapter.shouldAnimateChild(child)) {
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    // Height is rescaled from its last value. For example, at 200 px originally, a
                    // previous scale of 0.5 leaves 100, and a new value of 0.25 gives 100 / 0.5 *
                    // 0.25 = 50.
                    params.height = (int)(params.height / previousValue * value);
                }
            }
            previousValue = value;
            // Changing LayoutParams alone does not trigger a relayout, so one is requested each
            // frame.
            mNotificationsContainer.requestLayout();
        }
    };

    private AnimatorListenerAdapter mDismissAnimationEnded = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // The flag is cleared before reporting, so updates flow again once the animation ends.
            mDismissAnimationRunning = false;
            if (mAdapter != null) {
                mAdapter.onNotificationsCleared();
            }
            closeStarter();
        }
    };

    @Override
    public void onInterstitialStateChange(@NonNull AdWrapper adWrapper,
                                          @NonNull AdWrapper.IInterstitialsStateListener.AdState state) {
        super.onInterstitialStateChange(adWrapper, state);
        switch (state) {
            // STARTED falls through into ABOUT_TO_SHOW, so a loading overlay is also built when
            // loading starts. The timeout fires 100 ms after the ad's limit, for example 5100 ms
            // for 5 seconds.
            case STARTED:
                mHandler.removeCallbacks(mRemoveLoadingAnimationTask);
                int timeoutSeconds = adWrapper.getLoadingTimeoutSeconds();
                mRemoveLoadingAnimationTask.setTimeoutSeconds(timeoutSeconds);
                mHandler.postDelayed(mRemoveLoadingAnimationTask, timeoutSeconds * 1000L + 100);
            case ABOUT_TO_SHOW:
                boolean showAnimation = adWrapper.isLoadingAnimationEnabled();
                // Any earlier overlay is detached and hidden before a new one is optionally added,
                // so at most one is kept in the field.
                mMainLayout.removeView(mInterstitialLoadingView);
                if (mInterstitialLoadingView != null) {
                    mInterstitialLoadingView.setVisibility(View.GONE);
                }
                mInterstitialLoadingView = null;
                if (showAnimation) {
                    mInterstitialLoadingView = new LoadingView(mContext).build();
                    mInterstitialLoadingView.setBackgroundColor(Color.WHITE);
                    mInterstitialLoadingView.setVisibility(View.VISIBLE);
                    mMainLayout.addView(mInterstitialLoadingView);
                }
                break;
            case SHOWN:
            case FAILED:
                // Once the ad is shown or has failed, the timeout is cancelled and the overlay is
                // removed 300 ms later.
                mHandler.removeCallbacks(mRemoveLoadingAnimationTask);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialLoadingView != null) {
                            mInterstitialLoadingView.setVisibility(View.GONE);
                            mMainLayout.removeView(mInterstitialLoadingView);
                            mInterstitialLoadingView = null;
                        }
                    }
                }, 300);
                break;
        }
    }

    @Override
    public void additionalSetUp (boolean isEnabled){
        // When the plugin is disabled while an adapter exists, a clear-all is reported and the
        // panel is closed.
        if (!isEnabled && mAdapter != null){
            mAdapter.onNotificationsCleared();
            closeStarter();
        }
    }
}
