package com.evririo.lockscreen.plugins.musicplayer.adapter;

/**
 * An adapter that loads its rows from the DAO. {@link #populate()} runs on a worker thread (see
 * {@link LoadTask}); the loaded rows are shown from the UI thread before the task calls back.
 */
public interface PopulatableAdapter {

    void populate();
}
