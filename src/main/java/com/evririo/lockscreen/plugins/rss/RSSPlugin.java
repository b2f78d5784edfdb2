/*
 * Shows each enabled RSS feed from an RssFeedCache as one screen of a lockscreen slider, with an
 * optional extra screen at the end for adding feeds. When the cache reports a change,
 * initializeFromSettings rebuilds a title-sorted feed list, an id map and one FeedObserver per
 * feed, then swaps them in under a lock. update and onSlide start a feed refresh. When it ends,
 * the feed's FeedObserver builds a child provider, records the update time and notifies the
 * slider. getChild then returns that provider's view, or a loading view if there is none yet.
 * Screen indices are positions in the sorted feed list, so initializeFromSettings must run before
 * any screen is requested.
 */
package com.evririo.lockscreen.plugins.rss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.plugins.AnimatedChildProvider;
import com.evririo.lockscreen.plugins.ConnectionState;
import com.evririo.lockscreen.plugins.DrawablePair;
import com.evririo.lockscreen.plugins.EnrichedInformation;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.INotification;
import com.evririo.lockscreen.plugins.PluginViewFactory;
import com.evririo.lockscreen.plugins.ValueHolder;
import com.evririo.lockscreen.plugins.controller.RssPluginId;
import com.evririo.lockscreen.plugins.rss.feedAbstract.FeedContent;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;
import com.evririo.lockscreen.plugins.rss.serverRSS.RssFeedCache;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.statistics.TimeUtils;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.sliderPlugin.PluginSliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.scroller.ListChild;
import com.evririo.lockscreen.ui.sliderPlugin.scroller.RefreshScroll;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.brilerex.plugin.MainWebViewActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen index i is the i-th enabled feed by title, and index mFeeds.size() is the add-more
 * screen. The cache's change callback lands in onChange.
 */
public class RSSPlugin extends AbstractPlugin implements IRssPlugin, RssFeedCache.RssChangeListener {
    public static final String PACKAGE_NAME = "com.evririo.lockscreen.plugins.rss";
    /**
     * The search id and the market filter both equal the package name.
     */
    public static final String RSS_PLUGIN_SEARCH_ID = PACKAGE_NAME;
    private static final String MARKET_RSS_PLUGIN_FILTER = PACKAGE_NAME;
    /**
     * Static, so it is shared by every RSSPlugin instance: one impression report within the last
     * second blocks reports from all drawers.
     */
    public static long lastTime = 0;
    protected Drawable mIcon;
    private final String TAG;
    private final int mNameResourceId;
    private final int mDescriptionResourceId;
    /**
     * Child providers keyed by feed package name, filled only by FeedObserver after a successful
     * load.
     */
    private Map<String, AnimatedChildProvider> mChilds;
    private List<RssFeed> mFeeds;
    /**
     * Same feeds as mFeeds, keyed by package name; FeedObserver finds its feed here by package.
     */
    private Map<String, RssFeed> mFeedsById = null;
    /**
     * Per package, the time of the last successful child creation. It feeds the "last update"
     * text, and a missing or non-positive entry makes the next child animate in.
     */
    private Map<String, Long> mUpdateDates;
    /**
     * One observer per package name, each attached as a listener to its feed.
     */
    private Map<String, FeedObserver> mObservers;
    /**
     * One shared store of per-screen article counts and timestamps, returned for every screen.
     */
    private ArticleCountStore mNotification = new ArticleCountStore();
    private Typeface tfSourceProIt;
    /**
     * The last screen that was reported as displayed and whether it is currently displayed.
     * -1 means, that there was no last screen.
     */
    private AtomicInteger lastScreen = new AtomicInteger(-1);
    private AtomicBoolean lastIsDisplayed = new AtomicBoolean(false);

