/*
 * Holds the tracks queued for playback with a separate order list of indices into them, so
 * shuffling rearranges only the order and the tracks stay put. position indexes order, not tracks.
 * Every public method is synchronized on the instance, so the three fields change together. Tracks
 * come from a caller, from the database, or from a track ID saved in shared preferences.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.model.TrackItem;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class handles list of tracks we play
 */
public class PlayingList {

    /**
     * Full list of tracks
     */
    private List<TrackItem> tracks;

    /**
     * Some kind of randomized position of tracks
     */
    private ArrayList<Integer> order;

    /**
     * Current position of tracks ordered list.
     * XXX: must be refreshed every time order is changed
     */
    private int position;

    /**
     * @return track to be played currently
     */
    public synchronized TrackItem getCurrentTrack() {
        final int size = size();
        // Returns null when nothing is loaded, or when position has run past the end, which
        // removing tracks can leave behind.
        return size == 0 || position >= size ? null : tracks.get(order.get(position));
    }

    public synchronized void loadTracks(List<TrackItem> tracks, int position, boolean shuffle) {
        setTracks(position, tracks, shuffle);
    }

    public synchronized int size() {
        return order == null ? 0 : order.size();
    }

    public synchronized boolean moveToPrevious() {
        if (position > 0) {
            position--;
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean moveToNext() {
        // With one track, size minus one is 0, so position 0 already counts as the end.
        if (position >= size() - 1) {
            return false;
        } else {
            position++;
            return true;
        }
    }

    public synchronized boolean moveToFirst() {
        if (size() != 0) {
            position = 0;
            return true;
        } else {
            return false;
        }
    }

    public synchronized void setTracks(int position, List<TrackItem> tracks, boolean shuffle) {
        this.tracks = tracks;
        // order starts as the identity 0..n-1, so in the unshuffled branch order.get(position)
        // equals position. A position outside 0..n-1 throws from ArrayList.get. Shuffling ignores
        // the requested position and starts at 0.
        order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }

        if (shuffle) {
            Collections.shuffle(order);
            this.position = 0;
        } else {
            this.position = order.get(position);
        }
    }

    public synchronized void unshuffle() {
        // Example: order [2,0,1] at position 0 gives currPos 2. Sorting yields [0,1,2], and
        // position 2 still points at track 2.
        Integer currPos = order.get(position);
        Collections.sort(order);
        position = currPos;
    }

    public synchronized void shuffleKeepingCurrent() {
        // remove(int) drops by index and returns the track index stored there. Example: order
        // [0,1,2,3] at position 2 takes out 2, shuffles the other three and puts 2 back at the
        // front.
        Integer currPos = order.remove(position);
        Collections.shuffle(order);
        order.add(0, currPos);
        position = 0;
    }

    public synchronized void loadTracksFromDatabase() {
        List<TrackItem> tracks = MusicPlayerDao.getInstance().getAllTracks();
        if (tracks != null && !tracks.isEmpty()) {
            setTracks(0, tracks, false);
        }
    }

    public synchronized boolean restoreLastTrack(Context context) {
        SharedPreferences settings = context.getSharedPreferences("LAST_TRACK", 0);
        // 0 doubles as the missing-key default, so a stored track ID of 0 cannot be restored.
        int lastTrackId = settings.getInt("LAST_TRACK_ID", 0);
        List<TrackItem> lastTrackList = new ArrayList<>();

        // no such key entry in SharedPreferences
        if (lastTrackId == 0) {
            return false;
        }
        try {
            TrackItem trackItem = MusicPlayerDao.getInstance().getTrackById(lastTrackId);
            // A track that is gone, or a lookup that throws, leaves the list to the caller.
            if (trackItem == null) {
                return false;
            }
            lastTrackList.add(trackItem);
            setTracks(0, lastTrackList, false);
        } catch (VerificationException e) {
            Logger.d("PlayingList", "loadTrackFromSharedPreferences", e);
            return false;
        }

        return true;
    }

    public synchronized void removeUnavailableTracks() {
        if (tracks == null || tracks.isEmpty()) {
            return;
        }

        List<TrackItem> save = new ArrayList<TrackItem>();
        // The new index of each track, -1 for a removed one.
        int[] newIndices = new int[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            TrackItem trackItem = tracks.get(i);
            newIndices[i] = -1;
            // Each track is checked against the database one by one. Kept tracks get consecutive
            // new indices.
            if (MusicPlayerDao.getInstance().trackExists(trackItem)) {
                newIndices[i] = save.size();
                save.add(trackItem);
            }
        }
        // Nothing changes unless at least one track was dropped. In that case order is remapped to
        // the new indices along with the new list.
        if (tracks.size() != save.size()) {
            shiftIndices(newIndices);
            tracks = save;
        }
    }

    /**
     * Drops the removed tracks from the order and keeps position on the current track, or on the
     * one after it when the current track was removed.
     */
    private void shiftIndices(int[] newIndices) {
        ArrayList<Integer> newOrder = new ArrayList<>();
        int newPosition = 0;
        for (int i = 0; i < order.size(); i++) {
            // The current slot maps to the number of kept entries before it. Example: order
            // [2,0,1], position 1, track 0 removed (new indices [-1,0,1]) gives newOrder [1,0] and
            // position 1, the old track 1 that followed it.
            if (i == position) {
                newPosition = newOrder.size();
            }
            int newIndex = newIndices[order.get(i)];
            if (newIndex >= 0) {
                newOrder.add(newIndex);
            }
        }
        order = newOrder;
        position = newPosition;
    }

    public synchronized boolean isLast() {
        // An empty list is never last, since size minus one is -1.
        return position == size() - 1;
    }
}
