/*
 * Holds DataSetObserver instances by weak reference and delivers change notifications on the main
 * thread. notifyChanged can be called from any thread: it posts a message to a main-looper Handler
 * whose callback is this object. handleMessage then walks the observer list under its lock, calls
 * each live observer and drops entries whose observer has been collected.
 */
package com.evririo.lockscreen.mznotifications.utils;

import android.database.DataSetObserver;
import android.database.Observable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class DataSetObservable extends Observable<WeakReference<DataSetObserver>> implements Handler.Callback {
    
    private Handler mUIHandler;
    
    public DataSetObservable() {
      super();
      mUIHandler = new Handler(Looper.getMainLooper(), this);
    }
    
    /**
     * Asks the main thread to invoke {@link DataSetObserver#onChanged} on each observer.
     */
    public void notifyChanged() {
        // Message code 0 means onChanged; handleMessage also treats code 1 as onInvalidated.
        mUIHandler.sendEmptyMessage(0);
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        
        switch (msg.what) {
            case 0: {
                synchronized(mObservers) {
                    // Iterates from the end, so removing a cleared reference does not shift the
                    // indices still to be visited.
                    for (int i = mObservers.size() - 1; i >= 0; i--) {
                        DataSetObserver observer = mObservers.get(i).get();
                        if (observer != null) {
                            observer.onChanged();
                        } else {
                            mObservers.remove(i);
                        }
                    }
                }
                handled = true;
                break;
            }
            case 1: {
                synchronized (mObservers) {
                    for (int i = mObservers.size() - 1; i >= 0; i--) {
                        DataSetObserver observer = mObservers.get(i).get();
                        if (observer != null) {
                            observer.onInvalidated();
                        } else {
                            mObservers.remove(i);
                        }
                    }
                }
                handled = true;
                break;
            }
        }
    
        // Returns false for any other message code, so the Handler treats it as unhandled.
        return handled;
    }
}
