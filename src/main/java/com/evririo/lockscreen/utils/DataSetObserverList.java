/*
 * Holds DataSetObservers by weak reference and delivers change notifications on the main thread:
 * notifyChanged posts message 0 to a Handler bound to the main Looper, and handleMessage then
 * calls each live observer. Observers that have been garbage collected are dropped from the list
 * during notification, so this list alone does not keep them alive.
 */
package com.evririo.lockscreen.utils;

import android.database.DataSetObserver;
import android.database.Observable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class DataSetObserverList extends Observable<WeakReference<DataSetObserver>>
        implements Handler.Callback {
    /**
     * Bound to the main Looper, so callbacks run on the UI thread whatever thread calls
     * notifyChanged.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * Call this to send a notification about data set changed back
     * on UI thread
     */
    public void notifyChanged() {
        mUIHandler.sendEmptyMessage(0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            synchronized(mObservers) {
                // Walks from the end so removing a cleared reference at i doesn't shift entries
                // not yet visited.
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    DataSetObserver observer = mObservers.get(i).get();
                    if (observer != null) {
                        observer.onChanged();
                    } else {
                        mObservers.remove(i);
                    }
                }
            }
            return true;
        case 1:
            synchronized(mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    DataSetObserver observer = mObservers.get(i).get();
                    if (observer != null) {
                        observer.onInvalidated();
                    } else {
                        mObservers.remove(i);
                    }
                }
            }
            return true;
        default:
            return false;
        }
    }

    /**
     * @param observer the observer to look for
     * @return {@code true} if the observer is contained in the list
     */
    public boolean containsObserver(DataSetObserver observer) {
        synchronized(mObservers) {
            for (WeakReference<DataSetObserver> weakRef : mObservers) {
                // Compares by identity; a null argument matches any reference whose observer has
                // been collected.
                if (weakRef.get() == observer) {
                    return true;
                }
            }
        }
        return false;
    }
}
