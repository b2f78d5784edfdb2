/*
 * Hosts the starter gallery as a standalone settings screen. onCreate builds a
 * GalleryRepository-backed StarterGalleryManager, a StarterPagerAdapter of gallery pages and the
 * tab strip, then wires search through SearchViewHelper and SearchTextWatcher. Gallery actions and
 * page changes are reported to GA with the "Settings" source. The manager reloads on every resume,
 * an open search is closed on back and on stop, and the popup menu is dismissed on pause.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.startergallery.repository.GalleryRepository;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.DimmerHost;
import com.evririo.lockscreen.utils.Typefaces;
import com.google.firebase.perf.metrics.AppStartTrace;

public class StarterGalleryActivity extends DimmerHost implements StarterPagerAdapter.OnActivePageChangedListener {

    private Views views;

    private final StarterListAdapter.PopupMenuView popupMenuView = new PopupMenuViewImpl();

    private SearchViewHelper searchViewHelper;

    private StarterGalleryManager galleryPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the create time under this class name for Firebase Performance start tracing;
        // the start and resume hooks do the same.
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.plugins.startergallery.StarterGalleryActivity");
        super.onCreate(savedInstanceState);

        setTitle(R.string.setting_plugin);
        // Must precede building Views, whose lookups search this layout.
        setContentView(R.layout.starter_gallery_main_layout);

        final GA analytics = GA.getInstance(this);
        analytics.reportPluginSettingsOpened();
        final StarterListAdapter.GalleryActionListener listener = new StarterListAdapter.GalleryActionListener() {

            @Override
            public void onPluginStatusChanged(StarterItem starterItem, boolean newEnableStatus) {
                // searchViewHelper is only assigned later in setupSearch, so a callback arriving
                // before that skips the report.
                if (searchViewHelper != null) {
                    analytics.reportStarterGalleryEnable(starterItem.getStarterName(), searchViewHelper.getActivePageName(), newEnableStatus, "Settings");
                }
            }

            @Override
            public void onGalleryMenuClick(StarterItem relatedItem, String actionName) {
                analytics.reportStarterGalleryMenuClick(relatedItem.getStarterName(), actionName, "Settings");
            }

            @Override
            public void onLaunchSettingsIntent(StarterItem starterItem) {

            }

            @Override
            public void onPluginAction(StarterItem starterItem) {
                // Only actions taken while a search is active report the current query.
                if (searchViewHelper != null && searchViewHelper.isSearchActive()) {
                    analytics.reportStarterGallerySearch(searchViewHelper.getSearchText(), "Settings");
                }
            }
        };
        final GalleryRepository repository = new GalleryRepository(Application.getInstance());
        galleryPresenter = new StarterGalleryManager(repository, this, PluginsController.getDefaultInstance());

        // The activity registers itself as the page-change listener, so onActivePageChanged
        // receives each newly active page.
        StarterPagerAdapter pagerAdapter = StarterPagerAdapter.create(this, listener, this, galleryPresenter, popupMenuView);
        views = new Views(this);

        views.viewPager.setAdapter(pagerAdapter);
        // The adapter must be set first, because setViewPager builds one tab per page from the
        // pager adapter's count and titles.
        views.tabLayout.setViewPager(views.viewPager);

        // Runs last because it needs both the pager adapter and the looked-up views.
        setupSearch(pagerAdapter);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.plugins.startergallery.StarterGalleryActivity");
        super.onStart();
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.plugins.startergallery.StarterGalleryActivity");
        super.onResume();
        // Reloads on every resume, including the first one after onCreate.
        galleryPresenter.reload();
    }

    @Override
    public void onBackPressed() {
        // A true result from closeSearch consumes the press; only a false result falls through to
        // the default back handling.
        if (!searchViewHelper.closeSearch(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open starter popup menu when the screen pauses.
        popupMenuView.dismiss();
    }

    @Override
    public void onStop() {
        // Search is closed on each stop, before the superclass handles the stop.
        searchViewHelper.closeSearch(this);
        super.onStop();
    }

    private void setupSearch(final StarterPagerAdapter pagerAdapter) {
        searchViewHelper = new SearchViewHelper(this, pagerAdapter, views.searchBar, views.searchEditText, views.filterResultsPanel);
        final GA analytics = GA.getInstance(this);
        // One listener serves three views and dispatches on view id: the search button opens
        // search, while the close button and the results panel both close it.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.start_search:
                        analytics.reportStarterGalleryStart("Settings");
                        searchViewHelper.openSearch();
                        break;
                    case android.support.design.R.id.search_close_btn:
                    case R.id.panel_filter_results:
                        searchViewHelper.closeSearch(StarterGalleryActivity.this);
                        break;
                    default:
                        break;
                }
            }
        };

        views.filterResultsPanel.setOnClickListener(listener);
        views.searchButton.setOnClickListener(listener);
        views.searchCloseButton.setOnClickListener(listener);

        final SearchTextWatcher textWatcher = new SearchTextWatcher(pagerAdapter, views.filterResultsPanel);
        // The same watcher handles both text edits and keyboard editor actions on the search
        // field.
        views.searchEditText.addTextChangedListener(textWatcher);
        views.searchEditText.setOnEditorActionListener(textWatcher);
    }

    @Override
    public void onActivePageChanged(GalleryPage page) {
        // The search button is enabled only for pages that supply a list view to filter.
        views.searchButton.setEnabled(page.getListView() != null);
        GA.getInstance(this).reportStarterGalleryImpression(page.getName(), "Settings");
    }

    /**
     * Holds the views of starter_gallery_main_layout, looked up once and then configured in
     * initialize.
     */
    private static class Views {
        private final CustomSlidingTabLayout tabLayout;
        private final FrameLayout filterResultsPanel;
        private final ImageButton searchButton;
        private final ImageButton searchCloseButton;
        private final EditText searchEditText;
        private final ViewGroup searchBar;
        private final ViewPager viewPager;

        Views(Activity parent) {
            tabLayout = (CustomSlidingTabLayout) parent.findViewById(R.id.sliding_tabs);
            searchBar = (ViewGroup) parent.findViewById(android.support.design.R.id.search_bar);
            searchButton = (ImageButton) parent.findViewById(R.id.start_search);
            searchCloseButton = (ImageButton) parent.findViewById(android.support.design.R.id.search_close_btn);
            searchEditText = (EditText) parent.findViewById(R.id.search_edit_text);
            filterResultsPanel = (FrameLayout) parent.findViewById(R.id.panel_filter_results);
            viewPager = (ViewPager) parent.findViewById(R.id.viewpager);
            // The application context is used to load the search field's typeface.
            initialize(parent.getApplicationContext());
        }

        private void initialize(Context context) {
            searchBar.setVisibility(View.GONE);
            // Tabs are inflated from tab_indicator with tab_text as the title, so
            // CustomSlidingTabLayout does not fall back to its default TextView tabs.
            tabLayout.setTabViewIds(R.layout.tab_indicator, R.id.tab_text);
            tabLayout.setSelectedIndicatorColors(-1);
            tabLayout.setDividerColors(Color.TRANSPARENT);

            // Keeps up to three pages on each side of the current one alive instead of recreating
            // them when paging.
            viewPager.setOffscreenPageLimit(3);
            // Lets pages draw outside their bounds while StarterPageTransformer moves them; the
            // true argument draws pages in reverse order.
            viewPager.setClipChildren(false);
            viewPager.setPageTransformer(true, new StarterPageTransformer());

            searchEditText.setTypeface(Typefaces.WhitneyMedium.getInstance(context));
        }
    }
}
