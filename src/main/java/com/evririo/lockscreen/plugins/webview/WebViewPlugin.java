/*
 * Shows one starter's web pages on the lock screen in a ViewPager, or sends them to a reader view
 * or an external browser instead. Page configs are kept in WebUrlStore under the plugin id.
 * setUrls and setNextArticleUrls write those configs and call updateData, which sets the plugin's
 * enabled state and posts a fresh PageEntry list to WebViewPagerAdapter on the UI thread. onExpand
 * and onCollapse resume and release the adapter, show the operator-data consent dialog or queue a
 * URL refresh, and start the magazine web ad trigger. onInterstitialStateChange and
 * processWebAdTrigger decide when that trigger fires after an interstitial. Pager state is saved
 * into mSavedState in onDestroy and restored in onAttachedToActivity; it is cleared whenever new
 * pages are set or the plugin is disabled.
 */
package com.evririo.lockscreen.plugins.webview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.customtabs.BrowserReporter;
import com.evririo.lockscreen.customtabs.InterstitialUrlOpener;
import com.evririo.lockscreen.customtabs.UrlOpener;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.launcher.GuideDialog;
import com.evririo.lockscreen.notifications.BaseReaderController;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.INotification;
import com.evririo.lockscreen.plugins.ReaderPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.dynamic.DynamicPluginAttributes;
import com.evririo.lockscreen.plugins.dynamic.DynamicStarter;
import com.evririo.lockscreen.plugins.interstitials.AdWrapper;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.plugins.utils.ReplaceUrlHelper;
import com.evririo.lockscreen.plugins.webview.WebViewPagerAdapter.PageEntry;
import com.evririo.lockscreen.plugins.webview.WebViewPagerAdapter.PageWebViewClient;
import com.evririo.lockscreen.plugins.webview.config.SetterConfig;
import com.evririo.lockscreen.plugins.webview.config.WebUrlGroup;
import com.evririo.lockscreen.plugins.webview.config.WebUrlStore;
import com.evririo.lockscreen.security.DeviceLockState;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.sliderPlugin.AbstractSliderTouchHandler;
import com.evririo.lockscreen.ui.sliderPlugin.LoadingView;
import com.evririo.lockscreen.ui.sliderPlugin.SearchSliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPluginView;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.StatusBarLayoutAdjuster;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.permissions.PermissionPluginState;
import com.evririo.lockscreen.utils.permissions.PermissionRequestReason;
import com.evririo.lockscreen.utils.permissions.PermissionsGroup;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.suspendMonetization.MonetizationAsset;
import com.brilerex.plugin.util.PluginKeys;
import com.evririo.start.server.recommender.model.NextArticleData;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plugin to display web pages
 */
public class WebViewPlugin extends ReaderPlugin implements DynamicStarter
{
    private static final String   TAG                             = WebViewPlugin.class.getSimpleName();

    /**
     * Format for a per-plugin preference key, filled with the plugin id in getWasPreloadedKey; the
     * key records whether the first page has already been preloaded once.
     */
    private static final String WAS_PRELOADED_KEY_FORMAT = "%s_was_preloaded_key";
    /**
     * Minimum gap in milliseconds between two permission requests from askForPermission. It is
     * measured against the static mLastAskForPermission, so the gap is shared by every instance of
     * this plugin.
     */
    private static final long ASK_FOR_PERMISSION_INTERVAL = 3000L;
    /**
     * Stays true until updateData first sees at least one active config. The change from empty to
     * non-empty takes updateData's first branch, and the flag goes back to true when the configs
     * run out.
     */
    private                 boolean isEmpty                       = true;
    /**
     * True while a reader view is inside mMainLayout, set by attachReader and cleared by
     * detachReader. getScreenCount and getMagazineWebAdHandler use it to choose between the reader
     * and the pager.
     */
    private boolean mReaderAttached       = false;
    /**
     * mViewPager and mMainLayout are built on the UI thread by the task the constructor posts, so
     * they are null until that task has run.
     */
    private ViewPager                     mViewPager;
    private FrameLayout                         mMainLayout;
    /**
     * White loading overlay placed over the pager while an interstitial loads; null when none is
     * shown.
     */
    private View                                mInterstitialLoadingView;


    /**
     * URL kept by showReader when the external browser path is taken. unlock opens it in place of
     * the page URL, and getSliderChild clears it on the external path.
     */
    private String                                                         mNotificationUrl;
    private Handler mHandler;
    private WebViewPagerAdapter                        mPagerAdapter;
    private SharedPreferences                                              mPreferences;
    private ReplaceUrlHelper mReplaceUrlHelper;
    private  OperatorDataAccessDialog mOperatorDataAccessAlertDialog;

    /**
     * Static, so it is shared by all instances. It is the page age in minutes that UrlRefreshTask
     * passes to PageEntry.shouldRefresh.
     */
    private static Resource<Integer>            mMinutesToRefresh             = PreferenceFactory.integerPreferenceFromRes(
                                                                                      Application.getInstance(),
                                                                                      R.string.webview_page_container_minutes_to_refresh_key,
                                                                                      R.integer.webview_page_container_minutes_to_refresh_default,
                                                                                      DebouncedQueues.provisionedFilter);

    /**
     * Set to true when updateData posts new pages, and to false after saved state is restored or a
     * preload runs; shouldPreloadWebView requires it to be true.
     */
    private                 boolean                        mFirstLoad                    = true;

    private final UrlOpener mExternalBrowserFeedOpener;
    /**
     * Both suppliers read their preference on each get(), so changes take effect without
     * rebuilding the plugin.
     */
    private final Supplier<Boolean> mUseExternalBrowserGlobal;
    private final Supplier<Boolean> mExternalBrowserWithNativeSecurity;

    /**
     * Pending magazine web ad trigger for the current expand; set back to null on collapse so
     * detachReader cannot dispatch an old one.
     */
    @Nullable private WebAdTrigger mMagazineWebAdTrigger;

    /**
     * Static time of the last permission request in milliseconds; -1 means none yet. It is written
     * by updateLastPermissionRequestTime.
     */
    private static long mLastAskForPermission = -1;
    /**
     * Filled by the adapter in onDestroy and read back in onAttachedToActivity. It is cleared when
     * new pages are set or the plugin is disabled, so stale pages are never restored.
     */
    private Map<String, Bundle> mSavedState = new HashMap<>();

    private boolean mIsPreloadEnabled = false;
    private final DynamicPluginAttributes dynamicPluginAttributes;
    /**
     * Number of interstitials shown since the last expand. onExpand resets it, the SHOWN state
     * increments it, and processWebAdTrigger only fires while it is zero.
     */
    private AtomicInteger mDisplayedInterstitialAds = new AtomicInteger(0);