    private int mIconResourceId;
    private final Intent mSettingIntent;
    private final boolean mIsAddMoreEnabled;
    /**
     * The drawer id, used as plugin id, plugin index, sort key in compareTo and log tag suffix.
     */
    private final int mPluginId;
    /**
     * Builds a fresh add-plugin child each time it is asked.
     */
    private final AnimatedChildProvider mAddPluginChild;
    /**
     * UI thread handler; onChange posts notifyChanged through it.
     */
    private final Handler handler;
    /**
     * Source of all feeds for this drawer; getAllRssFeeds reads from it on every call.
     */
    private RssFeedCache mCachedRSS;

    /**
     * Constructor for RSS plugin.
     * 
     * @param context context in which plugin created
     * @param drawerId id of the plugin's drawer
     * @param nameResourceId name of plugin
     * @param descResourceId description of plugin
     * @param iconResourceId icon for plugin
     * @param settingIntent intent to run on setting clicked
     * @param isAddMoreEnabled show add more in slider?
     * @param isAllowByDefault whether the plugin is allowed by default
     * @param isVisibleInSettingsByDefault preference for plugin in settings
     * @param sliderIcon icon for plugin in slider
     */
    public RSSPlugin(Context context,
                     int drawerId,
                     int nameResourceId,
                     int descResourceId,
                     int iconResourceId,
                     Intent settingIntent,
                     boolean isAddMoreEnabled,
                     boolean isAllowByDefault,
                     boolean isVisibleInSettingsByDefault,
                     DrawablePair sliderIcon) {
        super(context, sliderIcon);

        // The drawer id in the tag keeps log lines of several RSS drawers apart.
        TAG = RSSPlugin.class.getSimpleName() + drawerId;
        mNameResourceId = nameResourceId;
        mDescriptionResourceId = descResourceId;
        mIconResourceId = iconResourceId;
        mSettingIntent = settingIntent;
        mIsAddMoreEnabled = isAddMoreEnabled;
        // mIsAllowByDefault and mIsVisible are not declared in this class, so they are inherited
        // fields set here.
        mIsAllowByDefault = isAllowByDefault;
        mIsVisible = isVisibleInSettingsByDefault;
        mPluginId = drawerId;
        mChilds = new HashMap<>();
        mUpdateDates = new HashMap<>();
        mFeeds = new ArrayList<>();
        mFeedsById = new HashMap<>();
        mObservers = new HashMap<>();
        mAddPluginChild = new AnimatedChildProvider() {

            @Override
            public AbstractAnimatedChild getAnimatedChild() {
                return getAddPluginChildForSlider();
            }
        };
        handler = ExecutorsController.INSTANCE.UI_THREAD;
        // Registering this plugin makes every cache change call onChange. mFeeds stays empty until
        // initializeFromSettings runs, so until then every screen index is out of range.
        mCachedRSS = new RssFeedCache(getContext(), drawerId);
        mCachedRSS.addListener(this);
    }

    /**
     * Indices outside the feed list, including the add-more screen, are ignored. A refresh runs
     * only if the plugin is enabled and either the user asked for it or the feed's expiration time
     * has passed. For example, a feed that expires in the future and isUserAction false return
     * early.
     */
    @Override
    public void update(int screen, boolean isUserAction) {
        if (screen >= 0 && screen < mFeeds.size()) {
            RssFeed feed = mFeeds.get(screen);

            boolean isExpired = System.currentTimeMillis() >= feed.getExpirationTime();
            boolean isUpdateRequested = isUserAction || isExpired;
            boolean isPluginActive = isEnabled();
            FeedContent content = feed.getContent(mContext);
            if (!isUpdateRequested || !isPluginActive) {
                Logger.d(TAG, "Ignoring update RSS request: " + feed.getPackageName());
                return;
            }

            // Only expired content is invalidated; a user refresh of fresh content keeps the
            // current items until new ones arrive.
            if (isExpired && content != null) {
                content.invalidate();
            }
            Logger.d(TAG, "updating RSS: " + feed.getPackageName());
            // The observer is attached, or its screen index updated, before startUpdate, so the
            // completion callback reaches the right screen.
            registerObserver(feed, screen, mObservers);
            feed.startUpdate();
        }
    }

