/*
 * Backs the feed list on the RSS settings screen. refreshFeeds takes every feed from the plugin,
 * drops the unavailable ones, and swaps the result into the adapter's list on the main thread.
 * Each row shows title, description and icon, plus a checkbox tied to the feed's user-enabled
 * flag. Toggling the checkbox updates the feed, reports it, and asks the hosting SettingsActivity
 * to resync its plugin-level checkbox. Feeds that are not enabled in settings get disabled rows.
 */
package com.evririo.lockscreen.plugins.rss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.graphics.ImageViewTarget;

import java.util.ArrayList;
import java.util.Collection;

public class RssFeedAdapter extends BaseAdapter {

    private Context mContext;

    private ArrayList<RssFeed> feeds = null;
    /**
     * Bound to the context's main looper so the backing list is only changed on the main thread,
     * even when refreshFeeds is called from a cache callback.
     */
    private Handler mHandler;
    private RSSPlugin plugin;

    public RssFeedAdapter(Context context, RSSPlugin rssPlugin) {
        mContext = context;
        plugin = rssPlugin;
        feeds = new ArrayList<RssFeed>();
        mHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Filtering runs on the caller's thread; only the list swap and the notification are posted.
     */
    protected void refreshFeeds() {
        final Collection<RssFeed> allAvailbleRssFeeds = plugin.getAllRssFeeds(mContext);
        Collection<RssFeed> notAvailbleRssFeeds = new ArrayList<RssFeed>();
        for (RssFeed rssFeed : allAvailbleRssFeeds) {
            if (!rssFeed.isAvailable()) {
                notAvailbleRssFeeds.add(rssFeed);
            }
        }
        // removeAll drops every element equal to a collected unavailable feed, so duplicates of it
        // go as well.
        if (!notAvailbleRssFeeds.isEmpty()) {
            allAvailbleRssFeeds.removeAll(notAvailbleRssFeeds);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clear, refill and notify run in one posted task, so the list view never sees a
                // half-filled list.
                feeds.clear();
                feeds.addAll(allAvailbleRssFeeds);
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getCount() {
        return feeds.size();
    }

    @Override
    public Object getItem(int i) {
        return getFeed(i);
    }

    /**
     * Positions outside the current list throw IndexOutOfBoundsException.
     */
    public RssFeed getFeed(int position) {
        return feeds.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder = null;

        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final RssFeed feed = getFeed(position);

        // A row is inflated only when no recycled view is offered; a recycled row brings its
        // ViewHolder back through its tag.
        if (convertView == null) {

            view = inflater.inflate(R.layout.setting_plugin_item, null);

            viewHolder = new ViewHolder();
            viewHolder.enableCheckBox = (CheckBox) view.findViewById(R.id.plugin_enable);
            viewHolder.nameView = (TextView) view.findViewById(R.id.plugin_name);
            viewHolder.descriptionView = (TextView) view.findViewById(R.id.plugin_description);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.plugin_icon);
            viewHolder.separatorView = view.findViewById(R.id.plugin_separator);

            view.setTag(viewHolder);

        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // The settings flag controls whether the row can be used; the user flag controls whether
        // the checkbox is ticked.
        boolean isFeedEnabledInSettings = feed.isEnabledInSettings();
        viewHolder.separatorView.setVisibility(View.GONE);
        viewHolder.nameView.setText(feed.getTitle());
        viewHolder.nameView.setEnabled(feed.isEnabledInSettings());
        viewHolder.descriptionView.setText(feed.getDescription());

        final Drawable icon = feed.getIcon(new ImageViewTarget(viewHolder.iconView));
        viewHolder.iconView.setImageDrawable(icon);

        viewHolder.enableCheckBox.setTag(feed);
        // The old listener is removed before setChecked, so restoring a recycled row's state does
        // not fire a listener and toggle the wrong feed.
        viewHolder.enableCheckBox.setOnCheckedChangeListener(null);
        viewHolder.enableCheckBox.setChecked(feed.isEnabledByUser());
        viewHolder.enableCheckBox.setEnabled(feed.isEnabledInSettings());

        viewHolder.enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The feed comes from the checkbox tag set just above, so it always matches the
                // row's current feed.
                RssFeed f = (RssFeed) buttonView.getTag();
                f.setEnabledByUser(isChecked);
                // After recording the toggle, the context is cast to SettingsActivity to resync
                // its enable checkbox; an adapter built with another context type would throw
                // ClassCastException here.
                final GA AnalyticsRSS = GA.getInstance(mContext);
                AnalyticsRSS.reportRssFeedToggle(isChecked, f.getPackageName());

                ((SettingsActivity) mContext).refreshEnableCheckBox();
            }
        });

        viewHolder.enableCheckBox.setEnabled(isFeedEnabledInSettings);

        final Intent configIntent = feed.getConfigIntent();
        // With a config intent, tapping the name or the description starts it, and the description
        // is underlined as a cue.
        if (configIntent != null) {

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mContext.startActivity(configIntent);
                }
            };

            viewHolder.descriptionView.setOnClickListener(listener);
            viewHolder.nameView.setOnClickListener(listener);
            //Underlining for rss feeds descriptions
            viewHolder.descriptionView.setPaintFlags(viewHolder.descriptionView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        } else {
            // A recycled row must not keep the previous feed's link.
            viewHolder.descriptionView.setOnClickListener(null);
            viewHolder.nameView.setOnClickListener(null);
            // The AND-NOT mask clears only the underline bit and keeps any other paint flags.
            viewHolder.descriptionView.setPaintFlags(viewHolder.descriptionView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        viewHolder.separatorView.setEnabled(isFeedEnabledInSettings);
        // The whole row follows the settings flag, independently of whether the user ticked the
        // feed.
        view.setEnabled(isFeedEnabledInSettings);

        return view;
    }

    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    private static class ViewHolder {

        CheckBox enableCheckBox;
        TextView nameView;
        TextView descriptionView;
        ImageView iconView;
        View separatorView;

    }
}
