/*
 * Supplies a ViewPager with one page per configured URL, where each page is a pull-to-refresh
 * WebView layered with a no-connection view and a loading indicator, and one banner that moves
 * between pages. setPages fills the page list, then instantiateItem and showPage build page
 * layouts lazily, load each URL once, resume pages that are visited again and pause the page being
 * left. Each page's PageWebViewClient handles loading, errors, link routing, file pickers and
 * full-screen video, and reports impressions, redirects and taps to the statistics service unless
 * the page's setter disables reports. saveInstanceState and restoreInstanceState2 carry WebView
 * state through a map keyed by setter name. setActivity must be called before any layout is built,
 * because inflation, the file chooser and the app chooser all use that activity.
 */
package com.evririo.lockscreen.plugins.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.WebBasedConfigurationHandler;
import com.evririo.lockscreen.accounts.AccountEmailHelper;
import com.evririo.lockscreen.base.WebViewManager;
import com.evririo.lockscreen.customtabs.UrlOpener;
import com.evririo.lockscreen.dialogs.AppChooserDialogFragment;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.PluginLifecycle;
import com.evririo.lockscreen.plugins.controller.banners.SliderPluginFactory;
import com.evririo.lockscreen.plugins.webview.config.SetterConfig;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.receivers.NetworkConnectListener;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.sliderPlugin.AbstractBannerChild;
import com.evririo.lockscreen.ui.sliderPlugin.AnimatedImageView;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.start.server.recommender.model.Position;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Pager adapter of web view pages with an optional banner.
 */
public class WebViewPagerAdapter extends PagerAdapter implements PluginLifecycle, WebViewPageHost, WebAdTrigger.WebAdTriggerListener, com.handmark.pulltorefresh.library.BottomBarProvider {

    private static final String TAG = WebViewPagerAdapter.class.getSimpleName();

    /**
     * Host activity used to inflate page layouts, launch the file picker and show the app chooser;
     * it stays null until setActivity is called.
     */
    private Activity activity;
    private Context mContext;
    /**
     * Index of the selected page; it starts at 0 and may point past the end of the list after
     * setPages shrinks it, which is why currentPage and getPage bounds-check it.
     */
    private int mCurrentPosition;
    private AppChooserDialogFragment chooserDialog;
    /**
     * Static, so it is shared by every adapter instance: shouldOverrideUrlLoading records each URL
     * it sees here, and the tap report sends it as the last navigated URL.
     */
    private static String lastUrl = "";
    private WebViewPlugin plugin;
    private WebView.OnTitleListener mTitleListener;

    /**
     * Represents list of loaded pages.
     */
    private List<PageEntry> pages = new ArrayList<>();

    public WebViewPagerAdapter(Context mContext, WebView.OnTitleListener mTitleListener, WebViewPlugin plugin) {
        this.mContext = mContext;
        this.mTitleListener = mTitleListener;
        this.plugin = plugin;
        connectivityReceiver = ConnectivityStateReceiver.getInstance();
        webViewManager = WebViewManager.getInstance();
    }

    /**
     * Trigger handed in by dispatchWebAdTrigger; triggerWebAdFor does nothing while it is null,
     * and clearChooser resets it.
     */
    private WebAdTrigger mMagazineWebAdTrigger;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Registers the activity with the shared WebView manager only when at least one page already
     * owns a WebView.
     */
    @Override
    public void onResume() {
        if (findVisibleWebView() != null) {
            webViewManager.addHolder(activity);
        }
    }

    /**
     * Mirrors onResume: the holder is removed only if some page still has a WebView.
     */
    @Override
    public void onPause() {
        if (findVisibleWebView() != null) {
            webViewManager.removeHolder(activity);
        }
    }

    @Override
    public void onStop() {
    }

    /**
     * Search for first not null WebView inside pages.
     *
     * @return not null webview or null if all items are null
     */
    @Nullable
    private WebView findVisibleWebView() {
        // Returns the first page's WebView that exists, in list order; pages whose layout was
        // never built or was released give null and are skipped.
        WebView webView = null;
        for (PageEntry entry : pages) {
            webView = entry.getWebView();
            if (webView != null) {
                break;
            }
        }
        return webView;
    }

    /**
     * Stores the trigger and fires it immediately for the current page; triggerWebAdFor adds the
     * magazine and page-loading checks.
     */
    @Override
    public void dispatchWebAdTrigger(WebAdTrigger webAdHelper) {
        mMagazineWebAdTrigger = webAdHelper;
        triggerWebAdFor(currentPage());
    }

    /**
     * True only when a current page exists and its URL was classified as a magazine URL when the
     * entry was created.
     */
    @Override
    public boolean canHandleTrigger() {
        PageEntry entry = currentPage();
        return entry != null && entry.isMagazine();
    }

    /**
     * Helper class for running View.OnTouchListener callback before webview clients handle tap.
     */
    private class PageTapListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        /**
         * One detector per listener; buildLayout creates a single PageTapListener and gives it to
         * every page's WebView.
         */
        private GestureDetector mDetector = new GestureDetector(mContext, this);

        /**
         * Feeds the event to the detector but returns false, so the WebView still receives and
         * handles the touch itself.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mDetector.onTouchEvent(event);
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Uses the current page's WebView rather than the touched view; the hit-test type
            // stays 0 when there is no hit result or the lookup throws.
            WebView webView = null;
            if (currentPage() != null) {
                webView = currentPage().getWebView();
            }
            boolean result = false;
            int type = 0;
            if (webView != null) {
                result = true;
                try {
                    android.webkit.WebView.HitTestResult hitResult = webView.getHitTestResult();
                    if (hitResult != null) {
                        type = hitResult.getType();
                    }
                } catch (Exception e1) {
                    Logger.e(TAG, "onSingleTapConfirmed", e1);
                    Crashlytics.logException(e1);
                }

                // disableReports mirrors the setter of the page last shown by showPage, so one
                // flag governs reports for every page.
                if (!disableReports) {
                    GA.getInstance(mContext).reportPluginTypeClick(plugin.getPluginId(), getPage(mCurrentPosition).getSetterName(), lastUrl, type);
                } else {
                    Logger.d(TAG, "skipped click report due to setter configuration");
                }
            }
            return result;
        }

    }

    /**
     * Handles loading, navigation and chrome events of a single page.
     */
    public class PageWebViewClient extends WebViewEventAdapter implements NewWindowRedirector.UrlCallback, NetworkConnectListener {


