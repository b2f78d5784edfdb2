package com.evririo.lockscreen.plugins.musicplayer.adapter;

import android.content.Context;
import android.view.View;

import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All tracks with a check box each, checked for the tracks of the playlist being edited. A tap
 * toggles the track.
 */
public class TrackSelectionAdapter extends MediaListAdapter<TrackItem> {

    private volatile Playlist playlist;
    /** The playlist whose tracks {@link #selected} started from (UI thread). */
    private Playlist selectionPlaylist;
    private Set<Long> selected = new HashSet<>();

    public TrackSelectionAdapter(Context context) {
        super(context);
    }

    /**
     * Edits this playlist from now on: its tracks are loaded as the checked ones.
     */
    public void setData(Playlist playlist) {
        this.playlist = playlist;
        selected = new HashSet<>();
        selectionPlaylist = null;
        notifyDataSetChanged();
        new LoadTask(this, new OnLoadedListener() {
            @Override
            public void onLoaded() {
                notifyDataSetChanged();
            }
        }).execute();
    }

    @Override
    protected List<TrackItem> load() {
        return MusicPlayerDao.getInstance().getAllTracks();
    }

    /**
     * Also loads the playlist's tracks; they become the checked ones only when the playlist is
     * new, so a reload keeps the user's unsaved picks.
     */
    @Override
    public void populate() {
        final Playlist current = playlist;
        final Set<Long> selection = new HashSet<>();
        if (current != null) {
            for (Object trackId : MusicPlayerDao.getInstance().getPlaylistEntries(current)) {
                selection.add(((Number) trackId).longValue());
            }
        }
        final List<TrackItem> tracks = load();
        UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                setItems(tracks);
                if (current != selectionPlaylist) {
                    selected = selection;
                    selectionPlaylist = current;
                }
            }
        });
    }

    @Override
    protected void bind(RowHolder holder, TrackItem item) {
        bindMedia(holder, item, item.getArtist());
        holder.check.setVisibility(View.VISIBLE);
        holder.check.setChecked(selected.contains((long) item.getId()));
    }

    @Override
    protected void onItemClick(int position, TrackItem item) {
        final Long id = (long) item.getId();
        if (!selected.remove(id)) {
            selected.add(id);
        }
        notifyItemChanged(position);
    }

    /**
     * The ids of the checked tracks.
     */
    public List<Long> getSelectedTrackIds() {
        return new ArrayList<>(selected);
    }
}
