/*
 * Hosts a WebView with pull-to-refresh, an error view with a refresh button, and animated loading
 * dots. It receives page events through WebChromeCallbacks from its ReaderWebViewClient and chrome
 * client. Those events hide the dots and show or hide the error view. While a failed page waits
 * for data, it registers for a connectivity callback that reloads the page. Full-screen video goes
 * either over the activity's decor view in immersive mode or inside this view for child windows.
 * Windows opened by the page become child ReaderViews that the parent MagazineReaderView shows in
 * a dialog.
 */
package com.evririo.lockscreen.mznotifications.reader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.receivers.NetworkConnectListener;
import com.evririo.lockscreen.base.WebViewManager;
import com.evririo.lockscreen.plugins.webview.FileChooserResultHandler;
import com.evririo.lockscreen.ui.sliderPlugin.LoadingView;

public class ReaderView extends FrameLayout
                        implements Handler.Callback,
                        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
                        WebChromeCallbacks, ContentDisplayListener, NetworkConnectListener {
    protected PullToRefreshHost hostContext;
    private String currentUrl;
    private WebView webView;
    private SdkSwipeToRefreshLayout swipeRefreshLayout;
    private LoadingView loadingDots;
    private FileChooserResultHandler fileChooserCallback;
    private ReaderWebViewClient webViewClient;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View errorView;
    private ImmersiveModeHelper fullScreenHelper;
    private View refreshButton;
    private FullScreenVideoCallback fullScreenCallback;
    /**
     * True only for readers created by onCreateWindow; it decides where full-screen custom views
     * are attached.
     */
    private boolean childWindow = false;
    /**
     * Set to true in the constructor and checked by setAdError.
     */
    private boolean adEnabled;
    /**
     * The final URL from loadContent when it is a network, file or about URL; setPageLoading
     * clears it after the first non-reload history update.
     */
    private String pendingUrl;
    /**
     * Null until set by MagazineReaderView; while null, this reader cannot open or close child
     * windows.
     */
    private MagazineReaderView parentView;
    private ConnectivityStateReceiver connectivityReceiver;

    public ReaderView(final PullToRefreshHost hostContext) {
        super(hostContext.getHostActivity());

        this.hostContext = hostContext;

        fullScreenHelper = new ImmersiveModeHelper(hostContext);

        View rootView = inflate(hostContext.getHostActivity(), R.layout.mz_sdk_webview_layout, this);
        webView = (WebView) rootView.findViewById(R.id.mz_sdk_webview);
        // The page's script calls the events bridge and opens windows (onCreateWindow).
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setDownloadListener(new WebDownloadListener(getContext().getApplicationContext()));
        webView.setWebChromeClient(new MagazineWebChromeClient(getContext().getApplicationContext(), this));
        webViewClient = new ReaderWebViewClient(this, getContext().getApplicationContext());
        webView.setWebViewClient(webViewClient);

        errorView = rootView.findViewById(R.id.mz_sdk_error_view);
        refreshButton = errorView.findViewById(R.id.mz_sdk_refresh_button);
        refreshButton.setOnClickListener(this);
        loadingDots = (LoadingView) rootView.findViewById(R.id.mz_sdk_animated_dots);
        swipeRefreshLayout = (SdkSwipeToRefreshLayout) rootView.findViewById(R.id.mz_sdk_swipe_to_refresh_container);
        // Whether pull-to-refresh works at all is decided by the host.
        swipeRefreshLayout.setEnabled(hostContext.isPullToRefreshEnabled());
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.mz_sdk_progress_color);
        // A swipe starts a refresh only when the page is scrolled to the very top; otherwise the
        // gesture scrolls the web content.
        swipeRefreshLayout.setCanChildScrollUpCallback(new SdkSwipeToRefreshLayout.CanChildScrollUpCallback() {
            @Override
            public boolean canScrollUp() {
                return webView.getScrollY() > 0;
            }
        });
        adEnabled = true;
        // Used to wait for a data connection before reloading a failed page.
        connectivityReceiver = Application.getInstance().getService(ConnectivityStateReceiver.class);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 115 must match the request code used in onOpenFileChooser. The handler is cleared after
        // one result, so it receives at most one result per chooser.
        if (115 == requestCode && fileChooserCallback != null) {
            fileChooserCallback.onFileChooserResult(resultCode, data);
            fileChooserCallback = null;
        }
    }

    /**
     * Implement this to handle hardware back key or back button click
     * @return Returns <code>true</code> if view handled the back button press;
     * <code>false</code> otherwise.
     */
    public boolean onBackPressed() {
        // Order matters: an open full-screen video is closed first, then history goes back, and
        // only otherwise the caller handles the key. The error flag is cleared before going back,
        // so a clean load of the previous page hides the error view.
        boolean isHandled = true;
        if (customView != null) {
            onHideCustomView();
        } else if (webView.canGoBack()) {
            webViewClient.resetError();
            webView.goBack();
        } else {
            isHandled = false;
        }
        return isHandled;
    }

    /**
     * Override this callback to release all allocated resources (close connections, remove handlers, etc)
     */
    public void onDestroy() {
        // The WebView is taken out of the view tree before it is destroyed.
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
        webView.destroy();
    }

    /**
     * Retrieves instance of current view;
     * @return instance of current view;
     */
    public View getView() {
        // Base readers return null; MagazineReaderView overrides this to return itself.
        return null;
    }

    /**
     * Register full screen callback
     * @param callback an object to trigger the callback event
     */
    public void setFullScreenVideoCallback(final FullScreenVideoCallback callback) {
        fullScreenCallback = callback;
    }

    public void onPause() {
        webView.onPause();
        loadingDots.stopAnimation();
        // Unregistering stops a reconnect from reloading while paused; onResume registers again if
        // the page is still in error.
        connectivityReceiver.removeConnectListener(this);
    }

    public void onResume() {
        webView.onResume();
        WebViewManager.getInstance().addHolder(webView);
        loadingDots.startAnimation();
        // After a failed load, the page reloads at once if data is allowed; otherwise it reloads
        // later through onConnected.
        if (webViewClient.isError()) {
            if (!connectivityReceiver.isDataAllowed()) {
                connectivityReceiver.addConnectListener(this);
            } else {
                reloadPage(true);
            }
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        //do nothing
        return false;
    }

    @Override
    public void onRefresh() {
        // No dots here, because the swipe layout already shows its own spinner.
        reloadPage(false);
    }

    @Override
    public void onOpenFileChooser(FileChooserResultHandler callback, String acceptTypes) {
        // Kept until onActivityResult delivers the chosen file.
        fileChooserCallback = callback;

        //Any type is requested when no accept types are given.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        final String acceptType;
        if (acceptTypes == null || acceptTypes.isEmpty()) {
            acceptType = "*/*";
        } else {
            acceptType = acceptTypes;
        }

        intent.setType(acceptType);

        // Started from the host activity with request code 115, which onActivityResult checks.
        hostContext.getHostActivity().startActivityForResult(intent, 115);
    }

    @Override
    public void onProgressChanged(boolean isLoading, int progress) {
        // Only the end of a load matters and the progress value is ignored. Ending a load stops
        // the spinner, hides the dots and re-enables the refresh button that onClick disabled.
        if (!isLoading) {
            swipeRefreshLayout.setRefreshing(false);
            refreshButton.setClickable(true);
            loadingDots.setVisibility(GONE);
        }
    }

    @Override
    public void setRefreshEnabled(boolean isErrorPageShown) {
        errorView.setVisibility(isErrorPageShown ? VISIBLE : GONE);
        refreshButton.setClickable(true);
        if (webViewClient.isError() && !connectivityReceiver.isDataAllowed()) {
            connectivityReceiver.addConnectListener(this);
        }
    }

    @Override
    public void setPageLoading(String url, boolean isReload) {
        if (pendingUrl != null && !isReload) {
            webView.loadUrl(currentUrl);
            pendingUrl = null;
        }
    }

    @Override
    public boolean onCreateWindow(Message resultMsg) {
        boolean isHandled = true;
        ReaderView child;
        if (parentView == null) {
            isHandled = false;
        } else {
            child = new ReaderView(hostContext);
            child.childWindow = true;
            child.getWebView().setTag(child);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(child.getWebView());
            resultMsg.sendToTarget();
            parentView.openChildWindow(child);
        }
        return isHandled;
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (parentView != null) {
            ReaderView child = (ReaderView) window.getTag();
            parentView.closeChildWindow(child);
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        customViewCallback = callback;
        customView = view;
        customView.setBackgroundColor(Color.BLACK);
        if (childWindow) {
            this.addView(customView);
        } else {
            ((ViewGroup) hostContext.getHostActivity().getWindow().getDecorView()).addView(customView);
            fullScreenHelper.enterImmersiveMode();
        }
        if (fullScreenCallback != null) {
            fullScreenCallback.onFullScreenOpened();
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView != null) {
            if (childWindow) {
                ReaderView.this.removeView(customView);
            } else {
                ((ViewGroup) hostContext.getHostActivity().getWindow().getDecorView()).
                        removeView(customView);
                fullScreenHelper.exitImmersiveMode();
            }
            customView = null;
            if (fullScreenCallback != null) {
                fullScreenCallback.onFullScreenClosed();
            }
        }
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    public WebView getWebView() {
        return webView;
    }

    void setParentView(final MagazineReaderView parentView) {
        this.parentView = parentView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.mz_sdk_refresh_button) {
            // The button stays disabled until the load ends (onProgressChanged) or
            // setRefreshEnabled runs again, so repeated taps don't queue reloads.
            refreshButton.setClickable(false);
            reloadPage(true);
        }
    }

    private void reloadPage(boolean isShowDot) {
        // The error flag is cleared first, so a clean reload hides the error view when
        // onPageFinished reports it.
        webViewClient.resetError();
        webView.reload();
        if (isShowDot) {
            loadingDots.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onContentDisplayed() {
        loadingDots.setVisibility(GONE);
    }

    @Override
    public void onConnected(Context context) {
        // Unregistering first means each connection event reloads the page only once.
        connectivityReceiver.removeConnectListener(this);
        reloadPage(true);
    }

    public void loadContent(final String url, final String finalUrl) {
        currentUrl = url;
        if (URLUtil.isNetworkUrl(finalUrl.toLowerCase()) || URLUtil.isFileUrl(finalUrl.toLowerCase())
                || URLUtil.isAboutUrl(finalUrl.toLowerCase())) {
            pendingUrl = finalUrl;
            getWebView().loadUrl(pendingUrl);
        } else {
            getWebView().loadUrl(currentUrl);
        }
    }

    public void setAdError(int adErrorCode) {
        if (adEnabled) {
            // The client sends the event to the page once the page has finished loading cleanly.
            webViewClient.setAdErrorCode(webView, adErrorCode);
        }
    }
}
