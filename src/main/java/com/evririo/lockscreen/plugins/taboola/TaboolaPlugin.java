/*
 * Drives a lock-screen slider page that lists recommendations in a RecyclerView.
 * initializeFromSettings picks the feed and initializeLayout builds the views and adapter, and
 * update does nothing until both have run; update then clears the list and requests a first batch,
 * and scrolling near the end pulls more batches through the placement kept from the last response.
 * Both request paths append to mData, the list the adapter reads, and end in onFinishUpdating on
 * mHandler. When a reader carrying a notification's recommendation is attached, the item opens at
 * once or after the interstitial ad flow, coordinated by mIntestitialShow and
 * handleNotificationClickRunnable.
 */
package com.evririo.lockscreen.plugins.taboola;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.plugins.EnrichedInformation;
import com.evririo.lockscreen.plugins.interstitials.AdWrapper;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.plugins.rss.BaseRssPlugin;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.sliderPlugin.AnimatedImageView;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.start.server.recommender.model.EnrichedDrawerData;
import com.cyratra.android.api.PlacementRequest;
import com.cyratra.android.api.RecommendationItem;
import com.cyratra.android.api.RecommendationsCallback;
import com.cyratra.android.api.RecommendationsRequest;
import com.cyratra.android.api.RecommendationsResponse;
import com.cyratra.android.api.RecommendationsManager;
import com.cyratra.android.api.ItemClickListener;
import com.cyratra.android.api.RecommendationList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaboolaPlugin extends BaseRssPlugin {

    private static final String TAG = TaboolaPlugin.class.getSimpleName();
    /**
     * Partner name cached for all instances; getDistributionPartner reads it again while it is
     * null or empty.
     */
    private static String DistributionPartner;

    private ViewGroup mMainLayout;
    private RecyclerView mRecyclerView;
    private FeedAdapter mAdapter;
    /**
     * The adapter holds this same list: clearing the adapter empties it, and appending here
     * followed by a notify call adds rows.
     */
    private List<Object> mData = new ArrayList<>();
    /**
     * Placement from the latest successful response; null until the first one, and
     * loadNextRecommendationsBatch does nothing until then.
     */
    private RecommendationList mPlacement;
    private FrameLayout mStarterContainer;
    private AnimatedImageView mAnimatedImageView;
    private View mInterstitialLoadingView;
    private RssFeed mTaboolaFeed;
    private View mNoConnectionView;
    /**
     * Item taken from the attached reader; handleNotificationClickRunnable opens it once and sets
     * it back to null.
     */
    private RecommendationItem mNotificationRecommendation;
    /**
     * Set after a notification item is opened, so the next onResume with a reader present fetches
     * the feed again.
     */
    private boolean mNeedToLoadFeed;
    /**
     * Armed by onSlide so the next first-batch response reports one impression, or one no-data
     * event on failure, and is then disarmed.
     */
    private boolean mReportImpression = false;
    private boolean mReaderAttached = false;
    /**
     * True once an interstitial was shown or finished, false after a slide or a new ad start;
     * while true, update skips fetching and onResume posts the notification opener.
     */
    private AtomicBoolean mIntestitialShow = new AtomicBoolean(false);

    public TaboolaPlugin(Context context, int pluginId, int titleResId, int descriptionResId,
    Intent settingsIntent, boolean isEnabledByDefault, boolean visibleInSettingsByDefault) {
        super(context, pluginId, titleResId, descriptionResId, settingsIntent, false,
              isEnabledByDefault, visibleInSettingsByDefault,
              createSliderIconFromPreloadedDrawables(context,
                                      R.string.drawable_icon_outbrain,
                                      R.drawable.icon_outbrain));
    }

    @Override
    public void update(int fromScreen, boolean isUserClick) {
        // mMainLayout exists only after initializeLayout and mTaboolaFeed only after
        // initializeFromSettings found a feed, so earlier calls return here.
        if (mData == null || mTaboolaFeed == null || mMainLayout == null) {
            return;
        }
        final boolean expired = System.currentTimeMillis() >= mTaboolaFeed.getExpirationTime();
        // A user click or a past expiration forces a reload; otherwise only an empty list does.
        // For example, the refresh button passes isUserClick true and always reloads.
        final boolean shouldUpdate = isUserClick ||
                                     expired ||
                                     mAdapter.getItemCount() <= 0;
        Logger.logFormat(TAG, "update: screen=%d, isUserAction=%s, shouldUpdate=%s",
                fromScreen,
                isUserClick,
                shouldUpdate);
        if (!shouldUpdate) {
            return;
        }

        // Also empties mData, since the adapter shares that list.
        mAdapter.clear();

        // No first batch is requested while a reader is attached or after an interstitial has been
        // shown.
        if (mReader == null && !mIntestitialShow.get()) {
            fetchTaboolaRecommendations(TaboolaPlugin.getPlacementName());
        }

        // The progress animation is shown through mHandler; onFinishUpdating hides it again when a
        // request ends.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAnimatedImageView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected View getMainLayout() {
        return mMainLayout;
    }

    @UiThread
    @Override
    protected void destroyLayout() {
        // Only view references are dropped; mAdapter is kept, and clearing it empties the shared
        // mData.
        mMainLayout = null;
        mStarterContainer = null;
        mAnimatedImageView = null;
        mNoConnectionView = null;
        mAdapter.clear();

        if (mTaboolaFeed != null) {
            mTaboolaFeed.setLastUpdateTime(0L);
        }
    }

    @Override
    public void initializeFromSettings() {
        super.initializeFromSettings();

        // Only the first configured feed is used, and only when the plugin is enabled and that
        // feed has a URL; TaboolaInitializer runs before the feed is stored.
        if (mIsEnabled && mFeeds != null && mFeeds.size() != 0 && mFeeds.get(0).getURL() != null) {
            Logger.d(TAG, "initializeFromSettings - init Taboola SDK");
            TaboolaInitializer.initialize(mContext.getApplicationContext());
            mTaboolaFeed = mFeeds.get(0);
            mTaboolaFeed.setUpdateInterval(RssFeed.DEFAULT_UPDATE_INTERVAL);
        }
    }

    @Override
    public boolean setEnabled(final boolean enabled) {
        // Layout work happens only when the base class accepted the change, and it is posted to
        // the UI thread, so the layout may not exist yet when this returns true.
        if (! super.setEnabled(enabled)) {
            return false;
        }
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    initializeLayout();
                } else {
                    destroyLayout();
                }
            }
        });
        return true;
    }

    @Override
    protected void initializeLayout() {
        mMainLayout = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.taboola_main_layout, null, false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Scrolling to within five items of the end calls onLoadMore once per load; the page
        // number is only logged, and each call asks for the next batch of the stored placement.
        final EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView recyclerView) {
                Logger.logFormat(TAG, "onLoadMore page=%d, totalItemsCount=%d",
                        page, totalItemsCount);
                loadNextRecommendationsBatch();
            }
        };
        mRecyclerView = (RecyclerView) mMainLayout.findViewById(R.id.taboola_main_recycler_view);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnScrollListener(scrollListener);
        // The adapter wraps mData itself, so items appended to mData become its rows.
        mAdapter = new FeedAdapter(mData);
        mRecyclerView.setAdapter(mAdapter);
        mStarterContainer = (FrameLayout) mMainLayout.findViewById(R.id.taboola_starter_container);
        mAnimatedImageView = (AnimatedImageView) mMainLayout.findViewById(R.id.taboola_progress_animation);
        mNoConnectionView = initNoConnectionView(mMainLayout);
        // Stays hidden until a request fails while there are no rows to show.
        mNoConnectionView.setVisibility(View.GONE);

        mStarterContainer.addView(mNoConnectionView);

        mInterstitialLoadingView = mMainLayout.findViewById(R.id.taboola_interstitial_loading_view);
        // Drawn above its siblings so the ad loading overlay covers the list.
        mInterstitialLoadingView.bringToFront();
        final RecommendationsManager instance = RecommendationsManager.getInstance();
        // A click on any recommendation soft-pauses the lock screen activity, passing true when it
        // is not already paused, and reports the click URL.
        instance.setItemClickListener(new ItemClickListener() {
            @Override
            public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean organic) {
                final LockerActivity activity = LockerActivity.getCurrentActivity();
                if (activity != null) {
                    activity.softPause(!activity.isPaused());
                    GA.getInstance(getContext()).reportPluginClick(getPluginId(), "", clickUrl);
                }
                return true;
            }
        });
    }

    private View initNoConnectionView(final ViewGroup mainLayout) {
        // Inflated against the main layout only for layout parameters; initializeLayout adds it to
        // the starter container.
        final View view = LayoutInflater.from(mContext)
                .inflate(R.layout.no_connection_layout, mainLayout, false);

        final TextView title = (TextView) view.findViewById(R.id.no_connection_title);
        title.setTypeface(Typefaces.WhitneyMedium.getInstance(mContext));

        final TextView message = (TextView) view.findViewById(R.id.no_connection_message);
        message.setTypeface(Typefaces.WhitneyBook.getInstance(mContext));

        final TextView refreshButton = (TextView) view.findViewById(R.id.refresh_button);
        refreshButton.setTypeface(Typefaces.WhitneyBook.getInstance(mContext));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user-click update skips the expiration check and always clears and refetches.
                update(0, true);
            }
        });

        return view;
    }

    @Override
    public void onExpand(SliderChild child) {
        super.onExpand(child);

        Logger.d(TAG, "onExpand:" + child.getPlugin().getName());

        if (mDescriptionBlock != null) {
            mDescriptionBlock.scrollToScreen(0);
        }

        // Reattaches the adapter that onCollapse detached.
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onCollapse(SliderChild child) {
        Logger.d(TAG, "onCollapse:" + child.getPlugin().getName());

        // Collapsing drops all rows and detaches the adapter, so an expanded page stays empty
        // until a new fetch fills it.
        mAdapter.clear();
        mRecyclerView.setAdapter(null);

        if (mStarterContainer != null) {
            mStarterContainer.setVisibility(View.VISIBLE);
        }

        super.onCollapse(child);
    }

    @Override
    public void onSlide(int screen) {
        super.onSlide(screen);

        // Each slide clears the interstitial flag and arms one impression report for the next
        // first batch.
        mIntestitialShow.set(false);
        mReportImpression = true;
    }

    @Override
    protected List<Integer> getAdjacentScreens(int screen) {
        // While a reader is attached no neighbouring screens are returned.
        if (mReaderAttached) {
            return Collections.emptyList();
        } else {
            return super.getAdjacentScreens(screen);
        }
    }

    @Override
    protected void attachReader(@NonNull View readerLayout) {
        if (mMainLayout != null) {
            // The current reader must be a TaboolaReader; its item is held for
            // handleNotificationClickRunnable.
            mNotificationRecommendation = ((TaboolaReader) mReader).getRecommendation();
            updateAll();
            // INVISIBLE hides the starter container but keeps its space in the layout.
            mStarterContainer.setVisibility(View.INVISIBLE);

            // With neither a notification nor a starter interstitial trigger the item opens right
            // away; otherwise it opens after the ad flow, from onResume once an ad was shown or
            // from the FAILED state.
            if (isTriggerNotConfigured()) {
                mHandler.post(handleNotificationClickRunnable);
            } else {
                Logger.logFormat(TAG, "attachReader - skipping handleNotificationClickRunnable");
            }
            mReaderAttached = true;
        }
    }

    private boolean isTriggerNotConfigured() {
        final InterstitialsManager interstitialsManager = InterstitialsManager.getInstance(mContext);
        final String pluginId = getPluginId();
        // True only when neither trigger is set for this plugin.
        return !interstitialsManager.hasTrigger(pluginId, "notificationOpen") &&
               !interstitialsManager.hasTrigger(pluginId, "starterOpen");
    }

    @Override
    protected void detachReader() {
        if (mMainLayout != null) {
            mReaderAttached = false;
            // Returns the description block to its first screen and refreshes the slider, whose
            // adjacent screens are no longer suppressed.
            mDescriptionBlock.scrollToScreen(0);
            LockerActivity.refreshSliderPanel();
        }
    }

    @Override
    public void onResume() {
        // After an interstitial, the pending opener is removed before posting, so it is replaced
        // rather than queued twice.
        if (mIntestitialShow.get()) {
            mHandler.removeCallbacks(handleNotificationClickRunnable);
            mHandler.post(handleNotificationClickRunnable);
        }

        // Refetches the feed once after a notification item was opened; clearing the flag keeps
        // later resumes from repeating it.
        if (mReader != null && mNeedToLoadFeed) {
            mStarterContainer.setVisibility(View.VISIBLE);
            fetchTaboolaRecommendations(TaboolaPlugin.getPlacementName());
            mNeedToLoadFeed = false;
        }
    }

    private void loadNextRecommendationsBatch() {
        // Runs only after a first successful fetch has stored a placement.
        if (mPlacement != null) {
            // Asks for ten more items of the stored placement and uses the first placement in the
            // response.
            RecommendationsManager.getInstance().fetchRecommendationsWithCount(mPlacement, 10, new RecommendationsCallback() {
                @Override
                public void onResponse(RecommendationsResponse recommendationsResponse) {
                    Logger.d(TAG, "onRecommendationsFetched: " + recommendationsResponse.getPlacements().values().size());
                    RecommendationList placement = recommendationsResponse.getPlacements().values().iterator().next();
                    onRecommendationsFetched(placement);
                    onFinishUpdating(true);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Logger.d(TAG, "onRecommendationsFailed: " + throwable.getMessage());
                    // On failure the existing rows stay, since onFinishUpdating shows the
                    // no-connection view only for an empty list.
                    onFinishUpdating(false);
                }
            });
        }
    }

    private void onRecommendationsFetched(RecommendationList placement) {
        // Thumbnails are prefetched and the placement kept so the next page continues from it.
        placement.prefetchThumbnails();

        mPlacement = placement;

        // The count is read before addAll because the adapter shares mData; with 4 rows and 10 new
        // items the inserted range covers positions 4 to 13.
        int previousSize = mAdapter.getItemCount();
        mData.addAll(placement.getItems());
        mAdapter.notifyItemRangeInserted(previousSize, placement.getItems().size());

    }

    private void fetchTaboolaRecommendations(final String placementName) {
        Logger.d(TAG, "fetchTaboolaRecommendations");

        final LockerActivity activity = LockerActivity.getCurrentActivity();
        // Without a current activity and its window manager no request is made and
        // onFinishUpdating is not called.
        if (activity == null || activity.getWindowManager() == null) {
            return;
        }
        Point dimensions = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(dimensions);

        // Thumbnails are half the screen width by a sixth of its height; a 1080 by 1920 screen
        // asks for 540 by 320.
        final PlacementRequest placementRequest =
                new PlacementRequest(placementName, 4).setThumbnailSize(dimensions.x / 2,
                dimensions.y / 6);
        // The request URL is the feed URL with the partner name added as its last path segment.
        final RecommendationsRequest recommendationsRequest =
                new RecommendationsRequest(TaboolaPlugin.getRequestUrl(mTaboolaFeed.getURL()), "text");
        recommendationsRequest.addPlacement(placementRequest);

        RecommendationsManager.getInstance().fetchRecommendations(recommendationsRequest, new RecommendationsCallback() {
            @Override
            public void onResponse(RecommendationsResponse recommendationsResponse) {
                Logger.d(TAG, "onRecommendationsFetched:" + recommendationsResponse.getPlacements().values().size());
                // The placement is looked up by the same name that was requested.
                RecommendationList placement = recommendationsResponse.getPlacements().get(placementName);
                onRecommendationsFetched(placement);
                mTaboolaFeed.setLastUpdateTime(System.currentTimeMillis());
                onFinishUpdating(true);
                // The impression, or the no-data event on failure, is reported once per slide and
                // then disarmed.
                if (mReportImpression) {
                    GA.getInstance(mContext).reportPluginImpression(getPluginId());
                    mReportImpression = false;
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Logger.i(TAG, "onRecommendationsFailed", throwable);
                onFinishUpdating(false);
                if(mReportImpression) {
                    GA.getInstance(mContext).reportPluginNoData(getPluginId());
                    mReportImpression = false;
                }
            }
        });
    }

    @Override
    public void onInterstitialStateChange(@NonNull final AdWrapper adWrapper, @NonNull final AdWrapper.IInterstitialsStateListener.AdState state) {
        super.onInterstitialStateChange(adWrapper, state);
        // STARTED has no break and falls through into ABOUT_TO_SHOW, so after rescheduling the
        // timeout it also sets up the overlay.
        switch (state) {
            case STARTED:
                mIntestitialShow.set(false);
                mHandler.removeCallbacks(mRemoveLoadingAnimationTask);
                int loadingTimeoutSeconds = adWrapper.getLoadingTimeoutSeconds();
                mRemoveLoadingAnimationTask.setDelaySeconds(loadingTimeoutSeconds);
                // The timeout task runs 100 ms after the ad's loading timeout, so a 5 second
                // timeout fires at 5100 ms; removing it first keeps one pending copy.
                mHandler.postDelayed(mRemoveLoadingAnimationTask, loadingTimeoutSeconds * 1000L + 100L);
            case ABOUT_TO_SHOW:
                boolean animationEnabled = adWrapper.isLoadingAnimationEnabled();
                // The overlay view is looked up again if the field is still null.
                if (mInterstitialLoadingView == null) {
                    mInterstitialLoadingView = mMainLayout.findViewById(R.id.taboola_interstitial_loading_view);
                    mInterstitialLoadingView.bringToFront();
                }
                // Hidden first and shown again only when the ad enables a loading animation.
                mInterstitialLoadingView.setVisibility(View.GONE);
                if (animationEnabled) {
                    mInterstitialLoadingView.setVisibility(View.VISIBLE);
                }
                break;
            case SHOWN:
                // Marks the ad as shown, cancels any pending opener and timeout, and hides the
                // overlay after 300 ms; the held item then opens on the next onResume.
                mIntestitialShow.set(true);
                mHandler.removeCallbacks(handleNotificationClickRunnable);
                mHandler.removeCallbacks(mRemoveLoadingAnimationTask);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialLoadingView != null) {
                            mInterstitialLoadingView.setVisibility(View.GONE);
                        }
                    }
                },300);

                break;
            case FAILED:
                mHandler.removeCallbacks(mRemoveLoadingAnimationTask);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialLoadingView != null) {
                            mInterstitialLoadingView.setVisibility(View.GONE);
                        }
                    }
                }, 300);

                // After a failed ad with a reader attached, the notification item opens 500 ms
                // later, replacing any pending copy of the opener.
                if (mReaderAttached) {
                    mHandler.removeCallbacks(handleNotificationClickRunnable);
                    mHandler.postDelayed(handleNotificationClickRunnable, 500);
                }

                break;
            case FINISHED:
                // After 300 ms the views are redrawn and refreshed, and the flag is set so the
                // next onResume opens any held notification item.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMainLayout.invalidate();
                        mStarterContainer.invalidate();

                        updateAll();
                        mIntestitialShow.set(true);
                    }
                }, 300);

                break;
        }
    }

    /**
     * All view changes go through mHandler. Success hides the no-connection view; failure hides it
     * while rows remain, and with no rows clears the list and shows it.
     */
    private void onFinishUpdating(final boolean success) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mAnimatedImageView != null) {
                    mAnimatedImageView.setVisibility(View.GONE);
                }
                if (mNoConnectionView != null) {
                    if (success) {
                        mNoConnectionView.setVisibility(View.GONE);
                    } else {
                        if (mAdapter.getItemCount() > 0) {
                            mNoConnectionView.setVisibility(View.GONE);
                        } else {
                            mAdapter.clear();
                            mNoConnectionView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens the held notification item: soft-pauses the activity, then after one more handler post
     * and a further 300 ms refreshes all views and opens the item in the activity captured here.
     * It clears the item and sets mNeedToLoadFeed so onResume fetches the feed afterwards.
     */
    private Runnable handleNotificationClickRunnable = new Runnable() {
        @Override
        public void run() {
            final LockerActivity activity = LockerActivity.getCurrentActivity();
            if (mReader != null && activity != null && mNotificationRecommendation != null) {

                Logger.d(TAG, "handleNotificationClickRunnable");
                activity.softPause(!activity.isPaused());


                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A second queued run finds the item already cleared and stops, so
                                // each held item opens at most once.
                                if (mNotificationRecommendation == null) {
                                    return;
                                }
                                updateAll();
                                mNotificationRecommendation.openItem(activity);
                                mNotificationRecommendation = null;
                                mNeedToLoadFeed = true;
                            }
                        }, 300);
                    }
                });
            }
        }
    };

    @Override
    public EnrichedInformation getEnrichedInformation() {

        // Rebuilt on every call; the link is the description URL string followed by the locale's
        // language code, such as en.
        setEnrichedInformation(new EnrichedDrawerData.Builder()
                .starterEnrichedImageResource(R.drawable.logo_taboola)
                .starterEnrichedTextResId(R.string.promoted_by)
                .starterEnrichedTextColor("#A4A4A4")
                .starterEnrichedTextSize(14.0F)
                .starterEnrichedTextLink(mContext.getString(R.string.taboola_enriched_description_url) +
                mContext.getResources().getConfiguration().locale.getLanguage()).build());

        return super.getEnrichedInformation();
    }

    private static String getDistributionPartner() {
        // Read from customization settings only while the cache is null or empty; the default
        // string is used when the key is missing.
        if (TextUtils.isEmpty(DistributionPartner)) {
            final com.evririo.lockscreen.plugins.PluginPreferences customizationManager = CustomizationManager.getInstance(Application.getInstance());
            DistributionPartner = customizationManager.getString("distribution_partner", "<unknown>");
        }
        return DistributionPartner;
    }

    public static String getPlacementName() {
        final String res = getDistributionPartner();
        Logger.d(TAG, "getPlacementName: " + res);
        return res;
    }

    public static String getRequestUrl(String url) {
        String res;
        // Exactly one separator ends up between URL and name: a URL ending in a slash gets the
        // name directly, any other gets a slash first.
        if (url.endsWith("/")) {
            res = url + getDistributionPartner();
        } else {
            res = url + "/" + getDistributionPartner();
        }
        Logger.d(TAG, "getRequestUrl: " + res);
        return res;
    }

    /**
     * A single instance is reused; STARTED sets its delay before each scheduling.
     */
    private final RemoveLoadingAnimationTask mRemoveLoadingAnimationTask = new RemoveLoadingAnimationTask();

    // Hides the interstitial loading view and cancels the ad load after a timeout.
    private class RemoveLoadingAnimationTask implements Runnable {
        /**
         * Timeout in seconds, last set by the STARTED state.
         */
        int delaySeconds;

        public void setDelaySeconds(int delaySeconds) {
            this.delaySeconds = delaySeconds;
        }

        @Override
        public void run() {
            if (mMainLayout != null && mInterstitialLoadingView != null) {
                mInterstitialLoadingView.setVisibility(View.GONE);
            }
            // The cancel reason is the timeout in milliseconds as text, so 5 seconds gives 5000.
            String reason = Long.toString(delaySeconds * 1000L);
            cancelLoadingAd(reason, AbstractPlugin.CancelReason.TIMEOUT);
        }
    }
}
