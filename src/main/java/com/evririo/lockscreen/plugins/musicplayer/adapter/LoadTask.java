package com.evririo.lockscreen.plugins.musicplayer.adapter;

import android.os.AsyncTask;

/**
 * Populates an adapter off the UI thread, then tells the listener on the UI thread.
 */
public class LoadTask extends AsyncTask<Void, Void, Void> {

    private final PopulatableAdapter adapter;
    private final OnLoadedListener listener;

    public LoadTask(PopulatableAdapter adapter, OnLoadedListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Overlapping tasks for one adapter populate it one after the other.
        synchronized (adapter) {
            adapter.populate();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onLoaded();
        }
    }
}
