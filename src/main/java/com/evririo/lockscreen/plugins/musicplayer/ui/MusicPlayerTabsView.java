/*
 * Builds the music player's tabbed pager from a layout, binding a ViewPager to a sliding tab strip
 * whose tabs come from a resource array of IDs. The pager adapter also hears page changes and
 * answers back presses for the current tab. The search icon asks the navigator to switch to the
 * content page. While attached, the view listens to MusicPlayer state and redraws the tab strip on
 * each change.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayerPagerAdapter;
import com.evririo.lockscreen.plugins.startergallery.CustomSlidingTabLayout;
import com.evririo.lockscreen.utils.assertion.Assert;

import java.util.ArrayList;
import java.util.List;

/**
 * UI part for MusicPlayerPager
 */
public class MusicPlayerTabsView extends LinearLayout implements MusicPlayer.StateListener {

    private static final String TAG = MusicPlayerTabsView.class.getSimpleName();

    private CustomSlidingTabLayout tabLayout;
    private ViewPager mPager;
    private final MusicPlayer musicPlayer;
    private MusicPlayerPagerAdapter tabsAdapter;
    private final PageNavigator navigator;

    public MusicPlayerTabsView(final Context context, final PageNavigator navigator) {
        super(context);
        this.navigator = navigator;
        initialize();
        musicPlayer = MusicPlayer.getInstance();
    }

    private void initialize() {
        final View contentView = inflate(getContext(), R.layout.music_player_pager_view, this);
        mPager = (ViewPager) contentView.findViewById(R.id.pager);
        tabLayout = (CustomSlidingTabLayout) contentView.findViewById(R.id.tabs);

        tabLayout.setCustomTabColorizer(new CustomSlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return 0;
            }

            @Override
            public int getDividerColor(int position) {
                // Every tab gets the same divider colour from resources, whatever its position.
                return ContextCompat.getColor(getContext(), R.color.music_player_tabs_secondary);
            }
        });
        // Each tab is inflated from this layout, with its title placed in the named text view.
        tabLayout.setTabViewIds(R.layout.music_player_tab, R.id.tab_text_view);

        tabsAdapter = new MusicPlayerPagerAdapter(getContext(), getTabs());
        mPager.setAdapter(tabsAdapter);
        tabLayout.setViewPager(mPager);

        // The adapter itself is told of page changes.
        mPager.addOnPageChangeListener(tabsAdapter);
        contentView.findViewById(R.id.music_player_search_icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.refresh();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d(TAG, "onAttachedToWindow() called");
        super.onAttachedToWindow();
        musicPlayer.addStateListener(this);
        // Refreshing right after registering picks up any state change made while the view was
        // detached.
        onStateChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow() called");
        musicPlayer.removeStateListener(this);
        super.onDetachedFromWindow();
    }

    @NonNull
    private List<Integer> getTabs() {
        // Each array entry must be a resource reference. 0 is the default for a missing one and
        // trips the assertion. The typed array is recycled once read and must not be used after
        // that.
        TypedArray tabs = getContext().getResources().obtainTypedArray(R.array.music_player_tabs);
        List<Integer> tabsList = new ArrayList<>();
        for (int i = 0; i < tabs.length(); i++) {
            int resourceId = tabs.getResourceId(i, 0/*it's invalid by default*/);
            Assert.assertTrueLegacy(resourceId != 0, "resource ID must be valid");
            tabsList.add(resourceId);
        }
        tabs.recycle();
        return tabsList;
    }

    /**
     * @return true if back button was handled by component
     */
    public boolean handleBackButton() {
        // The adapter decides by page index. For example, with the second tab open it is asked
        // about index 1.
        return tabsAdapter.handleBackButtonAt(mPager.getCurrentItem());
    }

    public void showFirstTab() {
        mPager.setCurrentItem(0);
    }

    @Override
    public void onStateChanged() {
        tabLayout.refreshTabs();
    }
}