    /**
     * Constructor for plugin.
     *
     * @param ctx the Context
     */
    public WebViewPlugin(Context ctx, DynamicPluginAttributes dynamicPluginAttributes)
    {
        super(ctx, defaultIcon);
        this.dynamicPluginAttributes = dynamicPluginAttributes;
        setAllowByDefault(true);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        mReplaceUrlHelper= ReplaceUrlHelper.getInstance();
        mPagerAdapter = new WebViewPagerAdapter(getContext(), mTitleListener, this);
        // Cached here and refreshed in updatePreloadState each time new pages are applied.
        mIsPreloadEnabled = mPagerAdapter.isPreloadEnabled();

        mHandler = ExecutorsController.INSTANCE.UI_THREAD;
        // Posted at the front of the UI handler queue so the pager and main layout exist before
        // earlier-queued messages run, including the page update posted by updateData and the
        // setView posted in onAttachedToActivity.
        mHandler.postAtFrontOfQueue(new Runnable()
        {
            @Override
            public void run()
            {
                mViewPager = new WebViewPager(getContext());
                mViewPager.setAdapter(mPagerAdapter);
                mViewPager.setOnPageChangeListener(mPageChangeListener);

                mMainLayout = new FrameLayout(mContext);
                mMainLayout.addView(mViewPager);
            }
        });

        mUseExternalBrowserGlobal = PreferenceFactory.booleanPreferenceFromRes(ctx,
                                                                               R.string.webview_use_external_browser_key,
                                                                               R.bool.webview_use_external_browser,
                                                                               DebouncedQueues.provisionedFilter);

        mExternalBrowserWithNativeSecurity = PreferenceFactory.booleanPreferenceFromRes(getContext(), R.string.external_browser_allow_with_native_security_key,
                R.bool.external_browser_allow_with_native_security_value, DebouncedQueues.provisionedFilter);

        // The opener uses the "starterOpen" placement, the same name onExpand checks with
        // isAdActive. It gets the activity lazily, because the plugin may not be attached yet.
        final Supplier<ILockScreenPlugin> supplier = Suppliers.ofInstance(this);
        mExternalBrowserFeedOpener = new InterstitialUrlOpener(getContext(),
                                                       supplier,
                                                       new Supplier<Activity>()
                                                       {
                                                           @Override
                                                           public Activity get()
                                                           {
                                                               return WebViewPlugin.this.getActivity();
                                                           }
                                                       },
                                                       "starterOpen",
                                                       true);
    }

    @Override
    public synchronized void initializeFromSettings() {
        // Settings initialisation only rebuilds the page list from the stored configs.
        updateData();
    }

    @Override
    public boolean isVisibleInSettingsByDefault() {
        return true;
    }

    /**
     * @param newUrlGroupMap new URLs that are brought to substitute to previous with WebUrlStore
     */
    public static synchronized void setUrls(final Context context, final Map<String, WebUrlGroup> newUrlGroupMap)
    {
        // An empty map changes nothing. Each starter key is handled on its own by
        // proccessStarterUrls, under the class lock.
        if (newUrlGroupMap.size() != 0)
        {
            for (String nameStarter : newUrlGroupMap.keySet())
            {
                proccessStarterUrls(context, newUrlGroupMap.get(nameStarter).getSetterConfigs(), nameStarter);
            }
        }
    }

    /**
     * Replaces the stored URLs of a starter with the new ones.
     * @param newUrkGroup new collection to pass inside the WebUrlStore
     * @param nameStarter starter name used as key in the WebUrlStore
     */
    private static void proccessStarterUrls(final Context context, final List<SetterConfig> newUrkGroup,
            String nameStarter)
    {
        // The current configs are read before removeConfigs wipes them, so their enabled flags can
        // be copied onto the matching new entries.
        final List<SetterConfig> currentSetterConfigs = WebUrlStore.getInstance(context)
                .getConfigs(nameStarter);
        final WebUrlStore webUrlStore = WebUrlStore.getInstance(context);
        webUrlStore.removeConfigs(nameStarter);
        // keep enabled status from old configs
        for (final SetterConfig newUrl : newUrkGroup)
        {
            // the pages belong to the starter they are given under
            newUrl.setStarterName(nameStarter);
            // The match uses SetterConfig's equals. A new entry with no match keeps whatever
            // enabled value it arrived with.
            final int indexOfCurrentUrl = currentSetterConfigs.indexOf(newUrl);
            if (indexOfCurrentUrl != -1)
            {
                newUrl.setEnabled(currentSetterConfigs.get(indexOfCurrentUrl).isEnabled());
            }
        }

        WebUrlStore.getInstance(context).addConfigs(newUrkGroup);
        // Only a registered plugin under this starter name that is a WebViewPlugin is rebuilt; any
        // other plugin type, or none, is left alone.
        final ILockScreenPlugin ILockScreenPlugin = PluginsController.getDefaultInstance().getPluginByKey(
                nameStarter);
        if (ILockScreenPlugin instanceof WebViewPlugin)
        {
            ((WebViewPlugin) ILockScreenPlugin).updateData();
        }
    }

    /**
     * For each starter, builds next-article configs from the recommender data and saves them.
     * Unlike proccessStarterUrls, it copies no enabled flags from older configs. The matching
     * WebViewPlugin, if any, then rebuilds its pages.
     */
    public static void setNextArticleUrls(final Map<String, List<NextArticleData>> mData) {
        final WebUrlStore webUrlStore = WebUrlStore.getInstance(Application.getInstance());

        for (final String nameStarter : mData.keySet()) {
            final List<SetterConfig> newUrkGroup = webUrlStore.createNextArticleConfigs(mData.get(nameStarter));
            webUrlStore.saveConfigs(newUrkGroup);
            final ILockScreenPlugin ILockScreenPlugin = PluginsController.getDefaultInstance().getPluginByKey(nameStarter);
            if (ILockScreenPlugin instanceof WebViewPlugin)
            {
                ((WebViewPlugin) ILockScreenPlugin).updateData();
            }
        }
    }

    /**
     * Nothing is presented to plugin bar
     */
    @Override
    public void update(int screen, boolean isUserAction)
    {
    }

    /**
     * Nothing is presented to plugin bar
     */
    public void updateAll()
    {
    }

    /**
     * No notifications displayed for plugin
     */
    @Override
    public INotification getNotification(int screen)
    {
        return null;
    }

    /**
     * No unlocking
     */
    @Override
    public void unlock(int screen)
    {
    }

    /**
     * @return number of initialised tabs
     */
    @Override
    public int getScreenCount(LockerActivity.PluginViewType type)
    {
        // While a reader is attached, the screens come from the reader; otherwise they are the
        // pager's pages.
        return (mReader != null && mReaderAttached) ? mReader.getReaderScreenCount() : mPagerAdapter.getCount();
    }

