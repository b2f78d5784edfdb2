package com.evririo.lockscreen.plugins.musicplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.imagedownload.ImageSearchCache;
import com.evririo.lockscreen.plugins.musicplayer.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the music player lists: one row per item (art, title, subtitle, duration). The rows are
 * loaded by {@link #load()} on a worker thread and handed to the UI thread, where the list is
 * read.
 */
public abstract class MediaListAdapter<T> extends RecyclerView.Adapter<MediaListAdapter.RowHolder>
        implements PopulatableAdapter {

    protected static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    protected final Context context;
    private List<T> items = new ArrayList<>();

    protected MediaListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Runs on a worker thread.
     */
    protected abstract List<T> load();

    protected abstract void bind(RowHolder holder, T item);

    protected abstract void onItemClick(int position, T item);

    @Override
    public void populate() {
        final List<T> loaded = load();
        // Posted before the LoadTask's own result, so the rows are in place when it calls back.
        UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                setItems(loaded);
            }
        });
    }

    /**
     * UI thread.
     */
    protected void setItems(List<T> items) {
        this.items = items;
    }

    /**
     * The rows shown, in their order.
     */
    protected List<T> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.music_player_list_item, parent, false);
        final RowHolder holder = new RowHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && position < items.size()) {
                    onItemClick(position, items.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        bind(holder, items.get(position));
    }

    /**
     * Fills the row from a media item; its art replaces the placeholder once loaded.
     */
    protected static void bindMedia(final RowHolder holder, final MediaItem item, @Nullable String subtitle) {
        holder.setTexts(item.getTitle(), subtitle, item.getDurationText());
        if (holder.media != null) {
            holder.media.cancelImageLoad(holder.imageListener);
        }
        holder.media = item;
        holder.image.setImageResource(item.getPlaceholderIcon());
        holder.imageListener = new ImageSearchCache.SearchListener() {
            @Override
            public void onComplete(@Nullable Bitmap result) {
                // The row may show another item by now.
                if (result != null && holder.media == item) {
                    holder.image.setImageBitmap(result);
                }
            }
        };
        item.loadImage(holder.imageListener);
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView subtitle;
        final TextView duration;
        final CheckBox check;
        MediaItem media;
        ImageSearchCache.SearchListener imageListener;

        RowHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.music_player_item_image);
            title = (TextView) view.findViewById(R.id.music_player_item_title);
            subtitle = (TextView) view.findViewById(R.id.music_player_item_subtitle);
            duration = (TextView) view.findViewById(R.id.music_player_item_duration);
            check = (CheckBox) view.findViewById(R.id.music_player_item_check);
        }

        void setTexts(String titleText, @Nullable String subtitleText, @Nullable String durationText) {
            title.setText(titleText);
            subtitle.setText(subtitleText);
            subtitle.setVisibility(subtitleText == null ? View.GONE : View.VISIBLE);
            duration.setText(durationText);
            duration.setVisibility(durationText == null ? View.GONE : View.VISIBLE);
        }
    }
}
