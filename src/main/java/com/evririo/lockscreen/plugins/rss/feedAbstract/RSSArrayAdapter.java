package com.evririo.lockscreen.plugins.rss.feedAbstract;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilerex.plugin.MainWebViewActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.rss.DateTextUtils;
import com.evririo.lockscreen.plugins.rss.engine.FeedMessage;

import java.util.List;

/**
 * The messages of a feed, newest first, one row each (title, date, description); a row opens its message in the
 * in-app browser. Change it on the UI thread only.
 */
public class RSSArrayAdapter extends ArrayAdapter<FeedMessage> implements FeedContent {

    /**
     * How a message row looks.
     */
    public enum ViewType {
        NORMAL
    }

    private long configUpdateTime;

    public RSSArrayAdapter(Context context) {
        super(context, R.layout.rss_message_item);
    }

    /**
     * Replaces the messages.
     */
    public void setMessages(List<FeedMessage> messages) {
        setNotifyOnChange(false);
        clear();
        addAll(messages);
        configUpdateTime = System.currentTimeMillis();
        notifyDataSetChanged();
    }

    @Override
    public void invalidate() {
        clear();
    }

    @Override
    public int countItemsSince(long timestamp) {
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getDate().getTime() > timestamp) {
                count++;
            }
        }
        return count;
    }

    @Override
    public long getConfigUpdateTime() {
        return configUpdateTime;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.rss_message_item, parent, false);
        final FeedMessage message = getItem(position);
        ((TextView) row.findViewById(R.id.rss_message_title)).setText(message.getTitle());
        ((TextView) row.findViewById(R.id.rss_message_date)).setText(
                DateTextUtils.formatDate(getContext(), message.getDate()));
        DateTextUtils.setTextOrHide((TextView) row.findViewById(R.id.rss_message_description),
                message.getDescription());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, message.getLink());
                intent.setClass(getContext(), MainWebViewActivity.class);
                intent.putExtra(getContext().getString(R.string.in_app_browser_sender_param_name),
                        RSSArrayAdapter.class.getSimpleName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
        return row;
    }
}
