/*
 * Holds an artist list and an artist detail view in a ViewSwitcher and moves between them with
 * slide animations. The list reports a chosen ArtistItem through onResult, which fills the detail
 * view and shows it. The header click or back button returns to the list, while hideArtistDetail
 * returns with no animation. The switcher gives itself full-size FrameLayout parameters with side
 * margins taken from a dimension resource.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.model.ArtistItem;

public class ArtistSwitcher extends ViewSwitcher implements MusicPlayerPage {
	private final ArtistListView artistList;
	private final ArtistDetailView artistDetail;
	
	/**
	 * Expects an ArtistItem; any other type fails with ClassCastException.
	 */
	@Override
	public void onResult(Object data) {
		showArtist((ArtistItem) data);
	}

	public ArtistSwitcher(Context context) {
		super(context);
		// getDimension returns a float in pixels, and the cast truncates it, so 12.75 becomes 12.
		int sideMargin = (int) context.getResources().getDimension(R.dimen.music_player_margin_sides);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Left and right get the same margin, and top and bottom stay zero.
		lp.setMargins(sideMargin, 0, sideMargin, 0);
		setLayoutParams(lp);

		artistList = new ArtistListView(getContext(), this);
		artistDetail = new ArtistDetailView(getContext(), this);

		// Child order matters: the list is index 0 and the detail is index 1, so showArtist's
		// showNext and the back path's showPrevious depend on it.
		addView(artistList);
		addView(artistDetail);
		setAnimateFirstView(true);
	}

	@Override
	public void onHeaderClick() {
		setInAnimation(getContext(), R.anim.slide_to_right);
		setOutAnimation(getContext(), R.anim.slide_out_to_right);
		showPrevious();
	}
	
	public void showArtist(ArtistItem artist) {
		// The detail is filled first so its content is ready before the slide-in starts.
		artistDetail.setArtistData(artist);
		setInAnimation(getContext(), R.anim.slide_to_left);
		setOutAnimation(getContext(), R.anim.slide_out_to_left);
		showNext();
	}

	/**
	 * Only acts while the detail is visible; it nulls both animations, and later calls to
	 * onHeaderClick or showArtist restore them.
	 */
	public void hideArtistDetail() {
		if (artistDetail.isShown()) {
			setInAnimation(null);
			setOutAnimation(null);
			showPrevious();
		}
	}

	/**
	 * Reports true only when it consumed the back press by returning from the detail to the list.
	 */
	public boolean handleBackButton() {
		if (artistDetail.isShown()) {
			onHeaderClick();
			return true;
		}
		return false;
	}
}
