/*
 * Flips between the playlist list, the track picker and a playlist's detail page, all driven by
 * one MusicPlayerRouter whose target is this view. Child pages call the router, which forwards to
 * onResult, showPlaylistPicker or onHeaderClick here. Forward moves slide left, and returning to
 * the playlist list slides right and reloads it. The pages list is added in the same order as the
 * flipper children, so its indexOf gives the child index.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.model.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles playlist flipping animation
 */
public class MusicPlayerFlipperView extends ViewFlipper implements MusicPlayerRouter.PlaylistRouteListener {

    private List<View> pages;
    private final MusicPlayerRouter router;
    private final PlaylistView playlistView;
    private final PlaylistDetailView detailView;
    private TrackPickerView pickerView;

    @Override
    public void onResult(Playlist playlist) {
        showPlaylistDetail(playlist);
    }

    public MusicPlayerFlipperView(final Context context) {
        super(context);

        // The dimension becomes the left and right margins, while the view fills its parent in
        // both directions.
        final int marginSides = (int) context.getResources().getDimension(R.dimen.music_player_margin_sides);
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(marginSides, 0, marginSides, 0);
        setLayoutParams(params);

        pages = new ArrayList<>();
        // The router must exist before the pages, since each page is built with it.
        router = new MusicPlayerRouter(this);
        playlistView = new PlaylistView(getContext(), router);
        detailView = new PlaylistDetailView(getContext(), router);
        pickerView = new TrackPickerView(getContext(), router);

        pages.add(playlistView);
        pages.add(pickerView);
        pages.add(detailView);
        for (View view : pages) {
            addView(view);
        }
        setAnimateFirstView(true);
    }

    @Override
    public void onHeaderClick() {
        setInAnimation(getContext(), R.anim.slide_to_right);
        setOutAnimation(getContext(), R.anim.slide_out_to_right);
        setDisplayedChild(pages.indexOf(playlistView));
        playlistView.reloadTracks();
    }

    public void showPlaylistDetail(Playlist playlist) {
        detailView.setData(playlist);
        setInAnimation(getContext(), R.anim.slide_to_left);
        setOutAnimation(getContext(), R.anim.slide_out_to_left);
        setDisplayedChild(pages.indexOf(detailView));
    }

    @Override
    public void showPlaylistPicker(Playlist playlist) {
        // The picker gets the playlist before it is shown, because its OK button saves the
        // selection into that playlist.
        pickerView.setPlaylist(playlist);
        setInAnimation(getContext(), R.anim.slide_to_left);
        setOutAnimation(getContext(), R.anim.slide_out_to_left);
        setDisplayedChild(pages.indexOf(pickerView));
    }


    public void resetView() {
        // Animations are cleared so the return to the playlist list is instant. Nothing happens if
        // that list is already displayed.
        if (getDisplayedChild() != pages.indexOf(playlistView)) {
            setInAnimation(null);
            setOutAnimation(null);
            setDisplayedChild(pages.indexOf(playlistView));
        }
    }

    /**
     * @return true if back button was handled by component
     */
    public boolean handleBackButton() {
        // No animation is set here, so the switch reuses whichever animations the last navigation
        // left in place.
        if (getDisplayedChild() != pages.indexOf(playlistView)) {
            setDisplayedChild(pages.indexOf(playlistView));
            return true;
        } else {
            return false;
        }
    }
}
