/*
 * Presents the same starter gallery inside the lock screen as a slider plugin. The constructor
 * builds a StarterGalleryManager that refuses to explore this plugin itself, plus a pager of an
 * all-starters page and an active-starters page that share one popup menu. Views are inflated only
 * after the plugin is attached to an activity, by a task posted to the UI thread, so the view
 * fields stay null until then. Expanding reloads the manager and attaches the adapter and tabs;
 * collapsing closes the popup and search, detaches them and calls consumeChanges. Analytics
 * reports use the "Starter" source.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.DrawablePair;
import com.evririo.lockscreen.plugins.INotification;
import com.evririo.lockscreen.plugins.ReaderPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.startergallery.repository.GalleryRepository;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;

public class StarterGalleryPlugin extends ReaderPlugin
        implements StarterPagerAdapter.OnActivePageChangedListener, StarterListAdapter.GalleryActionListener {
    private static final String TAG = StarterGalleryPlugin.class.getSimpleName();

    /**
     * Main-thread handler from ExecutorsController, used to defer view creation in
     * onAttachedToActivity.
     */
    private final Handler mHandler = ExecutorsController.INSTANCE.UI_THREAD;

    private final StarterListAdapter.PopupMenuView popupMenuView;

    private ViewGroup mMainLayout;

    private CustomSlidingTabLayout mTabLayout;

    private ViewPager mViewPager;

    private StarterPagerAdapter mPageAdapter;

    private ViewGroup mSearchInputPanel;

    private ImageButton mSearchBtn;

    private EditText mSearchEditText;

    private StarterGalleryManager mGalleryPresenter;

    private SearchViewHelper searchViewHelper;

    public StarterGalleryPlugin(Context context) {
        super(context, DrawablePair.createSingle(PreloadedDrawables.createDrawableSupplier(context,
                R.string.drawable_add_new_plugin_icon, R.drawable.vec_add_new_plugin_icon)));
        // Animation is turned off on mAnimatedChildWithView, which later receives mMainLayout as
        // its view.
        mAnimatedChildWithView.setAnimationEnabled(false);
        final GalleryRepository repository = new GalleryRepository(Application.getInstance());
        mGalleryPresenter = new StarterGalleryManager(repository, getContext(), PluginsController.getDefaultInstance()) {
            @Override
            public void explore(StarterItem item) {
                // Exploring the gallery's own entry is dropped with a debug log; every other item
                // goes to the default explore.
                if (item.getStarterName().equals(getPluginId())) {
                    Logger.d(TAG, "launchPluginOpen - ignoring call to open itself");
                } else {
                    super.explore(item);
                }

            }
        };
        popupMenuView = new PopupMenuViewImpl();
        // Both pages share the presenter, this plugin as action listener and one popup menu, so
        // collapse only needs to dismiss that one menu.
        GalleryPage pages[] = new GalleryPage[] {
                new AllStartersPage(mContext, mGalleryPresenter, this, popupMenuView),
                new ActiveStarterPage(mContext, mGalleryPresenter, this, popupMenuView)
        };
        // Built once here and reused on every expand, since collapse only detaches it from the
        // pager.
        mPageAdapter = new StarterPagerAdapter(this, pages);
    }

    private void initViews() {
        // Inflated without a parent, with the Theme_Preference_NoTitlebar style applied over the
        // plugin context.
        mMainLayout = (ViewGroup) LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.Theme_Preference_NoTitlebar))
                .inflate(R.layout.starter_gallery_main_layout, null);
        mTabLayout = (CustomSlidingTabLayout) mMainLayout.findViewById(R.id.sliding_tabs);
        mTabLayout.setTabViewIds(R.layout.tab_indicator, R.id.tab_text);
        mTabLayout.setSelectedIndicatorColors(-1);
        mTabLayout.setDividerColors(Color.TRANSPARENT);
        mViewPager = (ViewPager) mMainLayout.findViewById(R.id.viewpager);

        // Keeps four offscreen pages on each side, one more than the settings activity keeps.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setClipChildren(false);
        // Pages may draw beyond their bounds during StarterPageTransformer animations and are
        // drawn in reverse order.
        mViewPager.setPageTransformer(true, new StarterPageTransformer());

        mSearchInputPanel = (ViewGroup) mMainLayout.findViewById(android.support.design.R.id.search_bar);
        mSearchInputPanel.setVisibility(View.GONE);
        mSearchBtn = (ImageButton) mMainLayout.findViewById(R.id.start_search);
        final ImageButton searchCloseButton = (ImageButton) mMainLayout.findViewById(android.support.design.R.id.search_close_btn);
        mSearchEditText = (EditText) mMainLayout.findViewById(R.id.search_edit_text);
        mSearchEditText.setTypeface(Typefaces.WhitneyMedium.getInstance(mContext));
        final FrameLayout filterResultsPanel = (FrameLayout) mMainLayout.findViewById(R.id.panel_filter_results);

        searchViewHelper = new SearchViewHelper(getContext(), mPageAdapter, mSearchInputPanel, mSearchEditText, filterResultsPanel);
        // Uses the same id dispatch as the settings screen, except that search starts are reported
        // with the "Starter" source.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.panel_filter_results:
                    case android.support.design.R.id.search_close_btn:
                        searchViewHelper.closeSearch(getActivity());
                        break;
                    case R.id.start_search:
                        GA.getInstance(getContext()).reportStarterGalleryStart("Starter");
                        searchViewHelper.openSearch();
                        break;
                    default:
                        break;
                }
            }
        };

        filterResultsPanel.setOnClickListener(listener);
        mSearchBtn.setOnClickListener(listener);
        searchCloseButton.setOnClickListener(listener);

        // One watcher handles both typed text and editor actions on the search field.
        SearchTextWatcher textWatcher = new SearchTextWatcher(mPageAdapter, filterResultsPanel);
        mSearchEditText.addTextChangedListener(textWatcher);
        mSearchEditText.setOnEditorActionListener(textWatcher);
    }

    @NonNull
    @Override
    public Drawable getDefaultSettingsIcon() {
        return PreloadedDrawables
                .getDrawable(getContext().getResources().getString(R.string.drawable_settings_addplugin_icon));
    }

    @Override
    public void update(int screen, boolean notify) {
    }

    @Override
    public INotification getNotification(int screen) {
        return null;
    }

    @Override
    public void unlock(int screen) {
    }

    @Override
    public boolean isTrashable() {
        // The plugin is trashable only while the starterGalleryPermanent setting is off.
        return !Application.getInstance().getSettings().pluginSettings.starterGalleryPermanent.get();
    }

    @Override
    public int getScreenCount(LockerActivity.PluginViewType pluginViewType) {
        // The gallery always occupies a single screen, whatever the view type.
        return 1;
    }

    @Override
    public String getName() {
        return getContext().getResources().getString(R.string.starter_gallery_plugin_name);
    }

    @Override
    public String getDescription() {
        return getContext().getResources().getString(R.string.starter_gallery_plugin_desc);
    }

    @Override
    public String getScreenInfo(int i) {
        return null;
    }

    @Override
    public Intent getSettingsIntent() {
        return null;
    }

    @Override
    public String getPackageName() {
        // The plugin id doubles as its package name, matching the id that explore checks against.
        return getPluginId();
    }

    @Override
    public String getScreenDescription(int screen) {
        return getDescription();
    }

    @Override
    protected void onAttachedToActivity(@NonNull Activity activity) {
        super.onAttachedToActivity(activity);
        // Posted rather than run inline, so the view fields stay null until the UI thread handles
        // this task; initViews must finish before setView receives mMainLayout.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                initViews();
                mAnimatedChildWithView.setView(mMainLayout);
            }
        });
    }

    @Override
    public boolean isAllowedByDefault() {
        return true;
    }

    @Override
    public void onPluginStatusChanged(StarterItem item, boolean newEnableStatus) {
        GalleryPage activePage = mPageAdapter.getActivePage();
        // listCase is null when no page is active yet.
        String listCase = activePage == null ? null : activePage.getName();
        GA.getInstance(getContext()).reportStarterGalleryEnable(item.getStarterName(), listCase, newEnableStatus, "Starter");
    }

    @Override
    public void onExpand(SliderChild sliderChild) {
        super.onExpand(sliderChild);
        // The manager reloads before the adapter is set, and the adapter is set before
        // setViewPager, which builds one tab per page from the adapter's count and titles.
        mGalleryPresenter.reload();
        mViewPager.setAdapter(mPageAdapter);
        mTabLayout.setViewPager(mViewPager);
    }

    @Override
    public void onCollapse(SliderChild sliderChild) {
        super.onCollapse(sliderChild);
        popupMenuView.dismiss();
        searchViewHelper.closeSearch(getActivity());
        // The adapter is set only in onExpand, so this is skipped on a collapse with no expand
        // before it.
        if (mViewPager.getAdapter() != null) {
            // Tabs are detached before the adapter; setViewPager(null) clears the tab strip's
            // views.
            mTabLayout.setViewPager(null);
            mViewPager.setAdapter(null);
        }
        // Called on every collapse, after the pager has been detached.
        mGalleryPresenter.consumeChanges();
    }

    @Override
    protected int getSliderColor() {
        return ContextCompat.getColor(getContext(), R.color.starter_gallery_content_background);
    }

    @Override
    public int getTitleBackColor() {
        return ContextCompat.getColor(getContext(), R.color.starter_gallery_title_back);
    }

    @Override
    public int getTitleFontColor() {
        return ContextCompat.getColor(getContext(), R.color.starter_gallery_title_font);
    }

    @Override
    @ColorInt
    public int getDescriptionFontColor() {
        return ContextCompat.getColor(getContext(), R.color.starter_gallery_description_font);
    }

    @Override
    public void onActivePageChanged(GalleryPage page) {
        // Search is allowed only on pages that can hand back a list view.
        mSearchBtn.setEnabled(page.getListView() != null);
        GA.getInstance(mContext).reportStarterGalleryImpression(page.getName(), "Starter");
    }

    @Override
    public boolean handleBackButton() {
        // Short-circuits: when closing the search consumes the press, the superclass handler is
        // never asked.
        final boolean result = searchViewHelper.closeSearch(getActivity()) || super.handleBackButton();
        Logger.d(TAG, "handleBackButton() returned: " + result);
        return result;
    }

    @Override
    protected void attachReader(@NonNull View view) {
    }

    @Override
    protected void detachReader() {
    }

    @Override
    public void onPluginAction(StarterItem starterItem) {
        // The query is reported only while the search panel is visible, and it is read straight
        // from the edit text.
        if (mSearchInputPanel.getVisibility() == View.VISIBLE) {
            GA.getInstance(getContext()).reportStarterGallerySearch(mSearchEditText.getText().toString(), "Starter");
        }
    }

    @Override
    public void onGalleryMenuClick(StarterItem relatedItem, String actionName) {
        GA.getInstance(getContext()).reportStarterGalleryMenuClick(relatedItem.getStarterName(), actionName, "Starter");
    }

    @Override
    public void onLaunchSettingsIntent(StarterItem starterItem) {
        // The cast assumes the host is a LockerActivity; nothing happens when getActivity returns
        // null.
        LockerActivity activity = (LockerActivity) getActivity();
        if (activity != null) {
            // Passes this plugin's id with 0 and true to the host, rather than opening an intent,
            // since getSettingsIntent returns null.
            activity.setPluginPosition(getPluginId(), 0, true);
        }
    }
}
