/*
 * Shows a list of artists that reloads from the shared MusicPlayerDao on every media change while
 * attached to a window. Attaching registers the listener and triggers an immediate load through
 * it. Detaching unregisters it, so no loads start for a detached view. Each load runs a LoadTask
 * over the ArtistAdapter and refreshes the list when the task reports completion.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;

import com.evririo.lockscreen.plugins.musicplayer.adapter.ArtistAdapter;
import com.evririo.lockscreen.plugins.musicplayer.adapter.LoadTask;
import com.evririo.lockscreen.plugins.musicplayer.adapter.OnLoadedListener;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao.MediaListener;

public class ArtistListView extends MusicPlayerListView {

	private final MusicPlayerDao model = MusicPlayerDao.getInstance();
	private final ArtistAdapter adapter;
	/**
	 * Held in a final field so the very instance that was added is the one removed on detach.
	 */
	private final MediaListener listener = new MediaListener() {
		@Override
		public void onMediaChanged() {
			loadArtists();
		}
	};

	public ArtistListView(Context context, MusicPlayerPage parent) {
		super(context);
		// The parent page is passed on to the adapter, which is where item results go; this view
		// keeps no reference to it.
		adapter = new ArtistAdapter(getContext(), parent);
		setAdapter(adapter);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		model.addMediaListener(listener);
		// Invoked directly so the first load happens at attach time rather than at the next media
		// change.
		listener.onMediaChanged();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removed before the superclass detach so no media event can start a load during or after
		// detaching.
		model.removeMediaListener(listener);
		super.onDetachedFromWindow();
	}

	/**
	 * Every call creates and runs a fresh LoadTask, which notifies the adapter once it finishes
	 * loading.
	 */
	private void loadArtists() {
		new LoadTask(adapter, new OnLoadedListener() {
			@Override
			public void onLoaded() {
				adapter.notifyDataSetChanged();
			}
		}).execute();
	}

}