    @Override
    public String getScreenInfo(int screen)
    {
        final PageEntry pageContainer = mPagerAdapter.getPage(screen);
        // Positions without a page give null rather than an empty title.
        return pageContainer != null ? pageContainer.getTitle() : null;
    }

    @Override
    public android.content.Intent getSettingsIntent() {
        final List<SetterConfig> listStarters = WebUrlStore.getInstance(getContext())
                .getSettingsConfigs(getStarterName());

        // The settings screen is offered only when the starter has two or more settings configs;
        // with zero or one, null is returned.
        if (listStarters.size() > 1)
        {
            final android.content.Intent pluginIntent = new android.content.Intent(getContext(),
                                                                                   WebViewSettingsActivity.class);
            pluginIntent.putExtra("com.evririo.lockscreen.plugins.STARTER_NAME_KEY", getStarterName());
            return pluginIntent;
        }
        return null;
    }

    @Override
    public String getScreenDescription(int screen)
    {
        final PageEntry pageContainer = mPagerAdapter.getPage(screen);
        return pageContainer != null ? pageContainer.getDescription() : null;
    }

    @Override
    public boolean handleBackButton()
    {
        // Any set reader takes the back press, whether or not it is attached.
        if (mReader != null)
        {
            mReader.handleBackButton();
            return true;
        }

        // Order for the pager: first dismiss a full-screen custom view, then go back in the page
        // history, and otherwise return false so the caller handles the press.
        final int currentPage = mViewPager.getCurrentItem();
        final PageEntry pageContainer = mPagerAdapter.getPage(currentPage);
        if (pageContainer == null)
        {
            return false;
        }
        final WebView webView = pageContainer.getWebView();
        if (webView == null)
        {
            return false;
        }

        // Assumes the page's events listener is the adapter's PageWebViewClient.
        final PageWebViewClient client = (PageWebViewClient) webView.getEventsListener();
        if (client.getCustomView() != null)
        {
            // Dismiss the custom view before returning to the previous page
            client.onHideCustomView();
            return true;
        }

        if (webView.canGoBack())
        {
            // Clears the client's error flag so the previous page is not shown in an error state.
            client.setError(false);
            // Reset the webview before going back
            webView.onPause();
            webView.onResume();
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onExpand(SliderChild sliderChild)
    {
        mIsExpanded = true;
        // Resets the count for this expand so processWebAdTrigger only counts interstitials shown
        // from now on.
        mDisplayedInterstitialAds.set(0);
        mPagerAdapter.onResume();
        boolean isIntentGmailOpen = false;

        // For the current page: restore its state, open the next-article reader if it is
        // internal-only, show the consent dialog or queue a refresh, and then check the cookie
        // handoff, which may finish the activity.
        final PageEntry currentPage = mPagerAdapter.currentPage();
        if (currentPage != null)
        {
            currentPage.restoreState();
            showNextArticleUrl(currentPage);
            validateUrl(currentPage);
            isIntentGmailOpen = checkIfGmailOpened(currentPage.getUrl());
        }

        mDescriptionBlock.scrollToScreen(mViewPager.getCurrentItem());
        final WebAdTrigger.WebAdTriggerListener handler = getMagazineWebAdHandler();
        // With no cookie handoff and a trigger listener: if either placement has an interstitial
        // active, wait and let processWebAdTrigger fire once no interstitial was shown. Otherwise
        // dispatch a trigger at once, but only when interstitial monetization is enabled.
        mWaitForFirstInterstitial = false;
        if (!isIntentGmailOpen && handler != null)
        {
            if (InterstitialsManager.getInstance(mContext).isAdActive(this, "starterOpen") ||
                    InterstitialsManager.getInstance(mContext).isAdActive(this, "notificationOpen")) {
                // yes, we are going to show an interstitial
                mWaitForFirstInterstitial = true;
            } else {
                if (Application.getInstance().getSuspendMonetization().isMonetizationEnabled(MonetizationAsset.INTERSTITIAL))
                {
                    Logger.d(WebAdTrigger.TAG, "Interstitial missing, Magazine WebAd will be triggered in: " + handler.getClass().getCanonicalName());
                    mMagazineWebAdTrigger = new WebAdTrigger();
                    handler.dispatchWebAdTrigger(mMagazineWebAdTrigger);
                }

                // no, don't wait for the interstitial
                mWaitForFirstInterstitial = false;
            }
        }

        // The base expand runs last, after the plugin's own expand state is set.
        super.onExpand(sliderChild);
    }

    /**
     * Expects a page at the pager's current position; it reads that page's external-browser flag.
     */
    private boolean isDrawerConfigToExternalBrowser() {
        final PageEntry pageEntry = mPagerAdapter.getPage(mViewPager.getCurrentItem());
        return pageEntry.useExternalBrowser();
    }

    boolean mIsExpanded = false;

    /**
     * Acts only when the device is natively locked and the external browser is enabled globally or
     * for the current page. If the URL has a cookie (after expired cookies are dropped), it stores
     * flags to resend the URL, dismisses the keyguard when allowed, and finishes the locker
     * activity without animation. It returns true even when there is no current activity.
     */
    public boolean checkIfGmailOpened(String intentionUri) {
        if(DeviceLockState.isNativeDeviceLocked() && (mUseExternalBrowserGlobal.get() || isDrawerConfigToExternalBrowser())) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeExpiredCookie();
            String cookieValue = cookieManager.getCookie(intentionUri);
            if (Strings.isNullOrEmpty(cookieValue)) {
                return false;
            }

            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putBoolean("load_in_native_browser", false);
            editor.putBoolean("resendIntention", true);
            editor.putString("intentionUri", intentionUri);
            editor.apply();

            //close lockerActivity and resend the intent
            final LockerActivity activity = LockerActivity.getCurrentActivity();

            if (activity != null) {
                final KeyguardIntentHandler keyguardIntentHandler = Application.getInstance().getService(KeyguardIntentHandler.class);
                if (keyguardIntentHandler.canStartActivityNow(null, true)) {
                    keyguardIntentHandler.dismissKeyguardWithSplash(activity, null, null);
                }
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
            return true;
        }
        return false;
    }


    /**
     * Prefers the attached reader when it is a trigger listener. If that reader cannot handle the
     * trigger, null is returned and the pager is not tried. The pager is used when no reader is
     * attached or the reader is not a listener.
     */
    @Nullable private WebAdTrigger.WebAdTriggerListener getMagazineWebAdHandler()
    {
        if (mReaderAttached && mReader instanceof WebAdTrigger.WebAdTriggerListener)
        {
            WebAdTrigger.WebAdTriggerListener triggerHandler = (WebAdTrigger.WebAdTriggerListener) mReader;
            if (triggerHandler.canHandleTrigger())
            {
                return triggerHandler;
            }
        }
        else if (mPagerAdapter.canHandleTrigger())
        {
            return mPagerAdapter;
        }
        return null;
    }


    @Override
    public AbstractAnimatedChild getChild(final int screen, final LockerActivity.PluginViewType type)
    {
        final List<SetterConfig> starters = WebUrlStore.getInstance(getContext())
                .getActiveConfigs(getStarterName());
        // The size check skips the lookup when the adapter's position lies past the active
        // configs. The permission request is made only for URLs that need user data filled in.
        if (starters.size() > mPagerAdapter.getCurrentPosition())
        {
            String sockUrl = starters.get(mPagerAdapter.getCurrentPosition()).getUrl();
            if (mReplaceUrlHelper.needsUserDataReplacement(sockUrl))
            {
                askForPermission();

            }
        }
        return super.getChild(screen, type);
    }

    /**
     * Stop all loads and release pages on collapse
     */
    @Override
    public void onCollapse(SliderChild sliderChild)
    {
        // The dialog is dismissed and custom views are hidden before the current page is stopped
        // or torn down.
        mIsExpanded = false;
        super.onCollapse(sliderChild);
        if (mOperatorDataAccessAlertDialog != null && mOperatorDataAccessAlertDialog.isShowing()) {
            mOperatorDataAccessAlertDialog.dismiss();
        }
        mPagerAdapter.hideCustomViews();

        final PageEntry currentPage = mPagerAdapter.getPage(mViewPager.getCurrentItem());
        if (currentPage != null)
        {
            // Stamps the load time before teardown, so the page age used by shouldRefresh counts
            // from this collapse.
            currentPage.touchLoadTime();
            final WebView webView = currentPage.getWebView();
            if (webView != null)
            {
                // Magazine pages destroy their layout and are not released through the adapter.
                // Other pages stop loading and are then paused and released.
                if (currentPage.isMagazine())
                {
                    currentPage.destroyLayout();
                }
                else
                {
                    webView.stopLoading();
                }
            }
        }

        if (currentPage != null && !currentPage.isMagazine())
        {
            mPagerAdapter.pauseAndReleasePage(mViewPager.getCurrentItem());
        }
        mPagerAdapter.destroy();

        mPagerAdapter.clearChooser();

        WebView.resumeAllWebViews();

        mPagerAdapter.onPause();

        // The permission state moves on at collapse only while the plugin is not paused.
        if (!mIsPaused)
        {
            mNeedToCallWeatherPermission = mNeedToCallWeatherPermission.nextStateOnCollapse();
        }

        final LockerActivity activity = LockerActivity.getCurrentActivity();
        // The cancel reason tells a paused activity apart from a starter that was only closed.
        if (activity != null && activity.isPaused())
        {
            cancelLoadingAd("Activity closed", AbstractPlugin.CancelReason.ACTIVITY_PAUSE);
        }
        else
        {
            cancelLoadingAd("Starter closed", AbstractPlugin.CancelReason.STARTER_CLOSED);
        }

        mMagazineWebAdTrigger = null;
    }

    @Override
    public void onScreenDisplayStatusChange(final int screen, final boolean isDisplayed)
    {
        onScreenDisplayStatusChangeAfterSecurityCheck(screen, isDisplayed);
    }

    /**
     * When shown, installs the status bar adjuster and switches the window to ADJUST_RESIZE so the
     * keyboard resizes the page. When hidden, removes the adjuster and goes back to ADJUST_PAN.
     */
    private void onScreenDisplayStatusChangeAfterSecurityCheck(final int screen, final boolean isDisplayed) {
        super.onScreenDisplayStatusChange(screen, isDisplayed);

        if (isDisplayed)
        {
            if (getActivity() != null) {
                mBug5497Workaround = new StatusBarLayoutAdjuster(getActivity());
                mBug5497Workaround.addListener();
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            // Tells the adapter the current page again, so it is reselected each time the screen
            // is shown.
            mPagerAdapter.onPageSelected(mViewPager.getCurrentItem());
        }
        else
        {
            if (mBug5497Workaround != null) {
                mBug5497Workaround.disable();
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                mBug5497Workaround = null;
            }
        }
    }

    /**
     * Turns pager scrolling into a signed slide offset from -1 to 1 for the description block, and
     * keeps the keyboard out of the way while dragging.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener()
    {

        private int   scrollState     = ViewPager.SCROLL_STATE_IDLE;
        private float pageOffset      = 0.0f;
        // The page the drag started from; it decides whether the scroll is treated as backward or
        // forward.
        private int   lastPosition    = 0;

        @Override
        public void onPageSelected(int position)
        {
            mPagerAdapter.onPageSelected(position);
            // Each newly selected page gets the consent check or a refresh, the same as on expand.
            validateUrl(mPagerAdapter.getPage(position));
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels)
        {
            if (scrollState != ViewPager.SCROLL_STATE_IDLE)
            {
                // Backward example: dragging from page 2 to page 1 reports position 1 with offset
                // 0.7, giving -0.3. When the pager settles at offset near 0, the value is pinned
                // to exactly -1.
                if (lastPosition > position)
                {
                    if (pageOffset < 0.1f && offset < 0.01f)
                    {
                        pageOffset = -1.0f;
                    }
                    else
                    {
                        pageOffset = offset - 1;
                    }
                }
                else
                {
                    // Forward example: dragging from page 2 to 3 reports position 2 with offset
                    // 0.4, giving 0.4. When the pager settles on position 3 with offset near 0, a
                    // previous value above 0.8 is pinned to 1 instead of dropping to 0.
                    if (pageOffset > 0.8f && offset < 0.01f)
                    {
                        pageOffset = 1.0f;
                    }
                    else
                    {
                        pageOffset = offset;
                    }
                }
                if (mDescriptionBlock != null)
                {
                    mDescriptionBlock.onSlide(pageOffset);
                    SurfaceView.getInstance().invalidateView();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            scrollState = state;

            int currentItem = mViewPager.getCurrentItem();

            if (state == ViewPager.SCROLL_STATE_DRAGGING)
            {
                // A new drag restarts the offset and records the start page for the direction
                // test.
                pageOffset = 0.0f;
                lastPosition = currentItem;
                Activity activity = getActivity();
                if (activity != null && activity.getCurrentFocus() != null)
                {
                    // Hide the keyboard while dragging
                    InputMethodManager imm = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            activity.getCurrentFocus().getWindowToken(), 0);
                }
            }
            else if (state == ViewPager.SCROLL_STATE_IDLE)
            {
                // Once idle, the description block moves to the final screen and its slide resets.
                mDescriptionBlock.scrollToScreen(currentItem);
                mDescriptionBlock.onSlide(0.0f);
            }
            SurfaceView.getInstance().invalidateView();
        }
    };

    @Override
    public boolean isDrawerWithChildren()
    {
        return true;
    }

    @Override
    public void setDescriptionBlock(SliderPluginView descriptionBlock)
    {
        super.setDescriptionBlock(descriptionBlock);

        // Full sensitivity is set only when the description block is a touch handler.
        if (mDescriptionBlock instanceof AbstractSliderTouchHandler)
        {
            ((AbstractSliderTouchHandler) mDescriptionBlock).setSensitivity(1.0f);
        }
    }

    @Override
    public String getPluginEnabledKeyByPackage() {
        // Per-starter preference key read by updateData for the stored enabled flag.
        return "enable_" + getStarterName();
    }

    @Override
    public String getPackageName() {
        return getStarterName();
    }

    /**
     * Update web-views (page layouts) depending on in-plugin data
     */
    public synchronized void updateData() {

        // Runs under the instance lock. The page list is built on the calling thread and applied
        // on the UI thread.
        final List<SetterConfig> setterConfigs = WebUrlStore.getInstance(getContext())
                .getActiveConfigs(getStarterName());

        // Enabled by default
        String keyForPluginByPackage = getPluginEnabledKeyByPackage();
        // A missing key counts as enabled; a missing user flag counts as not set by the user.
        boolean enabled = mPreferences.getBoolean(keyForPluginByPackage, true);
        boolean byUser = mPreferences.getBoolean(PluginKeys.getPluginUserEnabledKeyByPackage(this), false);
        Logger.d(TAG, "updateData() - key: " + getPluginEnabledKeyByPackage() + ": enabled = " + enabled + " byUser = " + byUser);

        // Example for the first case: with no prefs stored (enabled true, byUser false), the
        // plugin is enabled. Only a user-made disable (byUser true, enabled false) keeps it off.
        if (isEmpty && setterConfigs.size() > 0) {
            Logger.d(TAG, "updateData() - 1. setPluginEnabled():  enabled  = "
                    + (!byUser || enabled) + " byUser = " + byUser + " " + getPluginEnabledKeyByPackage());

            PluginSettings.setPluginEnabled(getContext(), this, !(byUser && !enabled),
                    byUser);
            isEmpty = false;
        } else if (setterConfigs.size() > 0 || (enabled && setterConfigs.size() == 1)) {

            Logger.d(TAG, "updateData() - 2. setPluginEnabled():  enabled  = " + enabled
                    + " byUser = " + byUser + " " + getPluginEnabledKeyByPackage());
            PluginSettings.setPluginEnabled(getContext(), this, enabled, byUser);

        } else {

            // No active configs: the plugin stays enabled only if the user turned it on. The
            // method returns before setPages, so the pager keeps its current pages.
            Logger.d(TAG, "updateData() - 3. setPluginEnabled(): " + (byUser && enabled)
                    + " byUser = " + byUser + " " + getPluginEnabledKeyByPackage());
            PluginSettings.setPluginEnabled(getContext(), this, byUser && enabled,
                    byUser);
            isEmpty = true;

            return;
        }

        final List<PageEntry> pages = new ArrayList<PageEntry>();
        for (SetterConfig setterConfig : setterConfigs) {
            final String url = setterConfig.getUrl();
            // While consent is undecided, the raw URL is kept and the page does not auto-load.
            // Internal-only pages never auto-load either.
            final PageEntry page = new PageEntry(setterConfig, mReplaceUrlHelper.isConsentUndecided(url) ? url: mReplaceUrlHelper.replaceUserData(url));
            page.setAutoLoad(!mReplaceUrlHelper.isConsentUndecided(url) && !setterConfig.isInternalOnly());
            if (page.isAutoLoad())
            {
                Logger.d(TAG, "Url after updating data " + page.getUrl());
            }
            pages.add(page);
        }

        // update view
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Saved state is dropped before the new pages go in, so a later restore cannot
                // bring back old pages. mFirstLoad is reset so a preload can run again.
                clearSavedState();
                mPagerAdapter.setPages(pages);
                updatePreloadState();
                notifyChanged();
                mFirstLoad = true;
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mIsPaused = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mIsPaused = true;
    }

    private void updatePreloadState() {
        // When preload is on, the key is created as false only if it is missing, so a true value
        // survives rebuilds. When preload is off, the key is removed.
        mIsPreloadEnabled = mPagerAdapter.isPreloadEnabled();
        final SharedPreferences.Editor editor = mPreferences.edit();
        if (mIsPreloadEnabled) {
            if (!mPreferences.contains(getWasPreloadedKey())) {
                editor.putBoolean(getWasPreloadedKey(), false);
            }
        } else {
            editor.remove(getWasPreloadedKey());
        }
        editor.apply();
    }

    private String getWasPreloadedKey()
    {
        return String.format(WAS_PRELOADED_KEY_FORMAT, getPluginId());
    }

    /**
     * Invoke android API permission request
     */
    private void askForPermission() {
        // The state is advanced first. A request is made only when the state is still
        // NEVER_CHECKED, more than 3000 ms have passed since the last ask, and the WEBVIEW_PLUGIN
        // permissions are missing. The plugin position is stored first so the activity can return
        // to it.
        PermissionChecker permissionChecker = PermissionChecker.getInstance();
        mNeedToCallWeatherPermission = mNeedToCallWeatherPermission.nextStateOnExpand();
        if(mNeedToCallWeatherPermission == PermissionPluginState.PERMISSION_NEVER_CHECKED
                && System.currentTimeMillis() - mLastAskForPermission > ASK_FOR_PERMISSION_INTERVAL
                && !permissionChecker.hasPermissions(PermissionsGroup.WEBVIEW_PLUGIN)) {
            LockerActivity.getCurrentActivity().setPluginPosition(getPluginId(),
                    getCurrentScreen(), true);
            permissionChecker.requestPermissions(PermissionRequestReason.USE_FEATURE, PermissionsGroup.WEBVIEW_PLUGIN);
        }
    }

    private boolean isGmailPlugin() {
        return getPluginId().startsWith(getContext().getString(R.string.gmail_webview_plugin_id));
    }

    private WebView.OnTitleListener mTitleListener = new WebView.OnTitleListener()
    {
        @Override
        public void onTitleReceived(String title)
        {
        }
    };

    /**
     * Moves forward through nextStateOnExpand in askForPermission and nextStateOnCollapse in
     * onCollapse.
     */
    private PermissionPluginState mNeedToCallWeatherPermission = PermissionPluginState.PERMISSION_NEVER_CHECKED;
    private boolean                                 mIsPaused                         = false;
    /**
     * Set in onExpand when an interstitial is active. processWebAdTrigger clears it after firing
     * once.
     */
    private boolean mWaitForFirstInterstitial = false;
    /**
     * Returned by softPauseActivity; getSliderChild sets it to false on the external browser path.
     */
    private boolean                                     mUseActivitySoftPause             = true;
    private StatusBarLayoutAdjuster mBug5497Workaround;
    private ViewGroup bannerContainer;

    @Override
    @NonNull
    public Drawable getDefaultSettingsIcon()
    {
        return this.getContext().getResources().getDrawable(R.drawable.outbrainicon96);
    }

    @Override
    @UiThread
    protected void onAttachedToActivity(@NonNull final Activity activity)
    {
        super.onAttachedToActivity(activity);
        mPagerAdapter.setActivity(activity);

        // State saved by the previous activity's onDestroy is restored into the adapter and then
        // cleared. mFirstLoad goes false so no preload follows the restore.
        if (!mSavedState.isEmpty())
        {
            Logger.d(TAG, "registerActivity() - restoring WebView");
            mPagerAdapter.restoreInstanceState2(mSavedState);
            clearSavedState();
            mFirstLoad = false;
        }
        // Posted to the UI thread so the main layout, built by the constructor's task, is set as
        // the child's view.
        mHandler.post(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              mAnimatedChildWithView.setView(mMainLayout);
                          }
                      }
        );
    }

    @Override
    public void unlock(final int screen, @Nullable Map<String, String> unlockParameters) {

        final PageEntry page = mPagerAdapter.getPage(screen);
        // A URL kept by showReader on the external path wins over the page URL at this screen.
        String url = (mNotificationUrl != null ? mNotificationUrl : page.getUrl());

        final Supplier<ILockScreenPlugin> supplier = Suppliers.ofInstance(this);

        // Its result is passed to the reporter as the closeLockerScreen flag.
        boolean closeLockerScreen = isOpenedByNoticeGetNClear();
        final BrowserReporter reportListener =
                new BrowserReporter(getContext(), supplier, closeLockerScreen);
        mExternalBrowserFeedOpener.setListener(reportListener);
        mExternalBrowserFeedOpener.openUrlString(url);
    }

    @Override
    protected boolean showReader(final BaseReaderController reader)
    {
        final boolean showReader;
        // On the external browser path no reader is shown; its start URL is kept for unlock and
        // true is reported.
        if (useExternalBrowser())
        {
            final String currentUrl = reader.getReaderStartUrl();
            mNotificationUrl = currentUrl;
            showReader = true;
        }
        else
        {
            showReader = super.showReader(reader);
        }
        return showReader;
    }

    private void clearSavedState()
    {
        //need to clear saved state to set the new urls.
        mSavedState.clear();
    }

    public ViewGroup getBannerContainer()
    {
        return bannerContainer;
    }

    public void setBannerContainer(ViewGroup bannerContainer)
    {
        this.bannerContainer = bannerContainer;
    }

    @Override
    public void onReaderPageSelected(int page)
    {
        // Next-article readers do not move the description block or refresh the slider panel.
        if ( !(mReader instanceof NextArticleReader )) {
            mDescriptionBlock.scrollToScreen(page);
            LockerActivity.refreshSliderPanel();
        }
    }

    @Override
    protected void attachReader(View reader)
    {
        // The reader gets a fixed id so detachReader can find it. The pager is hidden, not
        // removed, so its pages stay loaded.
        if (mMainLayout != null && reader != null)
        {
            reader.setId(R.id.notification_reader_layout_id);
            mMainLayout.addView(reader);
            mViewPager.setVisibility(View.GONE);
            mReaderAttached = true;
        }
    }

    @Override
    protected void detachReader()
    {
        final View reader = mMainLayout.findViewById(R.id.notification_reader_layout_id);
        if (reader != null)
        {
            mMainLayout.removeView(reader);
        }
        mViewPager.setVisibility(View.VISIBLE);
        mReaderAttached = false;
        mDescriptionBlock.scrollToScreen(mViewPager.getCurrentItem());

        LockerActivity.refreshSliderPanel();

        // Internal-only pages never auto-load and are opened only through the reader, so once the
        // reader closes the child's content is hidden instead of showing an empty page.
        if (mPagerAdapter.getCount() != 0 && mPagerAdapter.getPage(mViewPager.getCurrentItem()).isInternalOnly())
        {
            SliderChild sliderChild = mSliderChildWeakReference.get();
            if (sliderChild != null) {
                sliderChild.hideContent(true);
            }
        }

        // A trigger the reader did not fire is passed on to the pager, if the pager can handle it.
        if (mMagazineWebAdTrigger != null)
        {
            //WebAdTrigger was not handled by the reader but still is pending
            if (!mMagazineWebAdTrigger.isTriggered() && mPagerAdapter.canHandleTrigger())
            {
                Logger.d(WebAdTrigger.TAG, "Reader haven't handled Magazine WebAd, will try to trigger it in plugin page");
                mPagerAdapter.dispatchWebAdTrigger(mMagazineWebAdTrigger);
            }
        }
    }

    private void showNextArticleUrl(final PageEntry pageContainer)
    {
        // Only internal-only pages open a NextArticleReader, which starts at the page URL with
        // navigation enabled.
        if (pageContainer.isInternalOnly())
        {
            final NextArticleReader reader = new NextArticleReader(getActivity(),
                                                                   WebViewPlugin.this,
                    getPluginId(),
                                                                   pageContainer.getPluginTag());
            reader.setReaderStartUrl(pageContainer.getUrl());
            reader.setNavigationEnabled(true);
            showReader(reader);
        }
    }

    private void validateUrl(PageEntry pageContainer) {
        // An undecided consent shows the dialog; otherwise a refresh of the adapter's current
        // position is queued off the UI thread.
        if (mReplaceUrlHelper.isConsentUndecided(pageContainer.getUrl())) {
            initAlertDialog().show();
        } else {
            ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new UrlRefreshTask(mPagerAdapter.getCurrentPosition()));
        }
    }

