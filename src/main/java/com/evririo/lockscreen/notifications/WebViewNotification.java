/*
 * A pager adapter that shows each ReaderItem as a pull-to-refresh WebView page. bindPage inflates
 * the WebView, creates a hidden no-connection view, attaches a WebViewEventsListener, adds both
 * views to the page container and loads the item's click URL. recyclePage destroys that WebView
 * and unregisters the listener from connectivity events. The listener decides which URLs load
 * inside the page, which go to a configuration service and which go to other apps. It also swaps
 * the progress, page and no-connection views as loading succeeds or fails, reloads when the
 * network returns, and reports one impression per bound page. Fullscreen video shares the
 * customView and customViewCallback fields with hasOpenPage and closeOpenPage.
 */
package com.evririo.lockscreen.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.WebBasedConfigurationHandler;
import com.evririo.lockscreen.customtabs.UrlOpener;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.mznotifications.reader.WebDownloadListener;
import com.evririo.lockscreen.plugins.bottombar.BottomBarPositionDispatcher;
import com.evririo.lockscreen.plugins.ReaderPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.rss.DateTextUtils;
import com.evririo.lockscreen.plugins.webview.FileChooserResultHandler;
import com.evririo.lockscreen.plugins.webview.NewWindowRedirector;
import com.evririo.lockscreen.plugins.webview.VideoFullscreenController;
import com.evririo.lockscreen.plugins.webview.WebViewEventAdapter;
import com.evririo.lockscreen.plugins.webview.WebViewEventsHost;
import com.evririo.lockscreen.receivers.NetworkConnectListener;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.sliderPlugin.AnimatedImageView;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.start.server.recommender.model.Position;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class WebViewNotification extends ReaderPagerAdapter {

    private static final String TAG = ReaderPagerAdapter.class.getSimpleName();
    private final boolean autoLoad;
    private final String pluginId;
    private final NotificationDAO.Source mSource;
    /**
     * Non-null while a fullscreen video view is shown. hasOpenPage reports that state and
     * closeOpenPage clears it.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Adapter-wide, not per page: it is the last position passed to instantiateItem, and every
     * page's listener compares it with getCount before reporting an impression.
     */
    private int position;

    @Override
    protected void recyclePage(@NonNull final ReaderPage page) {
        recycleItem((WebViewItem) page);
    }

    @Override
    protected void bindPage(@NonNull final ReaderPage page, @NonNull final ViewGroup container) {
        bindPage((WebViewItem) page, container);
    }

    /**
     * The anonymous factory wraps each ReaderItem in a WebViewItem. recyclePage and bindPage rely
     * on this when they cast pages to WebViewItem.
     */
    public WebViewNotification(final ReaderPagerController.ReaderItem priceInfo, final Activity activity,
                               final String pluginId,
                               final NotificationDAO.Source source,
                               final Position position,
                               final boolean autoLoad) {
        super(activity,
              position,
              priceInfo,
              new PageItemFactory() {
                  @NonNull
                  @Override
                  public Object createItem(@NonNull final ReaderPagerController.ReaderItem priceInfo) {
                      return createWebViewItem(priceInfo);
                  }

                  @NonNull
                  public WebViewItem createWebViewItem(@NonNull final ReaderPagerController.ReaderItem priceInfo) {
                      return new WebViewItem(priceInfo);
                  }
              }
        );
        this.autoLoad = autoLoad;
        this.mSource = source;
        this.pluginId = pluginId;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        this.position = position;
        return super.instantiateItem(container, position);
    }


    protected void bindPage(@NonNull final WebViewItem notificationItem, @NonNull final ViewGroup container) {
        // The progress indicator is not inflated here; it must already exist in the page
        // container.
        final AnimatedImageView loadingProgress = (AnimatedImageView)container.findViewById(R.id.loading_progress);
        final PullToRefreshWebView refreshableView = (PullToRefreshWebView)layoutInflater.inflate(R.layout.refreshable_webview,
                                                            container,
                                                            false);
        final View noConnectionView = createNoConnectionView(container, notificationItem);

        final WebViewEventsListener eventsListener =
                new WebViewEventsListener(loadingProgress, notificationItem);
        eventsListener.setNoConnectionView(noConnectionView);
        refreshableView.setPosition(mPosition);
        refreshableView.getRefreshableView().setDownloadListener(new WebDownloadListener(mActivity));
        ((WebViewEventsHost)refreshableView.getRefreshableView()).setEventsListener(eventsListener);

        // Index 0 makes the WebView the first child, so it is drawn beneath the progress indicator
        // and the no-connection view that is added after it.
        container.addView(refreshableView, 0);

        container.addView(noConnectionView);
        // Must happen before loadUrl2, which reaches the WebView through item.getRefreshView().
        notificationItem.setRefreshableView(refreshableView);
        loadUrl2(notificationItem);
    }

    private void loadUrl2(final WebViewItem item) {
        // When the item has no click URL, nothing is loaded and the page stays blank.
        if (item.getUrl() != null) {
            item.getRefreshView().getRefreshableView().loadUrl(item.getUrl());
        }
    }

    private View createNoConnectionView(final ViewGroup container, final WebViewItem notificationItem) {
        final View noConnectionView = layoutInflater.inflate(R.layout.no_connection_layout,
                                                             container,
                                                             false);
        ((TextView)noConnectionView.findViewById(R.id.no_connection_title))
               .setTypeface(Typefaces.WhitneyMedium.getInstance(mActivity.getApplicationContext()));
        ((TextView)noConnectionView.findViewById(R.id.no_connection_message))
               .setTypeface(Typefaces.WhitneyBook.getInstance(mActivity.getApplicationContext()));

        final TextView refreshButton = (TextView)noConnectionView.findViewById(R.id.refresh_button);
        refreshButton.setTypeface(Typefaces.WhitneyBook.getInstance(mActivity.getApplicationContext()));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button only reloads once a WebView has been bound to this item.
                if (notificationItem.getRefreshView() != null) {
                    reloadWebView(notificationItem.getRefreshView());
                }
            }
        });

        // Starts hidden; setErrorState and onReceivedError make it visible.
        noConnectionView.setVisibility(View.GONE);
        return noConnectionView;
    }


    private void reloadWebView(final PullToRefreshBase<WebView> refreshView) {
        WebViewEventsListener eventsListener =
                (WebViewEventsListener)((WebViewEventsHost)refreshView.getRefreshableView())
                                         .getEventsListener();
        // Clearing the error state first hides the no-connection view and shows the progress
        // indicator before the reload starts.
        eventsListener.setErrorState(false);
        refreshView.getRefreshableView().reload();
    }

    protected void recycleItem(@NonNull final WebViewItem notificationItem) {
        destroyWebView(notificationItem);
    }


    /**
     * Does nothing if the item was never bound to a WebView.
     */
    private void destroyWebView(final WebViewItem webViewItem) {
        if (webViewItem.getRefreshView() != null) {
            Logger.d(TAG, "destroyWebview()" + webViewItem.getRefreshView());

            final WebView webView = webViewItem.getRefreshView().getRefreshableView();
            webView.stopLoading();
            webView.clearHistory();
            // With false, only the in-memory cache is cleared and cached files on disk are kept.
            webView.clearCache(false);
            webView.destroy();

            ((WebViewEventsListener)((WebViewEventsHost)webViewItem.getRefreshView().getRefreshableView())
                                      .getEventsListener()).onDestroy();
        }
    }

    @Override
    public boolean hasOpenPage() {
        return customView != null;
    }

    @Override
    public void closeOpenPage() {
        // Only acts when the activity is a VideoFullscreenController. Otherwise customView stays
        // set and hasOpenPage keeps returning true.
        if (hasOpenPage()) {
            if (mActivity instanceof VideoFullscreenController) {
                VideoFullscreenController videoController = (VideoFullscreenController)mActivity;
                videoController.exitVideoLandscapeMode();
                // The callback is told before customView is cleared, so the WebView is notified
                // that its fullscreen view was hidden.
                customViewCallback.onCustomViewHidden();
                customView = null;
            }
        }
    }

    private class WebViewEventsListener extends WebViewEventAdapter
            implements NewWindowRedirector.UrlCallback, NetworkConnectListener {
        View mNoConnectionView;
        /**
         * Makes sure the impression for this page is reported at most once.
         */
        boolean pageStatsSent = false;
        boolean errorState = false;
        AnimatedImageView progressView;

        private NewWindowRedirector popupHandler;
        /**
         * A Supplier, read again on each onCreateWindow call, so the current setting applies each
         * time.
         */
        private final com.google.common.base.Supplier<Boolean> allowPopups;
        private WebViewItem itemHolder;

        WebViewEventsListener(final AnimatedImageView loadingProgress, WebViewItem itemHolder) {
            progressView = loadingProgress;
            // The redirector calls back onUrlRedirect on this listener.
            popupHandler = new NewWindowRedirector(mActivity.getApplicationContext(), this);
            allowPopups = Application.getInstance().getSettings().webViewSettings.allowPopups;
            this.itemHolder = itemHolder;
        }

        /** {@inheritDoc} */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            boolean result;
            if (URLUtil.isAboutUrl(url.toLowerCase())) {
                result = true;
            } else if (URLUtil.isNetworkUrl(url.toLowerCase())
                       || URLUtil.isFileUrl(url.toLowerCase())) {
                result = false;
            } else {
                if (url.startsWith("evririo-start://")) {
                    // start the web based configuration service
                    Intent intent = new Intent(Application.getInstance(), WebBasedConfigurationHandler.class);
                    intent.setData(Uri.parse(url.replace("evririo-start://", "")));
                    Application.getInstance().startService(intent);
                    result = true;
                } else {
                    result = openUrlExternally(url);
                }
            }

            return result;
        }

        /** {@inheritDoc} */
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

            // URLs with other schemes that still reach page start, without passing through
            // shouldOverrideUrlLoading, are also handed to other apps. Loading of the page itself
            // is not stopped here.
            if (!URLUtil.isNetworkUrl(url.toLowerCase()) && !URLUtil.isFileUrl(url.toLowerCase())
                && !URLUtil.isAboutUrl(url.toLowerCase())
                    ) {
                openUrlExternally(url);
            }

            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        private boolean openUrlExternally(final String url) {
            boolean openExternally = false;
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Only launches when some activity can handle the URL, so no ActivityNotFoundException
            // is thrown. The return value tells the caller whether the WebView should leave the
            // URL alone.
            if (intent.resolveActivity(Application.getInstance().getPackageManager()) != null) {
                Logger.d(
                        TAG,
                        "resolveActivityForUrl: found activity to handle:" +
                                url
                );
                final LockerActivity activity2 = LockerActivity.getCurrentActivity();
                if (activity2 != null) {
                    // Asks the current locker activity, if there is one, to hide its panel plugin
                    // before the other app opens.
                    activity2.showPanelPlugin(false);
                }
                // Required because the activity is started from the Application context, not from
                // an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getInstance().startActivity(intent);
                openExternally = true;
            } else {
                Logger.d(
                        TAG,
                        "resolveActivityForUrl: no activity to handle:" +
                                url
                );
            }
            return openExternally;
        }

        /** {@inheritDoc} */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
                ((com.evririo.lockscreen.plugins.webview.WebView)view).onScrollChanged(view.getScrollX(), view.getScrollY(), 
                	    view.getScrollX(), view.getScrollY()
                );
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Unlike onProgressChanged, there is no null check on progressView here.
            progressView.setVisibility(View.GONE);
            setErrorState(true);
            view.setVisibility(View.GONE);
            mNoConnectionView.setVisibility(View.VISIBLE);

            // Registers for connectivity so onConnected reloads the page; onConnected and
            // onDestroy unregister it.
            cacheReceiver.addConnectListener(this);
        }

        /** {@inheritDoc} */
        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {


            // The page is treated as shown once it has content and progress passes 80. For
            // example, 85 with a non-zero content height hides the progress indicator, while 85
            // before any content has laid out does nothing.
            if (view.getContentHeight() > 0 && newProgress > 80
                && progressView != null
                    ) {
                progressView.setVisibility(View.GONE);
                // An earlier load error keeps the no-connection view in front even when progress
                // arrives.
                if (!isError()) {
                    view.setVisibility(View.VISIBLE);
                    mNoConnectionView.setVisibility(View.GONE);
                }
                if (position < getCount() && !pageStatsSent) {
                    // Without network the flag stays false, so a later progress event can still
                    // report the impression.
                    if (((DateTextUtils.isNetworkAvailable()))) {
                        WebViewItem webPageItem = itemHolder;
                        String link = webPageItem.getNotificationData().getTrackingPrefix();

                        if (TextUtils.isEmpty(link)) {
                            // Falls back to the source's value when the item has no tracking
                            // prefix.
                            link = mSource.getValue();
                        }

                        final GA ga = GA.getInstance(mActivity.getApplicationContext());
                        ga.reportPluginImpressionNullable(pluginId, link, webPageItem.getUrl());
                        pageStatsSent = true;
                    }
                }
            }
        }

        @Override
        public void openFileChooser(final ValueCallback<Uri> uploadMsg) {
            // Legacy single-file chooser callback; the type defaults to any.
            showFileChooser(new FileChooserResultHandler(null, uploadMsg), "*/*");
        }

        @Override
        public void openFileChooser(final ValueCallback uploadMsg, final String acceptType) {
            showFileChooser(new FileChooserResultHandler(null, uploadMsg), acceptType);
        }

        @Override
        public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType,
                                    final String capture) {
            // The capture hint is ignored.
            showFileChooser(new FileChooserResultHandler(null, uploadMsg), acceptType);
        }

        @Override
        public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                         final WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning false tells the WebView that no chooser was shown. Returning true means
            // filePathCallback now belongs to the stored FileChooserResultHandler.
            if (!(PluginsController.getDefaultInstance().getPluginById(pluginId) instanceof ReaderPlugin) ||
                LockerActivity.getCurrentActivity() == null) {
                return false;
            }
            showFileChooser(new FileChooserResultHandler(filePathCallback, null), "*/*");
            return true;
        }

        private void showFileChooser(final FileChooserResultHandler resultHandler,
                                     final String type) {
            if ((PluginsController.getDefaultInstance().getPluginById(pluginId) instanceof ReaderPlugin) &&
                LockerActivity.getCurrentActivity() != null) {
                // Soft-pauses the locker before leaving for the picker, then parks the handler in
                // the ReaderPlugin, which is expected to receive the picker's result for request
                // code 247.
                LockerActivity.getCurrentActivity().softPause(true);
                ((ReaderPlugin)PluginsController.getDefaultInstance()
                                               .getPluginById(pluginId)).setFileChooserCallback(
                        resultHandler);
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(type == null || type.isEmpty() ? "*/*" : type);
                mActivity.startActivityForResult(i, 247);
            }
        }

        @Override
        public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
            // Confirms every alert at once, so no dialog is shown and the page's script continues.
            result.confirm();
            return true;
        }

        /** {@inheritDoc} */
        @Override
        public void onFormResubmission(final WebView view, final Message dontResend,
                                       final Message resend) {
            // send the resend message.
            resend.sendToTarget();
        }

        public boolean isError() {
            return errorState;
        }

        public void setErrorState(final boolean errorState) {
            // Views change only when the state actually flips. For example, calling it with true
            // while already in error only re-stores the flag, while false after true hides the
            // no-connection view and shows progress.
            if (errorState && errorState != this.errorState) {
                mNoConnectionView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            } else if (!errorState && errorState != this.errorState) {
                mNoConnectionView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
            }
            this.errorState = errorState;
        }

        void setNoConnectionView(final View noConnectionView) {
            mNoConnectionView = noConnectionView;
        }

        /** {@inheritDoc} */
        @Override
        public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
            // If the activity is not a VideoFullscreenController, the request is ignored and the
            // callback is never invoked.
            if (mActivity instanceof VideoFullscreenController) {
                VideoFullscreenController videoController = (VideoFullscreenController)mActivity;
                // hide a custom view that is still shown before showing the new one
                if (customView != null) {
                    customViewCallback.onCustomViewHidden();
                    customView = null;
                }
                customView = view;
                customViewCallback = callback;
                videoController.enterVideoLandscapeMode(customView);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onHideCustomView() {
            closeOpenPage();
        }

        @Override
        public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture,
                                      final Message resultMsg) {
            boolean result = false;

            // New windows are allowed only for MAGAZINE pages and only while allowPopups returns
            // true. Returning false means no window is created.
            if (mSource == NotificationDAO.Source.MAGAZINE) {
                if (allowPopups.get()) {
                    popupHandler.handleCreateWindow(resultMsg);
                    result = true;
                }
            }
            return result;
        }

        /** {@inheritDoc} */
        @Override
        public void onUrlRedirect(String redirectUrl) {
            final LockerActivity currentActivity = LockerActivity.getCurrentActivity();
            if (currentActivity != null) {
                // Soft-pauses the locker before UrlOpener opens the URL taken from a popup.
                currentActivity.softPause(true);
            }
            new UrlOpener(mActivity, false).openUrlString(redirectUrl);
        }

        public void onDestroy() {
            cacheReceiver.removeConnectListener(this);
        }

        @Override
        public void onConnected(final Context context) {
            // Unregisters first so one reconnect triggers exactly one reload.
            cacheReceiver.removeConnectListener(this);
            reloadWebView(itemHolder.getRefreshView());
        }
    }


    static class WebViewItem implements ReaderPage {
        /**
         * Shared by the bound WebView, which setRefreshableView registers with it, and by
         * getProvider.
         */
        final BottomBarPositionDispatcher refreshHelper = new BottomBarPositionDispatcher();
        private ViewGroup container;
        private PullToRefreshWebView refreshableView;
        private ReaderPagerController.ReaderItem notificationData;

        WebViewItem(ReaderPagerController.ReaderItem notificationData) {
            this.notificationData = notificationData;
        }

        @NonNull
        public String getUrl() {
            // Annotated @NonNull, but it returns whatever the item holds; loadUrl2 still checks
            // for null.
            return notificationData.getClickUrl();
        }

        @Override
        public ViewGroup getView() {
            return container;
        }

        @Override
        public void attachView(final ViewGroup container) {
            this.container = container;
        }

        @Override
        public void resumePage() {

        }

        @Override
        public PullToRefreshWebView getRefreshView() {
            return refreshableView;
        }

        void setRefreshableView(final PullToRefreshWebView refreshableView) {
            this.refreshableView = refreshableView;
            refreshHelper.addListener(refreshableView);
        }

        ReaderPagerController.ReaderItem getNotificationData() {
            return notificationData;
        }

        @Override
        public boolean isLoaded() {
            // Goes back one history entry and returns true when the WebView has history. It
            // returns false when no WebView is bound or there is nothing to go back to.
            if (refreshableView != null) {
                final WebView refreshableView = this.refreshableView.getRefreshableView();

                final boolean canGoBack = refreshableView.canGoBack();
                if (canGoBack) {
                    refreshableView.goBack();
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getId() {
            // The click URL doubles as the page id, so two items with the same URL share an id.
            return getUrl();
        }

        @Override
        @NonNull
        public com.handmark.pulltorefresh.library.BottomBarListener getProvider() {
            return refreshHelper;
        }

    }
}
