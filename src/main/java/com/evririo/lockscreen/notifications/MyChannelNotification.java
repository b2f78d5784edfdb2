/*
 * Shows a notification built from the first article of the configured RSS channels. When priority
 * is updated it asks the shared FeedManager to load every configured channel and sets
 * awaitingFeed; the onFeedLoaded callback then keeps the whole article list, makes its first
 * article current and loads its icon, or reports a failure on an empty list. Opening passes the
 * article list and the current article's click URL either to the channel plugin's reader or to an
 * in-app browser activity. The list and current article survive through saveState and
 * restoreFromBundle, and onPriorityMissing drops both.
 */
package com.evririo.lockscreen.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.rss.MyChannelPlugin;
import com.evririo.lockscreen.plugins.rss.MyChannelReader;
import com.evririo.lockscreen.plugins.rss.engine.LightWeightFeedArticle;
import com.evririo.lockscreen.plugins.rss.feedAbstract.FeedManager;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;

import java.util.ArrayList;
import java.util.List;

public class MyChannelNotification extends AbsNotification implements FeedManager.FeedListener {

    private ArrayList<LightWeightFeedArticle> articles;
    private LightWeightFeedArticle currentArticle;

    private boolean awaitingFeed = false;
    private FeedManager feedManager;

    public MyChannelNotification(final Context context, final NotificationDAO dao, final NotificationController controller) {
        super(context, dao, controller);

        feedManager = FeedManager.getInstance();
        // Registration happens on every construction, so this instance receives onFeedLoaded and
        // error callbacks for every load the shared manager performs.
        FeedManager.getInstance().registerListener(this);
    }

    @Override
    protected void onPriorityUpdated() {
        List<RssFeed> channels = PluginsController.getDefaultInstance().getMyChannelPlugin().getChannels();
        if (channels.size() != 0) {
            feedManager.loadFeeds(channels);
            // The flag makes only the next successful onFeedLoaded pick a current article; loads
            // after that only replace the stored list.
            awaitingFeed = true;
        } else {
            onLoadFailed(new Exception("No channels configured"));
        }
    }

    @Override
    protected void onOpenWithPlugin(@NonNull ILockScreenPlugin plugin) {
        if (plugin instanceof MyChannelPlugin) {
            final MyChannelPlugin channelPlugin = (MyChannelPlugin)plugin;
            final MyChannelReader reader = new MyChannelReader(LockerActivity.getCurrentActivity(), channelPlugin, channelPlugin.getPluginId(), articles, true, 0);
            // currentArticle must already be set by onFeedLoaded or restoreFromBundle, as it is
            // dereferenced here and in openWithoutPlugin.
            reader.setReaderStartUrl(currentArticle.getClickUrl());
            reader.setSourceForReporting(currentArticle.getChannelName());
            channelPlugin.loadNotification(reader);
        } else {
            openWithoutPlugin();
        }
    }

    @Override
    protected void openWithoutPlugin() {
        Intent intent = new Intent(mContext, NotificationInAppBrowser.class);
        intent.putExtra("data_source_url_bundle_key", "");
        intent.putExtra("start_url_bundle_key", currentArticle.getClickUrl());
        intent.putExtra("notification_source_bundle_key", NotificationDAO.Source.MYCHANNEL);
        intent.putExtra("notification_name_bundle_key", getName());
        intent.putExtra("plugin_id_bundle_key", dao.targetStarter);
        // The browser gets the whole article list as a serializable extra, next to the current
        // article's click URL as its start page.
        intent.putExtra("mychannel_articles", articles);
        mContext.startActivity(intent);
    }

    @Override
    @CallSuper
    public void saveState(Bundle bundle) {
        super.saveState(bundle);

        // Null fields are not written, so a later restore simply leaves the matching field
        // untouched.
        if (null != articles) {
            bundle.putSerializable("mychannel_dataset_key", articles);
        }
        if (null != currentArticle) {
            bundle.putSerializable("mychannel_article_key", currentArticle);
        }
    }

    @Override
    protected void onPriorityMissing() {
        currentArticle = null;
        articles = null;
    }

    @Override
    protected boolean restoreFromBundle(Bundle bundle) {
        if (bundle.containsKey("mychannel_dataset_key")) {
            articles = (ArrayList<LightWeightFeedArticle>)bundle.getSerializable("mychannel_dataset_key");
        }

        if (bundle.containsKey("mychannel_article_key")) {
            currentArticle = (LightWeightFeedArticle)bundle.getSerializable("mychannel_article_key");
        }

        // Restore counts as successful only when a current article came back; a restored list
        // alone is not enough.
        return currentArticle != null;
    }

    @Override
    public void refresh() {
        if (null != currentArticle) {
            // Reloads the icon with false as its second argument, where the first load in
            // onFeedLoaded passes true.
            loadIcon(currentArticle, false);
        }
    }

    @Override
    public void onFeedLoaded(List<LightWeightFeedArticle> list) {
        // The list is stored on every callback, even when not awaiting, so the reader and browser
        // get the latest load; the cast requires the listener to deliver an ArrayList.
        articles = (ArrayList<LightWeightFeedArticle>)list;
        if (awaitingFeed) {
            if (list.size() != 0) {
                // Example: a load of three articles makes the first one current and clears
                // awaitingFeed, so a later load of five articles keeps that same current article.
                currentArticle = articles.get(0);
                loadIcon(currentArticle, true);
                awaitingFeed = false;
            } else {
                // An empty list is reported as a parse error and awaitingFeed stays true, so the
                // next non-empty load still picks an article.
                error();
            }
        }
    }

    @Override
    public void error() {
        onLoadFailed(new Exception("Error parsing MyChannel feed"));
    }
}