    private OperatorDataAccessDialog initAlertDialog() {
        // The dialog is reused while its owner is the current activity and rebuilt for a new one.
        // Cancelling hides the active slider child's content.
        if (mOperatorDataAccessAlertDialog == null || !mOperatorDataAccessAlertDialog.getOwnerActivity().equals(getActivity())) {
            mOperatorDataAccessAlertDialog = new OperatorDataAccessDialog(getActivity());
            // Need to set some activity context
            mOperatorDataAccessAlertDialog.setOwnerActivity(getActivity());
            mOperatorDataAccessAlertDialog.setCanceledOnTouchOutside(false);
            mOperatorDataAccessAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    LockerActivity.getSliderPanel().getActiveChild().hideContent(true);
                }
            });
        }
        return mOperatorDataAccessAlertDialog;
    }

    public static void updateLastPermissionRequestTime() {
        // Static, so the ask interval in askForPermission is shared by all instances.
        mLastAskForPermission = System.currentTimeMillis();
    }

    /**
     * Consent dialog for filling operator data into page URLs. Either choice is stored in
     * ReplaceUrlHelper and reported.
     */
    private class OperatorDataAccessDialog extends GuideDialog
    {

        public OperatorDataAccessDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.accept_allert_dialog);
            super.initViews();
        }

        @Override
        protected String getTitle(Context context) {
            return context.getResources().getString(R.string.ask_permission_dialog_title);
        }

        @Override
        protected String getDescription(Context context) {
            return context.getResources().getString(R.string.ask_permission_dialog_text);
        }

        @Override
        protected void onOkClicked(Context context) {
            mReplaceUrlHelper.setPermission(ReplaceUrlHelper.UserOperatorPermission.USER_ALLOWED);
            GA.getInstance(getContext())
                    .reportOperatorData(true);
            dismiss();
            // After consent, a runtime permission request is made on API 23 and above when
            // permissions are missing; otherwise the page is refreshed at once.
            if (Build.VERSION.SDK_INT >= 23
                    && !PermissionChecker.getInstance().hasPermissions(PermissionsGroup.WEBVIEW_PLUGIN))
            {
                LockerActivity.getCurrentActivity().setPluginPosition(getPluginId(),
                        getCurrentScreen(), true);
                PermissionChecker.getInstance()
                        .requestPermissions(PermissionRequestReason.USE_FEATURE, PermissionsGroup.WEBVIEW_PLUGIN);
            } else
            {
                ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new UrlRefreshTask(mPagerAdapter.getCurrentPosition()));
            }
        }

        @Override
        protected void onCancelClicked(Context context) {
            mReplaceUrlHelper.setPermission(ReplaceUrlHelper.UserOperatorPermission.USER_DISALLOWED);
            // A refusal still refreshes the page, so it loads with the refused setting applied.
            ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new UrlRefreshTask(mPagerAdapter.getCurrentPosition()));
            GA.getInstance(getContext()).reportOperatorData(false);
            dismiss();
        }

        @Override
        protected String getNextButtonText(Context context) {
            return context.getResources().getString(R.string.ask_permission_dialog_accept);
        }

        @Override
        protected String getSkipButtonText(Context context) {
            return context.getResources().getString(R.string.ask_permission_dialog_decline);
        }
    }

    /**
     * Runs on the queue executor for the position captured when it was created. Any one of three
     * conditions is enough for a full updateData: the stored URL has parameters, the current page
     * is older than mMinutesToRefresh, or the current page auto-loads.
     */
    private class UrlRefreshTask implements Runnable {

        private int mPosition;

        public UrlRefreshTask(int position) {
            mPosition = position;
        }

        @Override
        public void run() {
            boolean updateRequired = false;
            String sockUrl =WebUrlStore.getInstance(getContext())
                    .getActiveConfigs(getStarterName()).get(mPosition).getUrl();
            if (mReplaceUrlHelper.urlWithParams(sockUrl))
            {
                updateRequired = true;
            }

            if (mPagerAdapter.currentPage() != null &&
                    mPagerAdapter.currentPage().shouldRefresh(mMinutesToRefresh.get()))
            {
                updateRequired = true;
            }

            if (mPagerAdapter.currentPage()!=null && mPagerAdapter.currentPage().isAutoLoad()) {
                updateRequired = true;
            }

            if (updateRequired) {
                updateData();
            }
        }
    }

    private String getStarterName()
    {
        // The starter name is the plugin id; WebUrlStore and PluginsController are both keyed by
        // it.
        return getPluginId();
    }

    @Override
    public String getName() {
        return dynamicPluginAttributes.getTitle();
    }

    @Override
    public String getPluginId() {
        return dynamicPluginAttributes.getPluginId();
    }

    @Override
    public String getDescription() {
        return dynamicPluginAttributes.getDescription();
    }

    @Override
    public void onDestroy(final Activity previousActivity)
    {
        // Saved before the base teardown so the pages can be restored when the next activity
        // attaches.
        mPagerAdapter.saveInstanceState(mSavedState);

        super.onDestroy(previousActivity);
    }

    @Override
    public boolean setEnabled(boolean enabled)
    {
        if (!enabled)
        {
            // Disabling drops saved state first, so re-enabling starts from fresh pages.
            clearSavedState();
        }

        boolean isEnabled = super.setEnabled(enabled);

        // Runs only when the base setEnabled returns true. Every toggle config is then set to the
        // requested value and stored off the UI thread before the pages are rebuilt.
        if(isEnabled) {
            final boolean finalEnabled = enabled;
            ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final List<SetterConfig> listStarters = WebUrlStore.getInstance(getContext())
                            .getSettingsConfigs(getStarterName());

                    for (SetterConfig setterConfig : listStarters)
                    {
                        if (setterConfig.isToggle())
                        {
                            setterConfig.setEnabled(finalEnabled);
                        }
                    }
                    WebUrlStore.getInstance(getContext())
                            .updateConfigs(listStarters);

                    updateData();
                }
            });
        }
        return isEnabled;
    }

    @UiThread
    public void preloadWebView()
    {
        // Shows the current page early, once. Example: the first updateData with preload on writes
        // the key as false, so a preload runs and writes true. Later rebuilds keep true, so no
        // further preload happens until preload is turned off and the key is removed.
        if (this.shouldPreloadWebView() && getActivity() != null)
        {
            Logger.debugFormat(TAG, "preloadWebView() - preloading WebView: %s", getPluginId());
            mPagerAdapter.showPage(mPagerAdapter.getCurrentPosition(), true);
            mFirstLoad = false;
            mPreferences.edit().putBoolean(getWasPreloadedKey(), true).apply();
        }
    }

    private boolean shouldPreloadWebView()
    {
        // A missing key defaults to true, so no preload happens unless updatePreloadState has
        // created the key as false.
        final boolean preloadedBefore = mPreferences.getBoolean(getWasPreloadedKey(), true);

        return this.isEnabled()
                && mIsPreloadEnabled
                && !preloadedBefore
                && mFirstLoad
                && mPagerAdapter.getCount() > 0;
    }

    @Override
    public void onInterstitialStateChange(@NonNull final AdWrapper ad, @NonNull final AdWrapper.IInterstitialsStateListener.AdState state)
    {
        super.onInterstitialStateChange(ad, state);
        // The cases fall through on purpose. STARTED schedules the timeout and then installs the
        // loading view as ABOUT_TO_SHOW does. SHOWN counts the ad and then runs FAILED's removal
        // and FINISHED's trigger check.
        switch (state)
        {
            case STARTED:
                mHandler.removeCallbacks(mRemoveLoadingAnimationTask);
                int seconds = ad.getLoadingTimeoutSeconds();
                mRemoveLoadingAnimationTask.setDelaySeconds(seconds);
                // Example: a 5 second loading timeout schedules the task after 5100 ms.
                mHandler.postDelayed(mRemoveLoadingAnimationTask, seconds * 1000L + 100L);
            case ABOUT_TO_SHOW:
                boolean showLoading = ad.isLoadingAnimationEnabled();

                // Remove any previous loading view
                mMainLayout.removeView(mInterstitialLoadingView);
                if (mInterstitialLoadingView != null)
                {
                    mInterstitialLoadingView.setVisibility(View.GONE);
                }
                mInterstitialLoadingView = null;
                // When the ad enables a loading animation, a new white LoadingView is added over
                // the pager, replacing any older one.
                if (showLoading)
                {
                    final PageEntry page = mPagerAdapter.currentPage();
                    if (page != null)
                    {
                        final String url = page.getUrl();
                        if (!TextUtils.isEmpty(url) && AppUtils.isMagazineUrl(url))
                        {
                            // no special handling for magazine URLs
                        }
                    }

                    mInterstitialLoadingView = new LoadingView(mContext);
                    mInterstitialLoadingView.setBackgroundColor(Color.WHITE);
                    mInterstitialLoadingView.setVisibility(View.VISIBLE);
                    mMainLayout.addView(mInterstitialLoadingView);
                }
                break;
            case SHOWN:
                mDisplayedInterstitialAds.incrementAndGet();
            case FAILED:
                // The timeout is cancelled and the overlay is removed after 300 ms.
                mHandler.removeCallbacks(mRemoveLoadingAnimationTask);
                mHandler.postDelayed(new Runnable() {
                                         @Override
                                         public void run()
                                         {
                                             if (mInterstitialLoadingView != null)
                                             {
                                                 mInterstitialLoadingView.setVisibility(View.GONE);
                                                 mMainLayout.removeView(mInterstitialLoadingView);
                                                 mInterstitialLoadingView = null;
                                             }
                                         }
                                     },
                        300);
            case FINISHED:
                processWebAdTrigger(ad.getErrorCode());
                break;
            default:
                break;
        }
    }

    private void processWebAdTrigger(int errorCode) {
        // Fires only while waiting for the first interstitial with none shown since expand. After
        // a SHOWN ad the wait flag stays set, but the count blocks any trigger until the next
        // expand.
        if (mWaitForFirstInterstitial && mDisplayedInterstitialAds.get() <= 0) {
            mMagazineWebAdTrigger = new WebAdTrigger(errorCode);
            final WebAdTrigger.WebAdTriggerListener handler = getMagazineWebAdHandler();
            if (handler != null) {
                Logger.d(WebAdTrigger.TAG,
                        "Interstitial failed, Magazine WebAd will be triggered in: " + handler.getClass().getCanonicalName());
                handler.dispatchWebAdTrigger(mMagazineWebAdTrigger);
            }

            // don't wait for more interstitials
            mWaitForFirstInterstitial = false;
        }
    }

    /**
     * Runs when an interstitial does not show within its loading timeout. It removes the overlay,
     * cancels the ad with the delay in milliseconds as the reason (for example "5000" for 5
     * seconds), and lets processWebAdTrigger fire with its own error code.
     */
    private class LoadingTimeoutTask implements Runnable
    {
        int delaySeconds;
        public void setDelaySeconds(int seconds)
        {
            delaySeconds = seconds;
        }

        @Override
        public void run()
        {
            if (mMainLayout != null && mInterstitialLoadingView != null)
            {
                mMainLayout.removeView(mInterstitialLoadingView);
                mInterstitialLoadingView = null;
            }
            String reason = Long.toString(delaySeconds*1000L);
            cancelLoadingAd(reason, AbstractPlugin.CancelReason.TIMEOUT);
            processWebAdTrigger(-5);
        }
    }

    /**
     * A single shared instance, so removeCallbacks can cancel whichever posting is pending.
     */
    LoadingTimeoutTask mRemoveLoadingAnimationTask = new LoadingTimeoutTask();

    @Override
    protected void cancelLoadingAd(String seasonInfo, AbstractPlugin.CancelReason cancelReason)
    {
        super.cancelLoadingAd(seasonInfo, cancelReason);
        // Any cancel also drops a pending timeout, so the timeout cannot cancel the ad a second
        // time.
        mHandler.removeCallbacks(mRemoveLoadingAnimationTask);
    }

    @Override
    public SliderChild getSliderChild(Context context, int screenHeigth, int screenWidth)
    {
	    SliderChild child;
	    // In-app display uses the base child with activity soft pause. The external browser path
	    // uses a SearchSliderChild without soft pause and clears any kept notification URL.
	    if (!useExternalBrowser())
	    {
		    mUseActivitySoftPause = true;
            child = super.getSliderChild(context, screenHeigth, screenWidth);
        }
        else
	    {
		    mUseActivitySoftPause = false;
		    SearchSliderChild sChild = new SearchSliderChild(context, getIconForSlider(), getSliderColor(), screenHeigth, screenWidth);
		    sChild.setPlugin(this);
		    child = sChild;
		    mNotificationUrl = null;
	    }

	    return child;
    }

    private boolean useExternalBrowser() {
	    // All four must hold: pages exist, the global preference is on, the current page asks for
	    // the external browser, and security allows it.
	    final boolean haveFeeds = mPagerAdapter.getCount() > 0;

	    // external browser
	    final boolean global = mUseExternalBrowserGlobal.get();
	    final PageEntry pageEntry = mPagerAdapter.currentPage();
	    final boolean usePages = pageEntry != null && pageEntry.useExternalBrowser();

	    final boolean nativeLocked = DeviceLockState.isNativeDeviceLocked();
	    // When the device is natively locked, native security must be enabled or the allow
	    // preference set; when it is not locked, this is always true.
	    final boolean secured = nativeLocked ? LockerActivity.isNativeSecurityEnabled() || mExternalBrowserWithNativeSecurity.get() : true;

	    Logger.debugFormat(TAG,
			    "useExternalBrowser: pluginId=%s haveFeeds=%s useExternalGlobal=%s useExternalFeed=%s nativeSecurityAllows=%s securityAllows=%s",
			    getPluginId(),
			    haveFeeds,
			    global,
			    usePages,
			    secured,
			    secured);
        return haveFeeds && global && usePages && secured;
    }

    public int getDisplayedInterstitialAds()
    {
        return mDisplayedInterstitialAds.get();
    }

    @Override public boolean softPauseActivity()
    {
       return mUseActivitySoftPause;
    }
}
