/*
 * Shows a list of albums that reloads itself whenever the shared MusicPlayerDao reports a media
 * change, and only while the view is attached to a window. Attaching registers the listener and
 * forces an immediate load, and detaching unregisters it. Each reload runs a LoadTask that fills
 * the AlbumAdapter, then tells the list its data changed. The parent page is handed to the adapter
 * rather than kept here.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;

import com.evririo.lockscreen.plugins.musicplayer.adapter.AlbumAdapter;
import com.evririo.lockscreen.plugins.musicplayer.adapter.LoadTask;
import com.evririo.lockscreen.plugins.musicplayer.adapter.OnLoadedListener;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao;
import com.evririo.lockscreen.plugins.musicplayer.dao.MusicPlayerDao.MediaListener;

public class AlbumListView extends MusicPlayerListView {

	/**
	 * Shared DAO instance, and the only source of media-change events for this view.
	 */
	private final MusicPlayerDao model = MusicPlayerDao.getInstance();
	private final AlbumAdapter adapter;
	/**
	 * Kept in a final field so the same instance can be passed to both addMediaListener and
	 * removeMediaListener.
	 */
	private final MediaListener listener = new MediaListener() {
		@Override
		public void onMediaChanged() {
			populate();
		}
	};

	public AlbumListView(Context context, MusicPlayerPage parent) {
		super(context);
		// The parent page goes to the adapter, so results from the list reach the MusicPlayerPage
		// without this view relaying them.
		adapter = new AlbumAdapter(getContext(), parent);
		setAdapter(adapter);
	}

	@Override
	protected void onAttachedToWindow() {
		// Calling the listener directly loads the list at once instead of waiting for the first
		// media change, so a freshly attached view is never left empty.
		super.onAttachedToWindow();
		model.addMediaListener(listener);
		listener.onMediaChanged();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering before the superclass detach stops media changes from starting loads for a
		// view that is off screen.
		model.removeMediaListener(listener);
		super.onDetachedFromWindow();
	}

	/**
	 * Starts a new LoadTask on every call; its callback only refreshes the adapter, so any
	 * ordering of results is up to LoadTask.
	 */
	private void populate() {
		new LoadTask(adapter, new OnLoadedListener() {
			@Override
			public void onLoaded() {
				adapter.notifyDataSetChanged();
			}
		}).execute();
	}

}
