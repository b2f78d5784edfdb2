package com.evririo.lockscreen.plugins.rss.serverRSS;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;
import com.evririo.lockscreen.utils.Logger;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The RSS feeds of one place (drawer id; -1 for all places). Feeds come from installed feed packages, which name
 * their feed in their manifest meta-data ({@link #META_URL} and the others), and are stored in the app database.
 * All caches share one set of feed objects, so the messages and listeners of a feed are the same wherever it is
 * used; a change of a feed is told to the listeners of its place.
 */
public class RssFeedCache {

    private static final String TAG = RssFeedCache.class.getSimpleName();

    /** Meta-data of a feed package: the address of its feed (required). */
    public static final String META_URL = "rss_feed_url";
    /** Meta-data of a feed package: the drawer id of the plugin that shows the feed (default 0). */
    public static final String META_PLACE = "rss_feed_place";
    /** Meta-data of a feed package: a description of the feed. */
    public static final String META_DESCRIPTION = "rss_feed_description";
    /** Meta-data of a feed package: false to leave the feed out of the settings list. */
    public static final String META_VISIBLE = "rss_feed_visible";
    /** Meta-data of a feed package: false to keep the user from switching the feed. */
    public static final String META_TOGGLE = "rss_feed_toggle";

    /**
     * Told when feeds of the place were added, removed or switched.
     */
    public interface RssChangeListener {
        void onChange();
    }

    private static final class Registration {
        final int place;
        final RssChangeListener listener;

        Registration(int place, RssChangeListener listener) {
            this.place = place;
            this.listener = listener;
        }
    }

    private static final List<Registration> registrations = new CopyOnWriteArrayList<>();
    /** All feeds by package name; null until read from the database. */
    private static Map<String, RssFeed> feeds;

    private final int place;

    /**
     * @param place the drawer id whose feeds to give, or -1 for all feeds
     */
    public RssFeedCache(Context context, int place) {
        this.place = place;
    }

    /**
     * @return the feeds of the place
     */
    public List<RssFeed> getFeeds() {
        final List<RssFeed> result = new ArrayList<>();
        synchronized (RssFeedCache.class) {
            for (RssFeed feed : loadFeeds().values()) {
                if (place == -1 || feed.getPlace() == place) {
                    result.add(feed);
                }
            }
        }
        return result;
    }

    public void addListener(RssChangeListener listener) {
        registrations.add(new Registration(place, listener));
    }

    public void removeListener(RssChangeListener listener) {
        for (Registration registration : registrations) {
            if (registration.listener == listener && registration.place == place) {
                registrations.remove(registration);
            }
        }
    }

    /**
     * Removes the feed of the package when the package is no longer installed.
     */
    public void checkPackage(String packageName) {
        final RssFeed feed;
        synchronized (RssFeedCache.class) {
            feed = loadFeeds().get(packageName);
        }
        if (feed == null || feed.isAvailable()) {
            return;
        }
        synchronized (RssFeedCache.class) {
            loadFeeds().remove(packageName);
            try {
                getDao().deleteById(packageName);
            } catch (SQLException e) {
                Logger.e(TAG, "checkPackage " + packageName, e);
            }
        }
        notifyListeners(feed.getPlace());
    }

    /**
     * Adds (or renews) the feed that the installed package names in its meta-data.
     *
     * @return the feed, or null when the package names none
     */
    public static RssFeed insertFromPackage(Context context, String packageName) {
        final Bundle meta;
        final String title;
        try {
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            meta = info.metaData;
            title = String.valueOf(pm.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, "insertFromPackage: not installed: " + packageName);
            return null;
        }
        if (meta == null || meta.getString(META_URL) == null) {
            Logger.w(TAG, "insertFromPackage: no feed in " + packageName);
            return null;
        }
        RssFeed feed = new RssFeed(packageName, title, meta.getString(META_DESCRIPTION, ""),
                meta.getString(META_URL), meta.getInt(META_PLACE, 0),
                meta.getBoolean(META_VISIBLE, true), meta.getBoolean(META_TOGGLE, true));
        int oldPlace = feed.getPlace();
        synchronized (RssFeedCache.class) {
            // a renewed package keeps its feed object (messages, listeners, the user's switches)
            final RssFeed stored = loadFeeds().get(packageName);
            if (stored != null) {
                oldPlace = stored.getPlace();
                stored.renewFrom(feed);
                feed = stored;
            } else {
                loadFeeds().put(packageName, feed);
            }
            try {
                getDao().createOrUpdate(feed);
            } catch (SQLException e) {
                Logger.e(TAG, "insertFromPackage " + packageName, e);
            }
        }
        notifyListeners(feed.getPlace());
        if (oldPlace != feed.getPlace()) {
            notifyListeners(oldPlace);
        }
        return feed;
    }

    /**
     * Stores a changed feed and, if asked, tells the listeners of its place.
     */
    public static void onFeedChanged(RssFeed feed, boolean notify) {
        synchronized (RssFeedCache.class) {
            if (loadFeeds().get(feed.getPackageName()) != feed) {
                return; // not (or no longer) a stored feed
            }
            try {
                getDao().update(feed);
            } catch (SQLException e) {
                Logger.e(TAG, "onFeedChanged " + feed, e);
            }
        }
        if (notify) {
            notifyListeners(feed.getPlace());
        }
    }

    private static void notifyListeners(int place) {
        for (Registration registration : registrations) {
            if (registration.place == -1 || registration.place == place) {
                registration.listener.onChange();
            }
        }
    }

    private static Map<String, RssFeed> loadFeeds() {
        if (feeds == null) {
            feeds = new LinkedHashMap<>();
            try {
                for (RssFeed feed : getDao().queryForAll()) {
                    feeds.put(feed.getPackageName(), feed);
                }
            } catch (SQLException e) {
                Logger.e(TAG, "loadFeeds", e);
            }
        }
        return feeds;
    }

    private static Dao<RssFeed, String> getDao() {
        return GsonStore.getInstance().getDao(RssFeed.class);
    }
}