    /**
     * Passes isUserAction false, so only expired feeds actually refresh.
     */
    public void updateAll() {
        if (isEnabled()) {
            for (int i = 0; i < mFeeds.size(); i++) {
                update(i, false);
            }
        }
    }

    @Override
    public INotification getNotification(int screen) {
        return mNotification;
    }

    @Override
    public void unlock(int screen) {
        // do nothing
    }

    /**
     * With 3 enabled feeds the slider count is 4 when add-more is on and 3 otherwise; other view
     * types get 3, and a disabled plugin gets 0.
     */
    @Override
    public int getScreenCount(LockerActivity.PluginViewType aForType) {
        int result = 0;
        if (isEnabled()) {
            result = mFeeds.size();
            if (aForType == LockerActivity.PluginViewType.Slider && isAddMoreEnabled())
                ++result;
        }
        return result;
    }

    @Override
    public boolean isAddMoreEnabled() {
        return mIsAddMoreEnabled;
    }

    @Override
    public void updatePluginState() {
        super.updatePluginState();
        initializeFromSettings();
    }

    @Override
    public String getName() {
        return getContext().getString(mNameResourceId);
    }

    @Override
    public String getDescription() {
        return getContext().getString(mDescriptionResourceId);
    }

    @Override
    public void notifyChanged() {
    }

    /**
     * Settings are offered only if feeds can be added or there is a choice between at least two
     * visible feeds; otherwise this returns null.
     */
    @Override
    public Intent getSettingsIntent() {
        if (isAddMoreEnabled() || getAllVisibleRssFeeds().size() > 1) {
            return mSettingIntent;
        }

        return null;
    }

    /**
     * Works on a copy from the cache, so filtering never changes the cache's list.
     */
    @NonNull
    private Collection<RssFeed> getAllVisibleRssFeeds() {
        Collection<RssFeed> result = new ArrayList<>();
        Collection<RssFeed> feeds = getAllRssFeeds(getContext());
        for (RssFeed rssFeed : feeds) {
            if (rssFeed.isVisible()) {
                result.add(rssFeed);
            }
        }
        return result;
    }

    /**
     * Snapshots state under the lock, computes the new feed set without holding it, then swaps all
     * five collections in one locked block. The slow work therefore never blocks readers, and
     * readers that lock see a consistent set.
     */
    @Override
    public void initializeFromSettings() {

        List<RssFeed> oldValues;
        Map<String, RssFeed> oldMapById;
        Map<String, FeedObserver> oldObservers;
        Map<String, AnimatedChildProvider> oldChildren;
        Map<String, Long> oldUpdateDates;

        synchronized (this) {
            // Article counts are cleared because screen indices may shift after re-sorting.
            mNotification.clearAll();
            oldValues = Lists.newArrayList(mFeeds);
            oldMapById = Maps.newHashMap(mFeedsById);
            oldObservers = Maps.newHashMap(mObservers);
            oldChildren = Maps.newHashMap(mChilds);
            oldUpdateDates = Maps.newHashMap(mUpdateDates);
        }

        List<RssFeed> currentFeeds = new ArrayList<>(getEnabledRSS(getContext()));
        // Observers are kept by package name; those of feeds that are no longer enabled are
        // detached from their feed and dropped.
        for (RssFeed feed : oldValues) {
            if (!currentFeeds.contains(feed) && oldObservers.containsKey(feed.getPackageName())) {
                feed.removeListener(oldObservers.remove(feed.getPackageName()));
            }
        }
        // These retainAll calls depend on RssFeed equality. Removing values through a map's
        // values() view also removes their entries, so feeds that are no longer enabled drop out
        // of the id map.
        oldValues.retainAll(currentFeeds);
        oldMapById.values().retainAll(currentFeeds);

        Map<String, AnimatedChildProvider> newChilds = new HashMap<>();
        Map<String, Long> newUpdateDates = new HashMap<>();

        // A child, and its update date, survives only while its package still maps to an enabled
        // feed. For a dropped package, oldMapById.get returns null, and contains(null) is false.
        for (String key : oldChildren.keySet()) {
            if (currentFeeds.contains(oldMapById.get(key))) {
                newChilds.put(key, oldChildren.get(key));
                newUpdateDates.put(key, oldUpdateDates.get(key));
            }
        }

        // The old list then holds the surviving old instances, and the newly enabled feeds are
        // appended. For example, old [A,B] and current [B,C] retain to [B], the new part is [C],
        // and the merged list is [B,C] with the old B object kept.
        currentFeeds.removeAll(oldValues);
        oldValues.addAll(currentFeeds);

        // Screens follow this order. String.compareTo is case-sensitive, so "Zeta" sorts before
        // "alpha", and a null title would throw.
        Collections.sort(oldValues, new Comparator<RssFeed>() {

            @Override
            public int compare(RssFeed lhs, RssFeed rhs) {
                return compareFeeds(lhs, rhs);

            }

            public int compareFeeds(RssFeed lhs, RssFeed rhs) {
                // Asserts only run when assertions are enabled.
                assert lhs != null;
                assert rhs != null;
                String lhsTitle = lhs.getTitle();
                String rhsTitle = rhs.getTitle();
                return lhsTitle.compareTo(rhsTitle);
            }
        });

        // Each feed's observer gets its new position: an existing one only has its screen updated,
        // and a new one is created and attached. Newly enabled feeds are added to the id map.
        int i = 0;
        for (RssFeed feed : oldValues) {
            registerObserver(feed, i++, oldObservers);
            oldMapById.put(feed.getPackageName(), feed);
        }

        synchronized (this) {
            mChilds = newChilds;
            mUpdateDates = newUpdateDates;
            mFeeds = oldValues;
            mFeedsById = oldMapById;
            mObservers = oldObservers;
        }
    }

