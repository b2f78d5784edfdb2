/*
 * Switches between the tab pages (child 0) and the search content (child 1). The shared
 * MusicPlayer is initialised with the application context before either child is built. Both
 * children call refresh through the PageNavigator interface to toggle between them. While
 * attached, the view is MusicPlayer's playlist listener and returns to the first tab when playback
 * starts.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.widget.ViewSwitcher;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer;

/**
 * Main view which shows either the tabs or the content page
 */
public class MusicPlayerMainView extends ViewSwitcher implements MusicPlayer.PlaylistListener, PageNavigator {
    private static final String TAG =  MusicPlayerMainView.class.getSimpleName();

    private final MusicPlayer musicPlayer;
    private MusicPlayerTabsView tabsView;
    private MusicPlayerContentView contentView;

    public MusicPlayerMainView(final Context context) {
        super(context);
        musicPlayer = MusicPlayer.getInstance();
        if (!musicPlayer.isInitialized()) {
            musicPlayer.init(context.getApplicationContext());
        }
        tabsView = new MusicPlayerTabsView(context, this);
        contentView = new MusicPlayerContentView(context, this);
        addView(tabsView);
        addView(contentView);
        setAnimateFirstView(true);
    }

    /**
     * @return true if back button was handled by application
     */
    public boolean handleBackButton() {
        // On the content page, back always returns to the tabs. On the tabs, the current tab
        // decides.
        if (tabsView.isShown()) {
            return tabsView.handleBackButton();
        } else {
            refresh();
            return true;
        }
    }

    @Override
    public void refresh() {
        // Going forward to the content also asks it to focus search and show the keyboard.
        if (tabsView.isShown()) {
            setInAnimation(getContext(), R.anim.slide_to_left);
            setOutAnimation(getContext(), R.anim.slide_out_to_left);
            showNext();
            contentView.onShown();
        } else {
            setInAnimation(getContext(), R.anim.slide_to_right);
            setOutAnimation(getContext(), R.anim.slide_out_to_right);
            showPrevious();
        }
    }

    @Override
    public void onPlaybackStarted() {
        // The content is reset even when the tabs are already displayed, since its search page is
        // then not shown. A later switch therefore opens on an empty search.
        if (contentView.isShown()) {
            setInAnimation(getContext(), R.anim.slide_to_right);
            setOutAnimation(getContext(), R.anim.slide_out_to_right);
            showPrevious();
        }
        contentView.resetView();
        tabsView.showFirstTab();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        com.evririo.lockscreen.utils.Logger.d(TAG, "MusicPlayerMainView:onAttachedToWindow()");
        musicPlayer.setPlaylistListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        musicPlayer.clearPlaylistListener(this);
        super.onDetachedFromWindow();
    }

    public void resetView() {
        setInAnimation(null);
        setOutAnimation(null);
        // Index 0 is the tabs view, the first child added.
        setDisplayedChild(0);
        tabsView.showFirstTab();
    }

}