        /**
         * The loader is shown unless enriched plugin information exists and turns the indicator
         * off.
         */
        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {

            if (plugin.getEnrichedInformation() == null || plugin.getEnrichedInformation().isLoadingIndicatorEnabled()) {
                loadingView.setVisibility(View.VISIBLE);
            }
            pageLoading = true;
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            Logger.d(TAG, "onPageFinished() called with: view = [" + view + "], url = [" + url + "]");
            Log.d("YESYOD", "onPageFinished: 2 " + url);
            // Hides the loader, then reports at most one impression: only when reports are
            // enabled, this client's page is the current one and showPage has armed
            // mReportImpression. A failed load reports no data, a preload reports preload content,
            // and any other load reports a plugin event.
            loadingView.setVisibility(View.GONE);
            pageLoading = false;
            if (!disableReports && pageIndex == getCurrentPosition() && mReportImpression) {
                if (loadFailed) {
                    GA.getInstance(mContext).reportPluginNoDataEncoded(plugin.getPluginId(), getPage(pageIndex).getSetterName(), getPage(pageIndex).getUrl());
                } else {
                    if (reloadPending) {
                        GA.getInstance(mContext).reportPreloadContent(plugin.getPluginId(), getPage(pageIndex).getSetterName(), getPage(pageIndex).getUrl());
                    } else {
                        GA.getInstance(mContext).reportPluginEvent(plugin.getPluginId(), getPage(pageIndex).getSetterName(), getPage(pageIndex).getUrl());
                    }
                }
                impressionReported = true;
                mReportImpression = false;
            }
            // A preload builds the page off screen; once it finishes, the flag is cleared and the
            // page at the current position is paused.
            if (reloadPending) {
                reloadPending = false;
                pauseAndReleasePage(getCurrentPosition());
            }
            PageEntry entry = getPage(pageIndex);
            if (entry != null) {
                triggerWebAdFor(entry);
            }
        }

        /**
         * Supplier read on every onCreateWindow call, so a change to the magazine feature setting
         * takes effect without rebuilding the client.
         */
        private final com.google.common.base.Supplier<Boolean> magazineEnabled = Application.getInstance().getSettings().featureSettings.magazineSetting;
    
