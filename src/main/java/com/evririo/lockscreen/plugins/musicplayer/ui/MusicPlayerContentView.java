/*
 * Hosts the search page and the album and artist detail pages as children of one flipper, and
 * switches between them with slide animations. The search page reports a picked result through
 * onResult, which fills the matching detail page and slides to it. onHeaderClick slides back to
 * search and raises the keyboard. The pages list is added to the flipper in the same order, so
 * indexOf on the list equals the child index.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewFlipper;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.model.AlbumItem;
import com.evririo.lockscreen.plugins.musicplayer.model.ArtistItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows any content of Music Player according to user want
 */
public class MusicPlayerContentView extends ViewFlipper implements MusicPlayerPage {

    private final SearchView searchView;
    private final AlbumDetailView albumView;
    private final ArtistDetailView artistView;
    private final List<View> pages;

    public MusicPlayerContentView(final Context context, final PageNavigator navigator) {
        super(context);
        searchView = new SearchView(context, navigator, this);
        albumView = new AlbumDetailView(context, this);
        artistView = new ArtistDetailView(context, this);
        pages = new ArrayList<>();
        pages.add(searchView);
        pages.add(albumView);
        pages.add(artistView);
        for (View view : pages) {
            addView(view);
        }
        setFocusable(true);
        setAnimateFirstView(true);
    }

    @Override
    public void onHeaderClick() {
        // Right-sliding animations mark a move back to search. They must be set before
        // setDisplayedChild to apply to this switch.
        setInAnimation(getContext(), R.anim.slide_to_right);
        setOutAnimation(getContext(), R.anim.slide_out_to_right);
        setDisplayedChild(pages.indexOf(searchView));
        searchView.onShown();
    }

    @Override
    public void onResult(Object data) {
        setInAnimation(getContext(), R.anim.slide_to_left);
        setOutAnimation(getContext(), R.anim.slide_out_to_left);
        // Data of any other type leaves the displayed page as it is, but the animations and
        // keyboard hiding below still run.
        if (data instanceof AlbumItem) {
            final AlbumItem album = (AlbumItem) data;
            albumView.setAlbumData(album);
            setDisplayedChild(pages.indexOf(albumView));
        } else if (data instanceof ArtistItem) {
            final ArtistItem artist = (ArtistItem) data;
            artistView.setArtistData(artist);
            setDisplayedChild(pages.indexOf(artistView));
        }
        // The keyboard opened for the search field is hidden once a detail page is shown.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void resetView() {
        // When search is already displayed, its typed query and results are left untouched.
        // Animations are cleared so the jump back is instant.
        if (!searchView.isShown()) {
            setInAnimation(null);
            setOutAnimation(null);
            setDisplayedChild(pages.indexOf(searchView));
            searchView.reset();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public void onShown() {
        if (searchView.isShown()) {
            searchView.onShown();
        }
    }
}
