/*
 * Builds and caches one page view per tab, where each tab is a string resource id that picks the
 * page type and supplies the page title. A page is created the first time instantiateItem asks for
 * its position and is kept in tabViews. Later calls add the same view back, and destroyItem only
 * detaches it, so each page keeps its state while off screen. As the page-change listener, the
 * adapter returns album, artist and playlist pages to their top level when they are selected.
 * handleBackButtonAt passes back presses on to the page at a given index.
 */
package com.evririo.lockscreen.plugins.musicplayer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.ui.AlbumSwitcher;
import com.evririo.lockscreen.plugins.musicplayer.ui.ArtistSwitcher;
import com.evririo.lockscreen.plugins.musicplayer.ui.MusicPlayerFlipperView;
import com.evririo.lockscreen.plugins.musicplayer.ui.NowPlayingView;
import com.evririo.lockscreen.plugins.musicplayer.ui.TracksView;
import com.evririo.lockscreen.utils.assertion.Assert;

import java.util.List;

public class MusicPlayerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    private final Context context;
    /**
     * String resource ids in page order; each id chooses the page type in instantiateItem and is
     * also the page title.
     */
    private final List<Integer> tabs;
    /**
     * Indexed by position, with the same length as tabs. An entry stays null until that page is
     * first instantiated and is never cleared afterwards.
     */
    private final View[] tabViews;
    /**
     * Horizontal margin in pixels, truncated from the dimension resource; only the now-playing and
     * discover pages use it.
     */
    private final int sideMargin;

    public MusicPlayerPagerAdapter(Context context, List<Integer> tabs) {
        this.context = context;
        this.tabs = tabs;
        tabViews = new View[tabs.size()];
        sideMargin = (int) context.getResources().getDimension(R.dimen.music_player_margin_sides);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast holds for every page built below, because each one is assigned to this
        // FrameLayout variable.
        FrameLayout tabView = (FrameLayout) tabViews[position];
        if (tabView != null) {
            // The cached view goes back unchanged, so its content and state from the previous
            // visit remain.
            container.addView(tabView);
        } else {
            switch (tabs.get(position)) {
                case R.string.music_player_tab_now_playing:
                    tabView = new FrameLayout(context);
                    FrameLayout.LayoutParams paramsNowPlaying = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    NowPlayingView nowPlaying = new NowPlayingView(context);
                    // The margin is applied only on the left and right, so the view still fills
                    // the full height.
                    paramsNowPlaying.setMargins(sideMargin, 0, sideMargin, 0);
                    tabView.addView(nowPlaying, paramsNowPlaying);
                    break;
                case R.string.music_player_tab_discover:
                    tabView = new FrameLayout(context);
                    // Inflated without a parent, so the layout params are supplied when it is
                    // added to the wrapper.
                    View discoverMain = View.inflate(context, R.layout.music_player_discover, null);
                    FrameLayout.LayoutParams paramsDiscover = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    paramsDiscover.setMargins(sideMargin, 0, sideMargin, 0);
                    tabView.addView(discoverMain, paramsDiscover);
                    break;
                case R.string.music_player_tab_playlists:
                    tabView = new MusicPlayerFlipperView(context);
                    break;
                case R.string.music_player_tab_tracks:
                    tabView = new FrameLayout(context);
                    // Added with default params and no side margin, unlike the now-playing and
                    // discover pages.
                    tabView.addView(new TracksView(context));
                    break;
                case R.string.music_player_tab_artists:
                    tabView = new ArtistSwitcher(context);
                    break;
                case R.string.music_player_tab_albums:
                    tabView = new AlbumSwitcher(context);
                    break;
                default:
                    Assert.assertTrueLegacy(false, "position must be known in tabs list");
            }
            // Cached before it is added, so the next instantiateItem for this position takes the
            // reuse branch.
            tabViews[position] = tabView;
            container.addView(tabView);
        }
        // The view itself is the page key, which isViewFromObject compares by identity.
        return tabView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; tabViews still holds it for the next instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(tabs.get(position));
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int i) {
        // A page that has never been instantiated is null here, instanceof is false for null, and
        // nothing happens.
        if (tabViews[i] instanceof AlbumSwitcher) {
            ((AlbumSwitcher) tabViews[i]).hideAlbumDetail();
        } else if (tabViews[i] instanceof ArtistSwitcher) {
            ((ArtistSwitcher) tabViews[i]).hideArtistDetail();
        } else if (tabViews[i] instanceof MusicPlayerFlipperView) {
            ((MusicPlayerFlipperView) tabViews[i]).resetView();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Returns the page's own answer for switcher and flipper pages, and false for plain frame
     * pages or pages not yet created.
     */
    public boolean handleBackButtonAt(int i) {
        if (tabViews[i] instanceof AlbumSwitcher) {
            return ((AlbumSwitcher) tabViews[i]).handleBackButton();
        } else if (tabViews[i] instanceof ArtistSwitcher) {
            return ((ArtistSwitcher) tabViews[i]).handleBackButton();
        } else if (tabViews[i] instanceof MusicPlayerFlipperView) {
            return ((MusicPlayerFlipperView) tabViews[i]).handleBackButton();
        } else {
            return false;
        }

    }
}