        @Override
        public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // New windows are intercepted only for a current magazine page with the feature on;
            // the redirector receives the message and true is returned, otherwise false lets the
            // WebView decline the window.
            if (currentPage() != null && magazineEnabled.get() && (AppUtils.isMagazineUrl(currentPage().getUrl()))){
                jsWindowHandler.handleCreateWindow(resultMsg);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            // Marks the page as failed and swaps the WebView for the no-connection view;
            // onProgressChanged will not swap back while the error flag is set.
            loadingView.setVisibility(View.GONE);
            pageLoading = false;
            setError(true);
            view.setVisibility(View.GONE);
            mNoConnectionView.setVisibility(View.VISIBLE);
            // Waits for connectivity only when data is not allowed and the plugin is expanded, so
            // that onConnected can reload once the network returns.
            if (!connectivityReceiver.isDataAllowed() && plugin.mIsExpanded) {
                connectivityReceiver.addConnectListener(this);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // About URLs return false and load in place. Network and file URLs also load in place
            // unless they are rewritten below. Every other scheme is handled here and returns
            // true.
            boolean result = false;
            lastUrl = url;
            if (!URLUtil.isAboutUrl(url.toLowerCase())) {
                if (URLUtil.isNetworkUrl(url.toLowerCase()) || URLUtil.isFileUrl(url.toLowerCase())) {

                    // A redirect is reported only when the WebView already shows a URL, so a
                    // page's first load is not counted as a redirect.
                    if (mWebView.getUrl() != null && url != null) {
                        if (!disableReports) {
                            GA.getInstance(mContext).reportPluginRedirect(plugin.getPluginId(), getPage(mCurrentPosition).getSetterName(), url);
                        } else {
                            Logger.d(TAG, "skipped redirect report due to setter configuration");
                        }
                    }

                    // A sign-in URL without an Email parameter is reloaded with the device account
                    // name appended; when no account name is available the URL loads unchanged.
                    if (url.startsWith("https://accounts.google.com/ServiceLogin")) {
                        Uri originalUri = Uri.parse(url);
                        if (originalUri.getQueryParameter("Email") == null) {
                            String contactEmail = AccountEmailHelper.loadAccounts(mContext).getAccountName();
                            if (contactEmail != null) {
                                Uri.Builder builder = originalUri.buildUpon();
                                builder.appendQueryParameter("Email", contactEmail);
                                view.loadUrl(builder.build().toString());
                                result = true;
                            }
                        }
                    }
                } else {
                    // The app's own scheme: the prefix is stripped and the rest is passed as data
                    // to the configuration service.
                    if (url.startsWith("evririo-start://")) {
                        Intent service = new Intent(mContext, WebBasedConfigurationHandler.class);
                        service.setData(Uri.parse(url.replace("evririo-start://", "")));
                        mContext.startService(service);
                        result = true;
                    } else if (url.startsWith("launch.dynamictheme")) {
                        // The URL authority is taken as a package name; a missing authority
                        // consumes the URL and does nothing, and a theme that is not installed
                        // opens its market page in a new, cleared task.
                        Uri uri = Uri.parse(url);
                        String packageName = uri.getAuthority();
                        if (packageName == null) {
                            result = true;
                        } else {
                            if (!Application.getInstance().getThemeManager().isThemeInstalled(packageName)) {
                                Intent intent = AppUtils.getForcedMarketIntent(mContext, packageName, true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                mContext.startActivity(intent);
                            }
                            result = true;
                        }
                    } else {
                        try {
                            // Looks up activities for an ACTION_VIEW intent: exactly one match is
                            // started directly, more than one shows a chooser that replaces any
                            // earlier one, and none starts nothing. For example, a link that two
                            // installed apps can open shows the chooser.
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(intent, 0);
                            if (list.size() == 1) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            } else if (list.size() > 1) {
                                if (chooserDialog != null) {
                                    chooserDialog.dismiss();
                                }
                                chooserDialog = AppChooserDialogFragment.newInstance(list, uri, null);
                                chooserDialog.show(((LockerActivity) activity).getSupportFragmentManager(), "chooser");
                            }

                            // The panel plugin is hidden after the lookup even when no activity
                            // matched, and any failure in the lookup is only logged.
                            final LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
                            if (lockerActivity != null) {
                                lockerActivity.showPanelPlugin(false);
                            }
                        } catch (Exception e) {
                            Logger.d(TAG, "shouldOverrideUrlLoading", e);
                        }

                        // Market links are reported as redirects whether or not an activity
                        // handled them.
                        if (url.toLowerCase().startsWith("market")) {
                            if (!disableReports) {
                                GA.getInstance(mContext).reportPluginRedirect(plugin.getPluginId(), getPage(mCurrentPosition).getSetterName(), url);
                            } else {
                                Logger.d(TAG, "skipped redirect report due to setter configuration");
                            }
                        }
                        result = true;
                    }
                }
            }
            return result;
        }

        @Override
        public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
            // Form resubmission is always accepted, so a reload of a POST result never waits for
            // the user.
            resend.sendToTarget();
        }

        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {
            // Reveals content once the page is loading, has height and has passed half its
            // progress. For example, progress 40 keeps the loader up, and progress 60 with content
            // hides it.
            if (pageLoading && view.getContentHeight() > 0 && newProgress > 50) {
                loadingView.setVisibility(View.GONE);
                // An errored page keeps the no-connection view; otherwise the WebView is shown and
                // the connectivity listener is no longer needed.
                if (!isError()) {
                    view.setVisibility(View.VISIBLE);
                    mNoConnectionView.setVisibility(View.GONE);
                    connectivityReceiver.removeConnectListener(this);
                }
                // Refreshes the bottom bar only when a banner container exists; this assumes a
                // current page exists.
                PullToRefreshWebView pullToRefreshView = currentPage().getPullToRefreshView();
                if (bannerContainer != null && pullToRefreshView != null) {
                    pullToRefreshView.updateBar(true, null);
                }
            }
        }

        /**
         * Returning true suppresses the system alert dialog, so scripts calling alert get no
         * visible prompt.
         */
        @Override
        public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
            result.confirm(); // not to hang up
            return true;
        }

        private boolean pageLoading = false;
        private View loadingView;
        @SuppressWarnings("FieldCanBeLocal")
        private View videoProgressView;
        /**
         * -1 until setPageIndex is called; getPage(-1) returns null, so onPageFinished skips the
         * ad trigger for an unassigned client.
         */
        private int pageIndex = -1;
        /**
         * Set once the first impression for this client has been reported; showPage uses it to
         * report revisits directly.
         */
        private boolean impressionReported = false;
        /**
         * Armed by showPage and cleared after reporting, so each arming yields at most one
         * impression.
         */
        private boolean mReportImpression = false;
        /**
         * True while the page is being preloaded off screen; it selects the preload event and
         * pauses the page when loading finishes.
         */
        private boolean reloadPending = false;
        /**
         * Error flag set by onReceivedError and cleared by reloadWebView before each reload.
         */
        private boolean loadFailed = false;

