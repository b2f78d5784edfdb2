/*
 * Keeps a list of data-change listeners and calls each, in the order added, when
 * notifyDataSetChanged runs; both methods lock the adapter.
 */
package com.evririo.lockscreen.ui.adapter;

import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public abstract class ObservableAdapter {
    private List<Listener> mListeners = new ArrayList<Listener>(1);

    public interface Listener {
        public abstract void onDataChanged();
    }

    public synchronized void addListener(Listener l) {
        // Duplicates are found with equals, so adding the same listener twice leaves one entry.
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public synchronized void notifyDataSetChanged() {
        Logger.d("ChildAdapter", "mListeners size: " + (mListeners == null ? 0 : mListeners.size()));

        // Listeners run while the lock is held; one that adds a new listener here changes the
        // ArrayList mid-iteration, and its iterator then throws ConcurrentModificationException.
        for (Listener l : mListeners) {
            l.onDataChanged();
        }
    }
}
