package com.evririo.lockscreen.plugins.rss.feedAbstract;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ConnectionState;
import com.evririo.lockscreen.plugins.EnrichedInformation;
import com.evririo.lockscreen.plugins.ValueHolder;
import com.evririo.lockscreen.plugins.rss.FeedListener;
import com.evririo.lockscreen.plugins.rss.FeedTimestampStore;
import com.evririo.lockscreen.plugins.rss.engine.FeedMessage;
import com.evririo.lockscreen.plugins.rss.engine.HtmlRssFeedSource;
import com.evririo.lockscreen.plugins.rss.serverRSS.RssFeedCache;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.graphics.ImageViewTarget;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An RSS feed (channel), brought by an installed feed package and shown by the RSS plugin of its place (drawer).
 * Its settings are stored by {@link RssFeedCache}; its messages are fetched on {@link #startUpdate()} and kept
 * in memory. Two feeds are the same when their package names are.
 */
@DatabaseTable(tableName = "rss_feed")
public class RssFeed implements KeepClass {

    private static final String TAG = RssFeed.class.getSimpleName();

    /** How long fetched messages stay fresh, ms. */
    public static final long DEFAULT_UPDATE_INTERVAL = 30 * 60 * 1000L;

    public static final String COLUMN_PLACE = "place";

    @DatabaseField(columnName = "package_name", id = true)
    private String packageName;
    @DatabaseField(columnName = "title")
    private String title;
    @DatabaseField(columnName = "description")
    private String description;
    @DatabaseField(columnName = "url")
    private String url;
    /** The drawer id of the RSS plugin that shows the feed. */
    @DatabaseField(columnName = COLUMN_PLACE)
    private int place;
    /** On in its plugin (the plugin's own switch). */
    @DatabaseField(columnName = "enabled")
    private boolean enabled = true;
    /** On by the user's own choice. */
    @DatabaseField(columnName = "enabled_by_user")
    private boolean enabledByUser = true;
    /** Whether the user may switch the feed. */
    @DatabaseField(columnName = "enabled_in_settings")
    private boolean enabledInSettings = true;
    /** Whether the settings list the feed. */
    @DatabaseField(columnName = "visible")
    private boolean visible = true;
    @DatabaseField(columnName = "update_interval")
    private long updateInterval = DEFAULT_UPDATE_INTERVAL;
    @DatabaseField(columnName = "last_update_time")
    private long lastUpdateTime;

    private final List<FeedListener> listeners = new CopyOnWriteArrayList<>();
    private final ValueHolder<ConnectionState> connectionState = new ValueHolder<>(ConnectionState.OK);
    private RSSArrayAdapter content;
    private boolean loading;
    private boolean loaded;

    /** For the database. */
    public RssFeed() {
    }

    public RssFeed(String packageName, String title, String description, String url, int place,
                   boolean visible, boolean enabledInSettings) {
        this.packageName = packageName;
        this.title = title;
        this.description = description;
        this.url = url;
        this.place = place;
        this.visible = visible;
        this.enabledInSettings = enabledInSettings;
    }

    /**
     * Takes what the package says of the feed (title, description, address, place, visibility and
     * switchability) from a renewed feed of the same package; the user's switches, messages and listeners stay.
     */
    public void renewFrom(RssFeed renewed) {
        title = renewed.title;
        description = renewed.description;
        url = renewed.url;
        place = renewed.place;
        visible = renewed.visible;
        enabledInSettings = renewed.enabledInSettings;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getURL() {
        return url;
    }

    public int getPlace() {
        return place;
    }

    /**
     * @return true when the feed is on in its plugin and by the user
     */
    public boolean isEnabled() {
        return enabled && enabledByUser;
    }

    /**
     * Switches the feed in its plugin (the user's own choice stays).
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        RssFeedCache.onFeedChanged(this, true);
    }

    public boolean isEnabledByUser() {
        return enabledByUser;
    }

    public void setEnabledByUser(boolean enabledByUser) {
        this.enabledByUser = enabledByUser;
        RssFeedCache.onFeedChanged(this, true);
    }

    public boolean isEnabledInSettings() {
        return enabledInSettings;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * @return true while the package that brought the feed is installed
     */
    public boolean isAvailable() {
        try {
            Application.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return true when the feed is on and its package installed
     */
    public boolean isActive() {
        return isEnabled() && isAvailable();
    }

    /**
     * @return true once messages have been fetched
     */
    public synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * @return the icon of the feed package, or the RSS icon
     */
    public Drawable getIcon(ImageViewTarget target) {
        final Context context = Application.getInstance();
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return ContextCompat.getDrawable(context, R.drawable.icon_rss);
        }
    }

    /**
     * @return the intent that opens the feed package (its own settings), or null
     */
    public Intent getConfigIntent() {
        return Application.getInstance().getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * @return when the fetched messages go out of date, ms
     */
    public long getExpirationTime() {
        return lastUpdateTime + updateInterval;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
        RssFeedCache.onFeedChanged(this, false);
    }

    public void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
        RssFeedCache.onFeedChanged(this, false);
    }

    public ValueHolder<ConnectionState> getConnectionState() {
        return connectionState;
    }

    /**
     * Feeds carry no enriched description.
     */
    public EnrichedInformation getEnrichedInformation() {
        return null;
    }

    /**
     * @return the messages of the feed (empty until fetched)
     */
    public synchronized FeedContent getContent(Context context) {
        if (content == null) {
            content = new RSSArrayAdapter(context.getApplicationContext());
        }
        return content;
    }

    public void addListener(FeedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(FeedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fetches the messages in the background unless a fetch is running; then the content is replaced and the
     * listeners are told, on the UI thread.
     */
    public void startUpdate() {
        synchronized (this) {
            if (loading) {
                return;
            }
            loading = true;
        }
        final Context context = Application.getInstance();
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<FeedMessage> messages = null;
                ConnectionState state = ConnectionState.OK;
                try {
                    messages = new HtmlRssFeedSource(url, true, context).fetch();
                    Collections.sort(messages);
                } catch (IOException e) {
                    Logger.w(TAG, "update of " + packageName + " failed: " + e);
                    state = ConnectionState.NO_NETWORK;
                } catch (Exception e) {
                    Logger.w(TAG, "update of " + packageName + " failed: " + e);
                    state = ConnectionState.ERROR;
                }
                onUpdateFinished(context, messages, state);
            }
        });
    }

    private void onUpdateFinished(final Context context, final List<FeedMessage> messages,
                                  final ConnectionState state) {
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                connectionState.setValue(state);
                final boolean success = messages != null;
                if (success) {
                    ((RSSArrayAdapter) getContent(context)).setMessages(messages);
                    final long now = System.currentTimeMillis();
                    FeedTimestampStore.getInstance().setTimestamp(url, now);
                    setLastUpdateTime(now);
                }
                synchronized (RssFeed.this) {
                    loading = false;
                    loaded |= success;
                }
                for (FeedListener listener : listeners) {
                    listener.onChange(success);
                }
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RssFeed && packageName != null && packageName.equals(((RssFeed) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName != null ? packageName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "RssFeed[" + packageName + " " + url + " place=" + place + (isEnabled() ? "" : " off") + "]";
    }
}