        public void setLoadingView(View loadingView) {
            this.loadingView = loadingView;
        }


        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // Every legacy picker entry point wraps its single-URI callback in the same handler
            // and only passes the accepted type through.
            launchFileChooser(new FileChooserResultHandler(null, uploadMsg), "*/*");
        }

        @Override
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            launchFileChooser(new FileChooserResultHandler(null, uploadMsg), acceptType);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            launchFileChooser(new FileChooserResultHandler(null, uploadMsg), acceptType);
        }

        /**
         * The params are ignored and any type is accepted; returning true tells the WebView the
         * callback will be invoked later.
         */
        @Override
        public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

            launchFileChooser(new FileChooserResultHandler(filePathCallback, null), "*/*");

            return true;
        }

        private void launchFileChooser(FileChooserResultHandler handler, String acceptType) {
            // The locker activity is soft-paused before the picker is launched, and the handler is
            // stored on the plugin, which receives the picked result.
            LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
            if (lockerActivity != null) {
                lockerActivity.softPause(true);
            }
            plugin.setFileChooserCallback(handler);
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // A null or empty accept type falls back to any type.
            i.setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
            // request code of the file chooser result
            activity.startActivityForResult(i, 247);
        }

        private View mCustomView;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Keeps the view and callback so onHideCustomView can give them back, then hands the
            // view to the landscape video mode.
            mCustomView = view;
            customViewCallback = callback;
            LockerActivity.getCurrentActivity().enterVideoLandscapeMode(mCustomView);
        }

        private WebChromeClient.CustomViewCallback customViewCallback;

        @Override
        public void onHideCustomView() {
            // The hidden callback is notified only when a custom view was actually shown, and the
            // view reference is cleared after that.
            LockerActivity.getCurrentActivity().exitVideoLandscapeMode();
            if (mCustomView != null) {
                customViewCallback.onCustomViewHidden();
                mCustomView = null;
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Created lazily on the first request and reused for later videos.
            if (videoProgressView == null) {
                ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleLarge);
                videoProgressView = progressBar;
            }
            return videoProgressView;
        }

        public View getCustomView() {
            return mCustomView;
        }

        public void setWebView2(WebView webView) {
            this.mWebView = webView;
        }

        private WebView mWebView;
        private ViewGroup mContainer;
        private View mNoConnectionView;
        /**
         * Built at field initialisation with the outer context; it calls back onUrlRedirect for
         * windows opened by magazine pages.
         */
        private NewWindowRedirector jsWindowHandler = new NewWindowRedirector(mContext, this);

        @Override
        public void onUrlRedirect(String url) {
            // Soft-pauses the locker activity, then opens the URL through the URL opener instead
            // of inside this WebView.
            LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
            if (lockerActivity != null) {
                lockerActivity.softPause(true);
            }
            new UrlOpener(activity, false).openUrlString(url);
        }

        public void setContainer(ViewGroup container) {
            mContainer = container;
        }

        public void setNoConnectionView(View noConnectionView) {
            mNoConnectionView = noConnectionView;
        }

        public boolean isError() {
            return loadFailed;
        }

        public void setError(boolean loadFailed) {
            this.loadFailed = loadFailed;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public boolean hasImpressionReported() {
            return impressionReported;
        }

        public void setReportImpression(boolean report) {
            mReportImpression = report;
        }

        public void setPendingReload(boolean pendingReload) {
            reloadPending = pendingReload;
        }


        /**
         * Unregisters first so the reload runs once per reconnect; it reloads the current page's
         * WebView, not necessarily the one that failed.
         */
        @Override
        public void onConnected(Context ctx) {
            connectivityReceiver.removeConnectListener(this);
            reloadWebView(currentPage().getWebView());
        }

        /**
         * On resume, a failed page either waits for connectivity or reloads at once if data is
         * allowed; a page that loaded fine is left alone.
         */
        public void onResume() {
            if (isError()) {
                if (!connectivityReceiver.isDataAllowed()) {
                    connectivityReceiver.addConnectListener(this);
                } else {
                    reloadWebView(currentPage().getWebView());
                }
            }
        }

        public void onPause() {
            connectivityReceiver.removeConnectListener(this);
        }
    }

    /**
     * POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate all items; the
     * page layouts survive in their entries and are reattached.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @SuppressWarnings("deprecation")
    private ConnectivityStateReceiver connectivityReceiver;
    private final WebViewManager webViewManager;

    /**
     * instantiateItem returns the page container as the key, so identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @SuppressWarnings("NullableProblems")
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Builds the layout on first use; if that page is already selected, onPageSelected is
        // called again because the selection happened before a view existed to show.
        ViewPager pager = (ViewPager) container;

        PageEntry entry = pages.get(position);
        PageEntry.PageLayout pageLayout = entry.getLayout();
        if (pageLayout == null) {
            entry.setLayout(createPageLayout());
            pageLayout = entry.getLayout();
            if (position == mCurrentPosition) {
                onPageSelected(position);
            }
        }

        // adding report bridges to every window
        JsReportingBridge bridge = new JsReportingBridge(mContext, plugin.getPluginId());
        WebView webView = pageLayout.webView;
        // The bridges are added on every instantiation, including re-instantiation after a
        // data-set change; the names are the ones page scripts use.
        webView.addJavascriptInterface(bridge, "webReport");

        // Set the client events bridge
        JsClientEventsBridge eventsBridge = new JsClientEventsBridge(mContext, plugin);
        webView.addJavascriptInterface(eventsBridge, "StartClientEventsBridge");

        // Only pages whose URL was classified as magazine when the entry was created get the
        // magazine bridge.
        if (entry.isMagazine()) {
            // adding magazine interoperability bridge
            MagazineInteropBridge magazineInteropBridge = new MagazineInteropBridge(mContext, plugin);
            webView.addJavascriptInterface(magazineInteropBridge, "StartMagazineInteropBridge");
        }

        // The container must not already have a parent; destroyItem removes it from the pager
        // before the next instantiation.
        pager.addView(pageLayout.container);
        return pageLayout.container;
    }

    /**
     * Showing a page for real, as opposed to a preload, also attaches the banner.
     */
    public void onPageSelected(int position) {
        showPage(position, false);
    }

    /**
     * Selects and shows a page. A position at or past the page count is ignored, for example
     * position 3 with three pages.
     */
    public void showPage(int position, boolean preLoad) {
        int positionsCount = pages.size();
        if (positionsCount <= position) {
            return;
        }
        // The page being left is paused before the index moves, so only the newly selected page
        // keeps running.
        if (mCurrentPosition != position) {
            pauseAndReleasePage(mCurrentPosition);
            mCurrentPosition = position;
        }

        PageEntry current = pages.get(position);

        PageEntry.PageLayout pageLayout = current.getLayout();
        // Without a layout, a normal show has nothing to display, while a preload builds a
        // measured layout off screen.
        if (pageLayout == null) {
            if (!preLoad) {
                return; // nothing to show
            }
            current.setLayout(createLayout(true));
            pageLayout = current.getLayout();
        }
        ViewGroup layout = pageLayout.container;
        View noConnectionLayout = layout.findViewById(R.id.webview_no_connection_view);

        PullToRefreshWebView pullRefresh = pageLayout.pullToRefreshView;
        pullRefresh.setProvider(this);
        PullToRefreshWebView pullToRefreshView = pullRefresh;
        ScrollableWebView scrollableWebView = (ScrollableWebView) pullToRefreshView.getRefreshableView();
        PageWebViewClient client = (PageWebViewClient) scrollableWebView.getEventsListener();

        // Tells the client whether this load is a preload and which index it belongs to, which
        // onPageFinished needs for reporting.
        client.setPendingReload(preLoad);
        client.setPageIndex(position);
        ScrollableWebView webView = pullToRefreshView.getScrollableWebView();
        // First show loads the URL. A "mini_" prefix is stripped and plugin names are appended,
        // and autoLoad is cleared so later shows resume instead of reloading.
        if (current.isAutoLoad()) {
            String urlString = current.getUrl();
            if (urlString.startsWith("mini_")) {
                urlString = AppUtils.appendPluginNames(urlString.replace("mini_", ""));
            }

            scrollableWebView.setVisibility(View.VISIBLE);
            noConnectionLayout.setVisibility(View.GONE);

            webView.loadUrl(urlString);

            current.setAutoLoad(false);
        } else {
            // Revisit path: resume the WebView and let the client retry a failed load, then fire
            // the web ad trigger.
            webView.onResume();
            client.onResume();
            triggerWebAdFor(current);
        }

        if (!preLoad) {
            attachBanner(layout, pullToRefreshView);
        }
        // The shared report flag is switched to this page's setter before any report for it is
        // made.
        disableReports = current.isClientReportsDisabled();
        // A page whose impression was already reported reports again right away; otherwise the
        // client is armed so onPageFinished reports once loading ends.
        if (!disableReports && client.hasImpressionReported()) {
            if (client.isError()) {
                GA.getInstance(mContext).reportPluginNoDataEncoded(plugin.getPluginId(), current.getSetterName(), current.getUrl());
            } else {
                GA.getInstance(mContext).reportPluginEvent(plugin.getPluginId(), current.getSetterName(), current.getUrl());
            }
        } else {
            client.setReportImpression(true);
            Logger.d(TAG, "skipped impression report, reporting disabled by setter: " + disableReports + ", failed to load: " + !client.hasImpressionReported());
        }
    }

    /**
     * Detaches the banner view and notifies the banner it is hidden before dropping both
     * references, so a later attachBanner creates a new banner.
     */
    public void destroy() {
        removeBannerFromParent();
        bannerContainer = null;
        if (banner != null) {
            Logger.d(TAG, "calling destroyBanner on " + banner.hashCode() + "!");
            banner.onHidden();
            banner = null;
        }
    }

    private boolean disableReports = false;

    /**
     * Dismisses any open app chooser and drops the web ad trigger so no ad fires after this point.
     */
    public void clearChooser() {
        if (chooserDialog != null) {
            chooserDialog.dismiss();
            chooserDialog = null;
        }
        mMagazineWebAdTrigger = null;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Null when the list is empty or shrank below the stored position.
     */
    public PageEntry currentPage() {
        return mCurrentPosition >= pages.size() ? null : pages.get(mCurrentPosition);
    }

    /**
     * Single banner callback shared by every page; it toggles the current page's bar between
     * showing the banner and the error state.
     */
    private com.evririo.lockscreen.ui.sliderPlugin.AbstractBannerChild.BannerCallback bannerListener = new AbstractBannerChild.BannerCallback() {
        private Runnable pendingRunnable = null;

        // Stores the runnable for onBannerEnd, clears the error state on the current page's bar
        // and shows it again.
        @Override
        public void runOnUi(Runnable runnable) {
            pendingRunnable = runnable;
            PageEntry page = currentPage();
            PullToRefreshWebView pullToRefreshView = page.getPullToRefreshView();
            if (pullToRefreshView != null) {
                pullToRefreshView.setBannerError(false);
            }
            refreshBanner();
        }

        // Marks the banner as failed and hidden on the current page's bar; failure goes through
        // the same path.
        @Override
        public void onBannerStart() {
            PageEntry page = currentPage();
            PullToRefreshWebView pullToRefreshView = page.getPullToRefreshView();
            if (pullToRefreshView != null) {
                pullToRefreshView.setBannerError(true);
                pullToRefreshView.setShouldShow(false);
                pullToRefreshView.updateBar(true, null);
            }
        }

        @Override
        public void onBannerEnd() {
            // The stored runnable is handed to the non-UI executor; nothing runs if no banner was
            // loaded first.
            if (pendingRunnable != null) {
                ExecutorsController.INSTANCE.runOnNonUiThread(pendingRunnable);
            }
        }

        @Override
        public void onBannerFailed() {
            onBannerStart();
        }

        @Override
        public void onBannerLoaded(Runnable onShown) {
            runOnUi(onShown);
        }
    };

    /**
     * The pull-to-refresh library asks for the bottom bar here and receives the banner container,
     * or null when no banner exists.
     */
    @SuppressWarnings("deprecation")
    @Nullable
    @Override
    public View getBottomBarView() {
        return bannerContainer;
    }

    private ViewGroup bannerContainer;
    private AbstractBannerChild banner;

    /**
     * Only detaches the view; the entry keeps its layout and WebView so the page can be reattached
     * later.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * True only for exactly one page whose setter intercepts gestures; buildLayout then disables
     * pull-to-refresh.
     */
    @Override
    public boolean isSinglePageInterceptor() {
        return getCount() == 1 && getPage(0).isInterceptGestures();
    }

    /**
     * Bounds-checked lookup: a negative or too-large index returns null instead of throwing.
     */
    public PageEntry getPage(int i) {
        return i < pages.size() && i >= 0 ? pages.get(i) : null;
    }

    private FrameLayout createPageLayout() {
        return createLayout(false);
    }

    /**
     * With padding, the new layout is measured, laid out and drawn to a bare canvas at the main
     * layout's size, so it has real dimensions before it is attached. Without a locker activity it
     * stays unmeasured.
     */
    private FrameLayout createLayout(boolean addPadding) {
        FrameLayout layout = buildLayout();
        if (addPadding) {
            LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
            if (lockerActivity != null) {
                View viewGroup = lockerActivity.findViewById(R.id.main_layout);
                int width = viewGroup.getWidth();
                int height = viewGroup.getHeight();
                int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                layout.measure(widthSpec, heightSpec);
                layout.layout(0, 0, width, height);
                Canvas canvas = new Canvas();
                layout.draw(canvas);
            }
        }
        return layout;
    }

    private FrameLayout buildLayout() {
        // Stacks the pull-to-refresh WebView, the hidden no-connection view and the loading
        // indicator, in that order, so the indicator draws on top.
        FrameLayout layout = new FrameLayout(mContext);

        PullToRefreshWebView pullToRefreshView = (PullToRefreshWebView) LayoutInflater.from(activity).inflate(R.layout.refreshable_webview, null);
        // Every built layout also registers the activity with the shared WebView manager.
        webViewManager.addHolder(activity);
        pullToRefreshView.setId(R.id.web_view_id);

        AnimatedImageView loadingView = new AnimatedImageView(mContext);
        loadingView.setId(R.id.loading);
        loadingView.setVisibility(View.GONE);

        // One client per page, wired to that page's loader, container, WebView and no-connection
        // view.
        PageWebViewClient client = new PageWebViewClient();
        client.setLoadingView(loadingView);
        client.setContainer(layout);

        ScrollableWebView webView = (ScrollableWebView) pullToRefreshView.getRefreshableView();
        client.setWebView2(webView);
        webView.setEventsListener(client);
        webView.setDownloadListener(new WebDownloadListener(mContext));
        // The tap listener is created once and shared by every page.
        if (tapListener == null) {
            tapListener = new PageTapListener();
        }

        webView.setOnTouchListener(tapListener);

        if (isSinglePageInterceptor()) { // don't want to interfere on single page content
            pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        layout.addView(pullToRefreshView);

        View noConnectionView = createNoConnectionView(layout, pullToRefreshView);
        noConnectionView.setVisibility(View.GONE);
        layout.addView(noConnectionView);
        client.setNoConnectionView(noConnectionView);

        layout.addView(loadingView);

        return layout;
    }

    private PageTapListener tapListener;

    /**
     * If a banner already exists it is only moved into this layout. Otherwise it is created once
     * from the plugin's factory, and a missing factory, banner or container leaves the page
     * without one.
     */
    public void attachBanner(@NonNull ViewGroup layout, PullToRefreshWebView pullToRefreshView) {
        if (banner != null) {
            Logger.d(TAG, "setBanner() - banner is NOT null!!!!!");
            addBannerTo(layout);
            return;
        }
        SliderPluginFactory factory = plugin.getBannersProvider();
        if (factory == null) {
            return;
        }
        banner = factory.createSliderPlugin(LockerActivity.getCurrentActivity());

        if (banner == null) {
            return;
        }
        // Removes any earlier banner view with the same id before the new container takes that id.
        View viewById = layout.findViewById(R.id.banner_container_id);
        layout.removeView(viewById);
        bannerContainer = banner.getBannerContainer();
        if (bannerContainer == null) {
            return;
        }
        banner.setCallback(bannerListener);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Height derives from the screen width in pixels; the container spans the full width.
        int height = AbstractBannerChild.getBannerHeight(mContext, metrics.widthPixels);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        FrameLayout.LayoutParams pullParams = (FrameLayout.LayoutParams) pullToRefreshView.getLayoutParams();
        // Only an explicit TOP position puts the banner at the top; a missing UI configuration or
        // any other position uses the bottom.
        if (banner.getUiConfiguration() != null && banner.getUiConfiguration().getPosition() == Position.TOP) {
            params.gravity = Gravity.TOP;
        } else {
            params.gravity = Gravity.BOTTOM;
        }
        pullParams.topMargin = 0;
        pullParams.bottomMargin = 0;
        bannerContainer.setLayoutParams(params);
        // The container starts hidden; refreshBanner and the banner callbacks decide when the bar
        // shows.
        bannerContainer.requestDisallowInterceptTouchEvent(true);
        bannerContainer.setId(R.id.banner_container_id);

        bannerContainer.setVisibility(View.GONE);
        addBannerTo(layout);
    }

    /**
     * A view can have only one parent, so the container is detached before it is added to another
     * page's layout.
     */
    private void removeBannerFromParent() {
        if (bannerContainer != null) {
            ViewGroup parent = (ViewGroup) bannerContainer.getParent();
            if (parent != null) {
                parent.removeView(bannerContainer);
            }
        }
    }

    /**
     * Passes the banner position to the current page's bar, refreshes it, marks the banner shown
     * and moves the container into this layout.
     */
    private void addBannerTo(ViewGroup main) {
        if (bannerContainer != null) {
            if (banner.getUiConfiguration() != null) {
                PullToRefreshWebView pullToRefreshView = currentPage().getPullToRefreshView();
                if (pullToRefreshView != null) {
                    pullToRefreshView.setPosition(banner.getUiConfiguration().getPosition());
                }
            }
            refreshBanner();

            banner.setShown(true);
            removeBannerFromParent();

            main.addView(bannerContainer);
            // The loader is lifted by half the banner height, for example by 50 pixels for a
            // 100-pixel banner.
            View loading = main.findViewById(R.id.loading);
            if (loading != null) {
                ((AnimatedImageView) loading).setMarginBottom(bannerContainer.getHeight() / 2);
            }
        }
    }

    private View createNoConnectionView(@NonNull final ViewGroup main, @NonNull final PullToRefreshWebView webView) {
        int layoutResourceId = R.layout.no_connection_layout;

        // Inflated without attaching, so buildLayout can add it and control its visibility.
        View inflatedLayout = LayoutInflater.from(mContext).inflate(layoutResourceId, main, false);

        TextView titleTextView = (TextView) inflatedLayout.findViewById(R.id.no_connection_title);
        titleTextView.setTypeface(Typefaces.WhitneyMedium.getInstance(mContext));

        TextView messageTextView = (TextView) inflatedLayout.findViewById(R.id.no_connection_message);
        messageTextView.setTypeface(Typefaces.WhitneyBook.getInstance(mContext));

        TextView refreshButton = (TextView) inflatedLayout.findViewById(R.id.refresh_button);
        refreshButton.setTypeface(Typefaces.WhitneyBook.getInstance(mContext));

        // The refresh button reloads this page's own WebView, not whichever page is current.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadWebView((WebView) webView.getRefreshableView());
            }
        });

        return inflatedLayout;
    }

    /**
     * The error flag is cleared before the reload so onProgressChanged can show the WebView again
     * when content arrives.
     */
    private void reloadWebView(@Nullable WebView webView) {
        if (webView != null) {
            PageWebViewClient client = (PageWebViewClient) webView.getEventsListener();
            client.setError(false);
            webView.reload();
        }
    }

    /**
     * Entries at shared indexes are replaced, with the old entry released first, and extra new
     * entries are appended. For example, three old pages and two new ones replace indexes 0 and 1
     * and then drop the third.
     */
    public void setPages(List<PageEntry> pages) {
        for (int i = 0; i < pages.size(); i++) {
            if (this.pages.size() > i) {
                PageEntry page = this.pages.get(i);

                releasePage(page);
                this.pages.set(i, pages.get(i));
            } else {
                this.pages.add(pages.get(i));
            }
        }

        // drop the pages beyond the new list, always removing the first surplus one
        while (this.pages.size() > pages.size()) {
            PageEntry page = this.pages.remove(pages.size());
            releasePage(page);
        }

        // Because getItemPosition returns POSITION_NONE, this rebuilds every pager item.
        notifyDataSetChanged();
    }

    /**
     * Pauses without destroying: the WebView is paused, any refresh in progress ends and the
     * in-memory cache is cleared while disk files are kept. The client stops waiting for
     * connectivity and the banner is detached.
     */
    public void pauseAndReleasePage(int position) {
        if (position >= 0 && pages.size() > position) {
            PageEntry.PageLayout pageLayout = pages.get(position).getLayout();
            if (pageLayout != null) {
                PullToRefreshWebView pullRefresh = pageLayout.pullToRefreshView;
                ScrollableWebView wv = pageLayout.webView;
                wv.onPause();
                pullRefresh.onRefreshComplete();
                wv.clearCache(false);
                ((PageWebViewClient) wv.getListener()).onPause();
                removeBannerFromParent();
            }
        }
    }

    /**
     * Exits full-screen video on every page whose client still holds a custom view.
     */
    public void hideCustomViews() {
        for (PageEntry entry : pages) {
            WebView webView = entry.getWebView();
            if (webView != null) {
                PageWebViewClient client = (PageWebViewClient) webView.getEventsListener();
                if (client.getCustomView() != null) {
                    client.onHideCustomView();
                }
            }
        }
    }

    /**
     * Per-page state that outlives pager items: the URL, setter configuration, lazily built
     * layout, pending saved WebView state and load bookkeeping.
     */
    static class PageEntry {

        private final String mUrl;
        private final boolean isMagazine;
        @Nullable
        private PageLayout layout;
        /**
         * Zero means never loaded; shouldRefresh treats that as due and starts the clock.
         */
        private long lastLoadTime;
        /**
         * True means the next showPage loads the URL; releasePage sets it again and
         * restoreInstanceState2 clears it.
         */
        private boolean autoLoad = true;
        private Bundle savedState;
        private final SetterConfig setterConfig;

        /**
         * A null setter configuration throws at once; the magazine classification is fixed here
         * from the URL.
         */
        PageEntry(@NonNull SetterConfig setterConfig, @NonNull String url) {
            this.setterConfig = Preconditions.checkNotNull(setterConfig);
            mUrl = url;
            isMagazine = AppUtils.isMagazineUrl(url);
        }

        public String getSetterName() {
            return setterConfig.getSetterName();
        }

        public String getTitle() {
            return setterConfig.getTitle();
        }

        public String getDescription() {
            return setterConfig.getDescription();
        }

        public String getUrl() {
            return mUrl;
        }

        @Nullable
        public PageLayout getLayout() {
            return layout;
        }

        /**
         * A layout is expected to be absent. If one is still present, its WebView is destroyed
         * before the new layout replaces it, and any pending saved state is applied to the new
         * WebView.
         */
        public synchronized void setLayout(@NonNull ViewGroup layout) {
            Assert.assertTrue("setLayout has been called without destroyLayout()", this.layout == null);
            if (this.layout != null) {
                destroyLayout();
            }
            this.layout = new PageLayout(layout);
            restoreState();
        }

        /**
         * Destroys the WebView and drops the layout, so getWebView and getPullToRefreshView return
         * null until a new layout is set.
         */
        synchronized void destroyLayout() {
            if (layout != null) {
                Logger.debugFormat(TAG, "destroyLayout: mLayout=[%s]", layout);
                layout.webView.destroy();
                layout = null;
            }
        }

        public boolean isAutoLoad() {
            return autoLoad;
        }

        public void setAutoLoad(boolean autoLoad) {
            this.autoLoad = autoLoad;
        }

        public void setSavedState(Bundle state) {
            savedState = state;
        }

        /**
         * Saved state is applied once and then cleared; without a WebView it is kept for the next
         * setLayout.
         */
        @SuppressWarnings("deprecation")
        public synchronized void restoreState() {
            if (savedState != null) {
                WebView webView = getWebView();
                if (webView != null) {
                    webView.restoreState(savedState);
                    savedState = null;
                } else {
                    Logger.i(TAG, "restoreState - no webview");
                }
            }
        }

        @Nullable
        public synchronized WebView getWebView() {
            return layout != null ? layout.webView : null;
        }

        /**
         * Method returns if item should be refreshed by it's last update time
         *
         * @param minutes refresh period
         * @return true - item should be refreshed, false otherwise
         */
        public boolean shouldRefresh(int minutes) {
            // The first call records now and returns true. Later calls compare elapsed time with
            // the period, for example 6 minutes elapsed against 5 returns true. Only the first
            // call updates the time; touchLoadTime does it later.
            boolean result;
            if (lastLoadTime == 0) {
                lastLoadTime = System.currentTimeMillis();
                result = true;
            } else {
                long elapsed = System.currentTimeMillis() - lastLoadTime;
                result = elapsed > TimeUnit.MINUTES.toMillis(minutes);
            }
            return result;
        }

        public void touchLoadTime() {
            lastLoadTime = System.currentTimeMillis();
        }

        public boolean isInterceptGestures() {
            return setterConfig.isInterceptGestures();
        }

        public boolean isClientReportsDisabled() {
            return setterConfig.isDisableClientReports();
        }

        public boolean isInternalOnly() {
            return setterConfig.isInternalOnly();
        }

        public String getPluginTag() {
            return setterConfig.getPluginTag();
        }

        public boolean isPreloadEnabled() {
            return setterConfig.isPreloadEnabled();
        }

        public boolean isMagazine() {
            return isMagazine;
        }

        public boolean useExternalBrowser() {
            return setterConfig.isUseExternalBrowser();
        }

        @Nullable
        public synchronized PullToRefreshWebView getPullToRefreshView() {
            return layout != null ? layout.pullToRefreshView : null;
        }

        /**
         * View references of a built page layout, found through the ids that buildLayout assigns.
         */
        static class PageLayout {
            @NonNull
            private final ViewGroup container;
            @NonNull
            private final PullToRefreshWebView pullToRefreshView;
            @NonNull
            private final ScrollableWebView webView;

            /**
             * Throws if the container lacks the pull-to-refresh view id, which is true of any
             * layout not built by buildLayout.
             */
            PageLayout(@NonNull ViewGroup container) {
                this.container = Preconditions.checkNotNull(container);
                this.pullToRefreshView = Preconditions.checkNotNull(container.<PullToRefreshWebView>findViewById(R.id.web_view_id));
                this.webView = Preconditions.checkNotNull((ScrollableWebView) this.pullToRefreshView.getRefreshableView());
            }
        }
    }


    /**
     * Fires only with a trigger set, a magazine page, an existing WebView and no load in progress;
     * onPageFinished calls this again once loading ends.
     */
    private void triggerWebAdFor(@Nullable PageEntry page) {
        if (page != null) {
            WebView webView = page.getWebView();
            if (mMagazineWebAdTrigger != null && page.isMagazine() && webView != null && !((PageWebViewClient) webView.getEventsListener()).pageLoading) {
                mMagazineWebAdTrigger.triggerWebAd(webView);
            }
        }
    }

    private boolean hasPendingLoad = false;

    /**
     * Shows and refreshes the banner of the current page.
     */
    private void refreshBanner() {
        // Shows the current page's bar and passes the shared callback so banner events come back
        // to bannerListener; this assumes a current page exists.
        PageEntry page = currentPage();
        PullToRefreshWebView pullRefreshView = page.getPullToRefreshView();
        if (pullRefreshView != null) {
            pullRefreshView.setShouldShow(true);
            pullRefreshView.updateBar(true, bannerListener);
        }
    }

    /**
     * Saves states of all pages.
     *
     * @param instanceState state to save
     */
    public void saveInstanceState(@NonNull Map<String, Bundle> instanceState) {
        // One bundle per setter name, so pages sharing a setter name overwrite each other. Only
        // pages whose state was saved are released, and the notify rebuilds the pager items.
        for (PageEntry page : pages) {
            WebView webView = page.getWebView();
            if (webView != null) {
                Bundle bundle = new Bundle();
                if (webView.saveState(bundle) != null) {
                    instanceState.put(page.getSetterName(), bundle);
                    releasePage(page);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Destroys the page's WebView and re-arms autoLoad, so the next show loads the URL afresh.
     */
    private void releasePage(PageEntry page) {
        page.destroyLayout();
        page.setAutoLoad(true);
    }

    /**
     * Pages with a bundle under their setter name get a measured layout, which applies the state
     * at once, and autoLoad off so showPage resumes the restored page instead of reloading it.
     */
    public void restoreInstanceState2(Map<String, Bundle> instanceState) {
        Logger.d(TAG, "restoreInstanceState() called with: map = [" + instanceState + "]");
        boolean shouldNotify = false;
        for (PageEntry entry : pages) {
            if (instanceState.containsKey(entry.getSetterName())) {
                Logger.debugFormat(TAG, "Setter = %s, found bundle to restore!", entry.getSetterName());
                entry.setSavedState(instanceState.get(entry.getSetterName()));
                entry.setLayout(createLayout(true));
                entry.setAutoLoad(false);
                shouldNotify = true;
            }
        }

        // Notifies only when at least one page was restored, avoiding a needless rebuild.
        if (shouldNotify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Checks if there are any pages in this adapter with preload enabled.
     *
     * @return true if such page exist
     */
    public boolean isPreloadEnabled() {
        // True as soon as any page's setter enables preload; an empty list returns false.
        for (PageEntry page : pages) {
            if (page.isPreloadEnabled()) {
                return true;
            }
        }
        return false;
    }
}