    /**
     * Returns those of all RSS feeds that are enabled.
     * 
     * @return list of enabled RSS entries
     */
    private List<RssFeed> getEnabledRSS(Context context) {
        List<RssFeed> result = new ArrayList<>();
        Collection<RssFeed> feeds = getAllRssFeeds(context);
        for (RssFeed feed : feeds) {
            if (feed.isEnabled()) {
                result.add(feed);
            }
        }
        return result;
    }

    /**
     * Keeps at most one observer per package, so a feed never gets the same kind of listener
     * attached twice.
     */
    private void registerObserver(RssFeed entry, int i, Map<String, FeedObserver> observers) {
        String packageName = entry.getPackageName();

        if (observers.get(packageName) == null) {
            FeedObserver observer = new FeedObserver(packageName, i);
            observers.put(packageName, observer);
            entry.addListener(observer);
        } else {
            observers.get(packageName).setScreen(i);
        }
    }

    /**
     * Works on the live mObservers map, not on a snapshot.
     */
    private void unregisterObserver(RssFeed entry) {
        FeedListener observer = mObservers.get(entry.getPackageName());
        if (observer != null) {
            entry.removeListener(observer);
            mObservers.remove(entry.getPackageName());
        }
    }

    /**
     * Listens to one feed, found by package name in mFeedsById, and reports for the screen index
     * it currently holds.
     */
    private class FeedObserver implements FeedListener {
        private String feedPackage;
        private int screen;

        /**
         * Creates the observer
         * 
         * @param feedPackage the feed for which the observer will be created
         */
        public FeedObserver(String feedPackage, int screen) {
            this.feedPackage = feedPackage;
            this.screen = screen;
        }

        /**
         * Updates its screen field
         * 
         * @param screen the new screen
         */
        public void setScreen(int screen) {
            this.screen = screen;
        }

        /**
         * If the screen index is out of range, for example after the list shrank, it returns
         * without notifying. A null child still notifies success but leaves the old child and
         * update date in place. On failure nothing is rebuilt, and failure is reported for the
         * screen.
         */
        @Override
        public void onChange(boolean success) {
            if (success) {
                RssFeed feed = mFeedsById.get(feedPackage);
                AnimatedChildProvider child = createChild(feed);

                if (screen >= 0 && screen < mFeeds.size()) {
                    if (child != null) {
                        mChilds.put(feed.getPackageName(), child);
                        mUpdateDates.put(feed.getPackageName(), System.currentTimeMillis());
                    }
                } else {
                    return;
                }
                notifyOnFinish(screen, true);
            } else {
                notifyOnFinish(screen, false);
            }
        }

