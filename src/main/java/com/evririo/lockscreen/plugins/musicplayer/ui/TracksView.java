/*
 * Shows the track list, loaded from the shared MusicPlayerDao whenever it reports a media change,
 * but only while the view is attached. Both constructors call initialize to create and set the
 * TrackListAdapter. Attaching registers the listener and loads at once, and detaching unregisters
 * it. Each load runs a LoadTask over the adapter and refreshes the list when it finishes.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.evririo.lockscreen.plugins.musicplayer.adapter.LoadTask;
import com.evririo.lockscreen.plugins.musicplayer.adapter.OnLoadedListener;
import com.evririo.lockscreen.plugins.musicplayer.adapter.TrackListAdapter;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao.MediaListener;

public class TracksView extends MusicPlayerListView {
	private final MusicPlayerDao model = MusicPlayerDao.getInstance();
	/**
	 * Not final because initialize assigns it; it is non-null once either constructor returns.
	 */
	private TrackListAdapter adapter;
	private final MediaListener listener = new MediaListener() {
		@Override
		public void onMediaChanged() {
			loadTracks();
		}
	};

	public TracksView(Context context) {
		super(context);

		initialize();
	}

	/**
	 * Calls the superclass three-argument constructor, so custom attributes and style pass through
	 * before the adapter is set.
	 */
	public TracksView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initialize();
	}

	/**
	 * Overridable, but an override runs before the subclass's own field initializers, so it must
	 * not depend on fields the subclass declares.
	 */
	protected void initialize() {
		adapter = new TrackListAdapter(getContext());
		setAdapter(adapter);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		model.addMediaListener(listener);
		// Loads directly instead of through the listener, with the same effect: an attached view
		// is filled immediately.
		loadTracks();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the listener before the superclass detach keeps media changes from starting
		// loads for a detached view.
		model.removeMediaListener(listener);
		super.onDetachedFromWindow();
	}

	/**
	 * A new LoadTask per call, whose only completion step is notifying the adapter that its data
	 * changed.
	 */
	private void loadTracks() {
		new LoadTask(adapter, new OnLoadedListener() {
			@Override
			public void onLoaded() {
				adapter.notifyDataSetChanged();
			}
		}).execute();
	}

}
