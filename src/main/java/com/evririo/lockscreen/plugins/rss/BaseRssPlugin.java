/*
 * Keeps the list of feeds the user has enabled, sorted by title, with one slider screen per feed.
 * The list is rebuilt from an RssFeedCache bound to the plugin id, both on initializeFromSettings
 * and whenever the cache calls onChange. Subclasses supply the screen views through
 * initializeLayout, getMainLayout and destroyLayout. Enabling or disabling the plugin builds or
 * tears down that layout on the UI thread. The layout is then attached to the animated child, as
 * it also is after every expand.
 */
package com.evririo.lockscreen.plugins.rss;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.view.View;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.DrawablePair;
import com.evririo.lockscreen.plugins.INotification;
import com.evririo.lockscreen.plugins.ReaderPlugin;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;
import com.evririo.lockscreen.plugins.rss.serverRSS.RssFeedCache;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * RSS plugin base implementation. Contains main functionality for retrieving plugin's feeds.
 */
public abstract class BaseRssPlugin extends ReaderPlugin implements IRssPlugin, RssFeedCache.RssChangeListener {

    /**
     * Only read by isRestoreStateEnabled and written by setRestoreState; starts false.
     */
    private boolean mIsRestoredStateEnabled = false;
    private final int mPluginId;
    private final int mNameResourceId;
    private final int mDescriptionResourceId;

    private final Intent mSettingIntent;

    private final boolean mIsAddMoreEnabled;

    /**
     * Bound to this plugin's id; the constructor registers the plugin as its listener, so cache
     * changes arrive through onChange.
     */
    private RssFeedCache mCachedRSS;
    protected Parcelable mState;

    /**
     * Starts empty, so getScreenCount is 0 until the first initializeFromSettings; afterwards it
     * is replaced as a whole, never edited in place.
     */
    protected List<RssFeed> mFeeds;

    public BaseRssPlugin(final Context context, final int pluginId, final int nameResourceId, final int descriptionResourceId,
                         final Intent settingIntent, final boolean addMoreEnabled,
                         final boolean allowByDefault, final boolean mIsVisible, DrawablePair drawablePair) {
        super(context, drawablePair);
        mPluginId = pluginId;
        mNameResourceId = nameResourceId;
        mDescriptionResourceId = descriptionResourceId;
        mSettingIntent = settingIntent;
        mIsAddMoreEnabled = addMoreEnabled;
        // These two flags live in the superclass and are set directly rather than passed to its
        // constructor.
        super.mIsAllowByDefault = allowByDefault;
        super.mIsVisible = mIsVisible;

        mFeeds = new ArrayList<>();
        // getContext() works here only because the super constructor has already run with the
        // context.
        mCachedRSS = new RssFeedCache(getContext(), pluginId);
        mCachedRSS.addListener(this);
    }

    protected abstract void initializeLayout();

    protected abstract View getMainLayout();

    protected abstract void destroyLayout();

    @Override
    @CallSuper
    public void onExpand(SliderChild sliderView) {
        super.onExpand(sliderView);
        ensureViewAdded();
    }

    /**
     * setView touches views, so it is posted to the UI thread; callers may be on any thread.
     */
    private void ensureViewAdded() {
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAnimatedChildWithView.setView(getMainLayout());
            }
        });
    }

    /**
     * Passes only screen index 0 to update, with the flag false.
     */
    public void updateAll() {
        update(0, false);
    }

    @Override
    public void onSlide(int pos) {
        super.onSlide(pos);
        // Updates each screen getAdjacentScreens reports for pos; pos itself is not passed to
        // update here.
        for (int adjacentPos : getAdjacentScreens(pos)) {
            update(adjacentPos, false);
        }
    }

    /**
     * Builds a fresh list of user-enabled feeds and sorts it by title with String.compareTo, which
     * is case-sensitive. For example, titles "news", "Art" and "Zed" sort to "Art", "Zed", "news",
     * because capitals have lower code points.
     */
    @Override
    public void initializeFromSettings() {
        // get enabled RSS chanels
        ArrayList<RssFeed> rssFeedsList = new ArrayList<>(getEnabledRSS(getContext()));
        // sort RSS chanels list
        Collections.sort(rssFeedsList, new Comparator<RssFeed>() {
            @Override
            public int compare(RssFeed rssFeed, RssFeed t1) {
                // These checks run only when assertions are enabled; a null title would still
                // throw NullPointerException in compareTo.
                assert null != rssFeed;
                assert null != t1;
                return rssFeed.getTitle().compareTo(t1.getTitle());
            }
        });
        // update list of RSS chanels used on bulding of RSS views
        synchronized (this) {
            mFeeds = rssFeedsList;
        }
    }

    @Override
    public INotification getNotification(final int screen) {
        return null;
    }

    @Override
    public void unlock(final int screen) {

    }

    public void onResetPluginState() {

    }

    @Override
    public int getScreenCount(LockerActivity.PluginViewType viewType) {
        return mFeeds.size();
    }

    @Override
    public void updatePluginState() {
        super.updatePluginState();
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
    public int getId() {
        return mPluginId;
    }

    @Override
    public Integer getPluginIndex() {
        return mPluginId;
    }

    @Override
    public String getScreenInfo(int screen) {
        // An index past the end yields null instead of throwing; a negative index still throws
        // from get.
        return (screen < mFeeds.size()) ? mFeeds.get(screen).getTitle() : null;
    }

    @Override
    public Intent getSettingsIntent() {
        return mSettingIntent;
    }

    @Override
    public String getScreenDescription(int screen) {
        return null;
    }

    @NonNull
    @Override
    public Drawable getDefaultSettingsIcon() {
        return PreloadedDrawables.getDrawable(getContext().getResources().getString(R.string.drawable_rss_icon));
    }

    /**
     * Cache change callback: rebuilds and re-sorts the enabled list from the cache's current
     * feeds.
     */
    @Override
    public void onChange() {
        initializeFromSettings();
    }

    @Override
    public boolean isAddMoreEnabled() {
        return mIsAddMoreEnabled;
    }

    // get all available RSS chanels
    @Override
    public Collection<RssFeed> getAllRssFeeds(Context context) {
        // The cache may return null; the result is always a new list, so callers can remove items
        // without touching the cache's list.
        List<RssFeed> rssFeeds = mCachedRSS.getFeeds();
        Collection<RssFeed> result = new ArrayList<>();
        if (null != rssFeeds) {
            result.addAll(rssFeeds);
        }
        return result;
    }

    /**
     * Keeps cache order; sorting happens later in initializeFromSettings.
     */
    protected List<RssFeed> getEnabledRSS(Context context) {
        List<RssFeed> result = new ArrayList<>();
        Collection<RssFeed> availableRssFeeds = getAllRssFeeds(context);
        for (RssFeed rssFeed : availableRssFeeds) {
            if (rssFeed.isEnabledByUser()) {
                result.add(rssFeed);
            }
        }
        return result;
    }

    @Override
    public boolean setEnabled(final boolean isEnabled) {
        // When the superclass refuses the change, the layout is left as it is.
        if (!super.setEnabled(isEnabled)) {
            return false;
        }

        // Layout creation or teardown runs first; the view is re-attached after it, in a second
        // UI-thread post, so the child picks up the new main layout.
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (isEnabled) {
                    initializeLayout();
                } else {
                    destroyLayout();
                }
                ensureViewAdded();
            }
        });
        return true;
    }

    protected boolean isRestoreStateEnabled() {
        return mIsRestoredStateEnabled;
    }

    public void setRestoreState(boolean restoreStateEnabled) {
        mIsRestoredStateEnabled = restoreStateEnabled;
    }

}
