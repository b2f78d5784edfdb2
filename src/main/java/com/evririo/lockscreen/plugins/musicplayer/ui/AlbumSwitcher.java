/*
 * Switches between an album list (child 0) and one album's details (child 1) inside a two-child
 * ViewSwitcher. A choice made in the list arrives through onResult, which fills the detail view
 * and slides it in from the right. The header click and handleBackButton slide back to the list,
 * while hideAlbumDetail jumps back with no animation.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.widget.ViewSwitcher;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.model.AlbumItem;

public class AlbumSwitcher extends ViewSwitcher implements MusicPlayerPage {
	private AlbumListView albumList;
	private AlbumDetailView albumDetail;
	
	/**
	 * The data must be an AlbumItem; anything else throws ClassCastException at the cast.
	 */
	@Override
	public void onResult(Object data) {
		showAlbum((AlbumItem) data);
	}

	public AlbumSwitcher(Context context) {
		super(context);
		albumList = new AlbumListView(getContext(), this);
		albumDetail = new AlbumDetailView(getContext(), this);

		// The order of addView fixes the indices: the list is child 0 and the detail is child 1,
		// so showNext goes to the detail and showPrevious comes back.
		addView(albumList);
		addView(albumDetail);
		setAnimateFirstView(true);
	}

	@Override
	public void onHeaderClick() {
		setInAnimation(getContext(), R.anim.slide_to_right);
		setOutAnimation(getContext(), R.anim.slide_out_to_right);
		// With two children, showPrevious from the list wraps around to the detail.
		showPrevious();
	}
	
	public void showAlbum(AlbumItem album) {
		// The detail is filled before the switch, so the incoming view shows the new album while
		// it animates.
		albumDetail.setAlbumData(album);
		setInAnimation(getContext(), R.anim.slide_to_left);
		setOutAnimation(getContext(), R.anim.slide_out_to_left);
		showNext();
	}
	/**
	 * Clearing both animations makes the switch instant; they stay null until onHeaderClick or
	 * showAlbum sets them again.
	 */
	public void hideAlbumDetail() {
		if (albumDetail.isShown()) {
			setInAnimation(null);
			setOutAnimation(null);
			showPrevious();
		}
	}

	/**
	 * Returns true when the back press was used to leave the detail view, and false when the list
	 * is already showing, so the caller can handle it.
	 */
	public boolean handleBackButton() {
		if (albumDetail.isShown()) {
			onHeaderClick();
			return true;
		}
		return false;
	}
}