        /**
         * The factory method to lazy create the child of the slider only in the respective updated screen
         * 
         * @param feed the feed for which the child is generated
         * @return the child or null if it can't be generated
         */
        private AnimatedChildProvider createChild(RssFeed feed) {
            if (feed == null) {
                return null;
            }

            final FeedContent feedContent = feed.getContent(getContext());
            if (!feed.isLoaded() || feedContent == null) {
                return null;
            }

            // The count of items newer than the timestamp stored for this screen becomes the
            // notification count, together with the feed's config update time.
            int from = feedContent.countItemsSince(mNotification.getTimestamp(screen));
            long configUpdateTS = feedContent.getConfigUpdateTime();
            mNotification.update(screen, from, configUpdateTS);
            // Loaded content with zero items shows a loading view instead of an empty list.
            if (feedContent.getCount() == 0) {
                return new AnimatedChildProvider() {

                    @Override
                    public AbstractAnimatedChild getAnimatedChild() {
                        View loadingView = PluginViewFactory.createLoadingView(getContext());
                        return new PluginSliderChild(getContext(), loadingView);
                    }
                };

            } else {
                // Only a feed's first child animates in; once an update date is recorded, later
                // children appear without animation.
                Long dateLong = mUpdateDates.get(feed.getPackageName());
                final boolean animateInitially = dateLong == null || dateLong <= 0;
                final ValueHolder<ConnectionState> connectionState = feed.getConnectionState();
                return new AnimatedChildProvider() {

                    // Per provider, so only the first view built from it animates, even if
                    // getAnimatedChild is called again.
                    boolean animateIn = animateInitially;

                    @Override
                    public AbstractAnimatedChild getAnimatedChild() {
                        // A new ListChild is built on each call. Its refresh reads the observer's
                        // screen field when it fires, so it uses the index as updated by
                        // re-sorting, and isUserAction true forces the fetch.
                        ListChild liveScreenListChild = new ListChild(getContext(),
                                0,
                                new RefreshScroll.RefreshListener() {

                                    @Override
                                    public void refresh() {
                                        RSSPlugin.this.update(screen, true);
                                    }
                                },
                                connectionState,
                                ContextCompat.getColor(getContext(), R.color.slider_bkg_rss));
                        liveScreenListChild.setAdapter(feedContent);

                        liveScreenListChild.setPluginScrolling(true);
                        if (animateIn) {
                            animateIn = false;
                            liveScreenListChild.startInAnimation();
                        }
                        return liveScreenListChild;
                    }
                };
            }
        }
    };

    /**
     * Detaches this plugin's observers from their feeds when the plugin is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        // clean up observers
        for (RssFeed entry : mFeeds) {
            unregisterObserver(entry);
        }
        super.finalize();
    }

    /**
     * Gets the title of the feed at given position in the slider.
     *
     * @param screen
     *            The position, in the slider, of the feed whose title is returned
     * @return The title of the feed at given position
     */
    @Override
    public String getScreenInfo(int screen) {
        String info = null;

        // Index mFeeds.size() is the add-more screen and gets its description text; higher indices
        // get null.
        if (screen < mFeeds.size()) {
            info = mFeeds.get(screen).getTitle();
        } else if (screen == mFeeds.size()) {
            info = getContext().getString(R.string.add_new_plugin_slider_description_text);
        }

        return info;
    }

    /**
     * Returns null for the add-more screen and any out-of-range index.
     */
    public String getScreenId(int screen) {
        return screen >= 0 && screen < mFeeds.size() ? mFeeds.get(screen).getPackageName() : null;
    }

    @Override
    public void onScreenDisplayStatusChange(int screen, boolean isDisplaying) {
        // Only the becoming-visible event is handled: it clears the screen's page counts, then
        // reports an impression when at least a second has passed and the screen changed. Because
        // of short-circuiting, lastScreen is not updated within that second. For example, going
        // from 0 to 1 within a second reports nothing, and lastScreen stays 0.
        if (isDisplaying) {
            super.onScreenDisplayStatusChange(screen, isDisplaying);
            mNotification.clearPages(screen);

            if (TimeUtils.hasElapsedSecond(lastTime) && lastScreen.getAndSet(screen) != screen) {
                lastTime = System.currentTimeMillis();
                String packageName = getScreenId(screen);
                GA.getInstance(getContext()).reportPluginImpressionWithExtra(getPluginId(), packageName);
            }
        }
    }

    /**
     * Returns the field itself, not a copy; initializeFromSettings replaces it, so a held
     * reference can go stale.
     */
    public List<RssFeed> getRssFeeds() {
        return mFeeds;
    }

    /**
     * Returns the additional description for the given plugin screen
     * 
     * @param screen the index of the screen for which the data will be retrieved
     * @return the additional description
     */
    @Override
    public String getScreenDescription(int screen) {
        // The add-more screen has no description. A feed not yet loaded passes a null timestamp to
        // getLastUpdateText.
        if (screen == mFeeds.size()) {
            return null;
        }

        Long timestamp = null;
        if (mUpdateDates != null && (screen >= 0 && screen < mFeeds.size())) {
            timestamp = mUpdateDates.get(mFeeds.get(screen).getPackageName());
        }
        return PluginViewFactory.getLastUpdateText(getContext(), timestamp);
    }

    /**
     * @param screenNumber the active screen
     * @param aForType the type of the view
     * @return the respective child for the screen, or a loading child if none is ready yet.
     */
    @Override
    public AbstractAnimatedChild getChild(int screenNumber, LockerActivity.PluginViewType aForType) {
        if (screenNumber == mFeeds.size()) {
            return mAddPluginChild.getAnimatedChild();
        }

        // Any index other than the add-more one indexes the feed list directly, so it must lie
        // between 0 and mFeeds.size() - 1.
        RssFeed feed = mFeeds.get(screenNumber);

        AnimatedChildProvider provider = mChilds.get(feed.getPackageName());
        if (provider != null) {
            AbstractAnimatedChild child = provider.getAnimatedChild();
            if (child != null) {
                return child;
            }
        }

        return makeLoadingChild(feed.getTitle(),
                                screenNumber,
                                aForType,
                                feed.getConnectionState(),
                                getContext());
    }

    /**
     * Makes a child that represents loading state
     * 
     * @param rssName RSS name
     * @param screenNumber the position of the RSS in list
     * @param aForType the type of the view
     * @param connectionState RSS connection state
     * @param context the context
     * @return Animation view, which is the loading progress bar
     */
    @Override
    protected AbstractAnimatedChild makeLoadingChild(String rssName,
                                                     int screenNumber,
                                                     LockerActivity.PluginViewType aForType,
                                                     ValueHolder<ConnectionState> connectionState,
                                                     Context context) {
        // The loading child carries the feed's connection state and the R.id.loading id.
        AbstractAnimatedChild child = wrapDefaultChild(PluginViewFactory.createSliderChild(getContext()), connectionState, context, screenNumber);
        child.setId(R.id.loading);
        return child;

    }

    /**
     * Dispatches intent to start Google Play at the page with the given search id.
     */
    private static void openGooglePlayAtSearchId(String id) {
        Application application = Application.getInstance();
        // With data disallowed the user gets a no-network toast instead of the market.
        if (!ConnectivityStateReceiver.getInstance().isDataAllowed()) {
            Toast.makeText(application, application.getString(R.string.connection_state_no_network), Toast.LENGTH_SHORT)
                    .show();
        } else {
            Intent rssMarketSearchIntent = AppUtils.getSearchInMarketIntent2(application, id);
            application.startActivity(rssMarketSearchIntent);
        }
    }

    private PluginSliderChild getAddPluginChildForSlider() {
        // Each call inflates a new view with its own click handler.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.add_plugin_item, null);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Three outcomes: no data gives a toast; the market_use_apk preference parsing as
                // true opens a market search; otherwise a URL is built in the background and
                // opened when done.
                if (!ConnectivityStateReceiver.getInstance().isDataAllowed()) {
                    Toast.makeText(getContext(),
                                   getContext().getString(R.string.connection_state_no_network),
                                   Toast.LENGTH_SHORT).show();
                } else if (Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getString("market_use_apk", Application.getInstance().getResources().getString(R.string.config_customization_APK_USE_MARKET)))) {
                    openGooglePlayAtSearchId(RSSPlugin.MARKET_RSS_PLUGIN_FILTER);
                } else {
                    ExecutorsController.INSTANCE.executeTask(new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            return loadMarketUrl(params);
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            openMarketUrl(result);
                        }

                        /**
                         * Loads URL for market, add transport parameters.
                         */
                        protected String loadMarketUrl(Void... params) {
                            // The URL comes from the marketPluginsUrl preference, with a config
                            // string as fallback.
                            String marketUrl = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("marketPluginsUrl", Application.getInstance().getResources().getString(R.string.config_customization_MARKET_URI));

                            // Identity, plugin, RSS, version and host-plugin parameters are added
                            // only when opt-out is Boolean.FALSE; in any other case the bare URL
                            // is returned.
                            if (IdentityManager.getInstance().getOptOut() == Boolean.FALSE) {
                                Uri.Builder buildUpon = Uri.parse(AppUtils.appendCommonParams(mContext, marketUrl)).buildUpon();

                                List<NameValuePair> params2 = IdentityManager.getInstance().getTransportParams();
                                for (NameValuePair nameValuePair : params2) {
                                    buildUpon.appendQueryParameter(nameValuePair.getName(), nameValuePair.getValue());
                                }

                                Uri market = buildUpon.build();
                                // The appenders run in this order, with "&" placed between groups,
                                // and host_plugin is set to the default RSS plugin id.
                                marketUrl = AppUtils.appendPluginNames(market.toString() + "&")
                                        + "&";
                                marketUrl = AppUtils.appendVersionParams(AppUtils.appendRssFeeds(mContext, marketUrl)
                                        + "&")
                                        + "&host_plugin="
                                        + RssPluginId.DEFAULT.getId();
                                marketUrl = AppUtils.appendFeedsInPlugin(mContext, marketUrl, RssPluginId.DEFAULT.getId());
                            }
                            return marketUrl;
                        }

                        /**
                         * Opens market URL in browser or InApp browser
                         * 
                         * @param marketUrl Market URL
                         */
                        protected void openMarketUrl(String marketUrl) {
                            // Called from onPostExecute, so the intent is built and dispatched on
                            // the UI thread.
                            super.onPostExecute(marketUrl);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(marketUrl));
                            // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a
                            // non-activity context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Boolean isInAppBrowser = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("marketUseInAppBrowser", getContext().getResources().getString(R.string.config_customization_MARKET_USE_IN_APP_BROWSER)));

                            // With the in-app browser preference on, the intent goes explicitly to
                            // MainWebViewActivity with this class's name as sender extra;
                            // otherwise it stays an implicit VIEW intent.
                            if (isInAppBrowser) {
                                intent.putExtra(mContext.getResources().getString(R.string.in_app_browser_sender_param_name),
                                                RSSPlugin.class.getSimpleName());
                                intent.setClass(getContext(), MainWebViewActivity.class);
                            }

                            AppUtils.dispatchIntent(getContext(), intent);

                        }
                    }, new Void[0]);
                }
            }
        });
        TextView textView = (TextView)view.findViewById(R.id.default_screen_text);
        textView.setText(R.string.add_new_feed);
        textView.setTypeface(tfSourceProIt);
        return new PluginSliderChild(getContext(), view);
    }

    /**
     * All RSS feeds. Note: does not return null
     */
    @Override
    public Collection<RssFeed> getAllRssFeeds(Context context) {
        // Copies the cache's list, so callers may change the result, and a null list from the
        // cache yields an empty collection.
        List<RssFeed> rssFeeds = mCachedRSS.getFeeds();
        Collection<RssFeed> result = new ArrayList<>();
        if (rssFeeds != null) {
            result.addAll(rssFeeds);
        }
        return result;
    }

    /**
     * The rebuild runs on the calling thread; only notifyChanged is posted to the UI thread.
     */
    @Override
    public void onChange() {
        initializeFromSettings();
        handler.post(new Runnable() {

            @Override
            public void run() {
                notifyChanged();
            }
        });
    }

    /**
     * Adds to the cache's listeners rather than replacing one, so several listeners can be active.
     */
    public void setListener(RssFeedCache.RssChangeListener listener) {
        mCachedRSS.addListener(listener);
    }

    public void removeListener(RssFeedCache.RssChangeListener listener) {
        mCachedRSS.removeListener(listener);
    }

    @Override
    public Integer getPluginIndex() {
        return mPluginId;
    }

    /**
     * @see com.evririo.lockscreen.plugins.AbstractPlugin#onSlide(int)
     */
    @Override
    public void onSlide(int screenNumber) {
        super.onSlide(screenNumber);
        List<Integer> adjacentScreens = getAdjacentScreens(screenNumber);
        for (Integer integer : adjacentScreens) {
            update(integer, false);
        }
    }

    @Override
    protected List<Integer> getAdjacentScreens(int baseScreenIndex) {
        // as RSS does not have neither previous nor subsequent screen
        // screen itself which equals to baseScreenIndex
        return ImmutableList.of(baseScreenIndex);
    }

    /**
     * @see com.evririo.lockscreen.plugins.AbstractPlugin#getLastConnectionState(int)
     */
    @Override
    protected ConnectionState getLastConnectionState(int screenIndex) {
        // The add-more screen and higher indices fall back to the superclass state.
        if (screenIndex >= mFeeds.size()) {
            return super.getLastConnectionState(screenIndex);
        }
        return mFeeds.get(screenIndex).getConnectionState().getValue();
    }

    @Override
    public boolean isDrawerWithChildren() {
        return true;
    }

    /**
     * @see com.evririo.lockscreen.plugins.AbstractPlugin#compareTo(com.evririo.lockscreen.plugins.ILockScreenPlugin)
     */
    @Override
    public int compareTo(ILockScreenPlugin another) {
        if (!(another instanceof RSSPlugin)) {
            return super.compareTo(another);
        }
        RSSPlugin plugin = (RSSPlugin)another;
        return Integer.valueOf(mPluginId).compareTo(Integer.valueOf(plugin.mPluginId));
    }

    /**
     * @see com.evririo.lockscreen.plugins.AbstractPlugin#onCollapse(com.evririo.lockscreen.ui.sliderPlugin.SliderChild)
     */
    @Override
    public void onCollapse(SliderChild presenter) {
        // Resetting lastScreen lets the next displayed screen report an impression again, still
        // subject to the one-second limit.
        super.onCollapse(presenter);
        lastScreen.set(-1);
        lastIsDisplayed.set(false);
    }

    @Override
    public int getId() {
        return mPluginId;
    }

    @NonNull
    @Override
    public Drawable getDefaultSettingsIcon() {
        return PreloadedDrawables.getDrawable(getContext().getResources()
                                                          .getString(R.string.drawable_rss_icon));
    }

    public EnrichedInformation getEnrichedDesciption(int screen) {
        // Returns null for negative or out-of-range screens, including the add-more screen.
        return screen >= 0 && mFeeds.size() > screen ? mFeeds.get(screen).getEnrichedInformation() : null;
    }

    @Override
    public boolean setEnabled(boolean isChecked) {
        // Only when the superclass accepts the change are visible feeds toggled, and only those
        // already enabled in settings; feeds disabled there stay as they are.
        boolean result = super.setEnabled(isChecked);
        if (result) {
            for (RssFeed rssFeed : getAllVisibleRssFeeds()) {
                if (rssFeed.isEnabledInSettings()) {
                    rssFeed.setEnabled(isChecked);
                }
            }
        }
        return result;
    }
}
