/*
 * Android web view that applies a fixed set of settings and cookie rules at construction and
 * installs its own WebViewClient and WebChromeClient. Both clients forward each event to one
 * WebViewEventAdapter set through setEventsListener, and fall back to the platform default when
 * none is set. A client passed to setWebChromeClient is only stored and receives just progress
 * updates and geolocation prompts. Pages that open new windows get a WebViewDialogFragment held in
 * one static field shared by all instances, and a static weak set of live instances lets
 * resumeAllWebViews resume them together.
 */
package com.evririo.lockscreen.plugins.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebViewClient;

import com.evririo.lockscreen.dialogs.WebViewDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Implementation of {@link android.webkit.WebView} which contains appropriate WebView settings and supports several
 * callback interfaces and objects:<br>
 * - {@link UrlOverrideListener} {@link android.webkit.WebViewClient}'s <tt>shouldOverrideUrlLoading</tt>;<br>
 * - {@link ErrorCallback} {@link android.webkit.WebViewClient}'s <tt>onReceivedError</tt>;<br>
 * - {@link PageFinishedCallback} {@link android.webkit.WebViewClient}'s <tt>onPageFinished</tt>;<br>
 * - {@link PageStartedCallback} {@link android.webkit.WebViewClient}'s <tt>onPageStarted</tt>;<br>
 * - {@link ResourceRequestListener} {@link android.webkit.WebViewClient}'s <tt>shouldInterceptRequest</tt>.<br>
 * 
 * @see WebViewEventAdapter
 */
public class WebView extends android.webkit.WebView implements WebViewEventsHost {

    /**
     * One new-window dialog for the whole process: onCreateWindow dismisses any current one before
     * showing another, and onCloseWindow or dismissDialog clear it.
     */
    private static WebViewDialogFragment dialog;
    /** The web views alive now, held weakly, for {@link #resumeAllWebViews()}. */
    private static final Set<WebView> instances = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());
    /**
     * Serves as both the client and the chrome-client callbacks; null means every event gets the
     * platform default.
     */
    private WebViewEventAdapter eventsListener = null;
    private BaseListener callbackHolder = null;
    /**
     * Never installed on the view; only consulted for progress changes and geolocation prompts.
     */
    private WebChromeClient userChromeClient;

    /**
     * Handles shouldInterceptRequest, shouldOverrideUrlLoading, page showing logic
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
            // Assigning the client-callbacks type to this narrower listener type compiles, so one
            // adapter answers every client event; without it the default request handling applies.
            ResourceRequestListener listener = getListener();
            return listener != null ? listener.shouldInterceptRequest(view, request) : super
                    .shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            UrlOverrideListener listener = getListener();
            return listener != null ? listener.shouldOverrideUrlLoading(view, url) : super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
            FormResubmissionCallback listener = getListener();
            if (listener != null) {
                listener.onFormResubmission(view, dontResend, resend);
            } else {
                super.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            PageStartedCallback listener = getListener();
            if (listener != null) {
                listener.onPageStarted(view, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            PageFinishedCallback listener = getListener();
            if (listener != null) {
                listener.onPageFinished(view, url);
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            ErrorCallback listener = getListener();
            if (listener != null) {
                listener.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    };

    /**
     * Progress, JS alert and file loader listener
     * 
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {

            // The adapter, or the default when there is none, gets progress first; the stored user
            // client is then told as well, so both can see the same update.
            ProgressListener progressListener = getWebChromeClientListener();
            if (progressListener != null) {
                progressListener.onProgressChanged(view, newProgress);
            } else {
                super.onProgressChanged(view, newProgress);
            }

            if (userChromeClient != null) {
                userChromeClient.onProgressChanged(view, newProgress);
            }

        }

        @Override
        public void onReceivedTitle(android.webkit.WebView view, String title) {
            // The default runs first, then the optional title listener gets the title.
            super.onReceivedTitle(view, title);
            if (titleListener != null) {
                titleListener.onTitleReceived(title);
            }
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            // Passing false clears only the in-memory resource cache, keeping disk files, before
            // the default quota handling runs.
            clearCache(false);
            super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        }

        @Override
        public boolean onJsAlert(android.webkit.WebView view, String url, String message, JsResult result) {
            JsAlertCallback listener = getWebChromeClientListener();
            return (listener != null ? listener.onJsAlert(view, url, message, result) : super.onJsAlert(view, url, message, result));
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Without a user client the request is denied at once, and the false retain flag means
            // the denial is not remembered for that origin.
            if (userChromeClient != null) {
                userChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
            } else {
                callback.invoke(origin, false, false);
            }
        }

        // Legacy file chooser overloads; when no adapter is set the call is simply dropped.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            FileChooserListener listener = getWebChromeClientListener();
            if (listener != null) {
                listener.openFileChooser(uploadMsg);
            }
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            FileChooserListener listener = getWebChromeClientListener();
            if (listener != null) {
                listener.openFileChooser(uploadMsg, acceptType);
            }
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            FileChooserListener listener = getWebChromeClientListener();
            if (listener != null) {
                listener.openFileChooser(uploadMsg, acceptType, capture);
            }
        }

        @Override
        public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // When no adapter is set the default result is returned, which reports the chooser as
            // not handled.
            FileChooserListener listener = getWebChromeClientListener();
            return listener != null ? listener.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                                    : super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // API 14 and 15 keep the platform full-screen video handling; later versions go to the
            // adapter, then to the open dialog's listener, and do nothing if neither exists.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Default behaviour on API 14 and 15
                super.onShowCustomView(view, callback);
            } else {
                NonUiThreadRunner runner = getWebChromeClientListener();
                if (runner != null) {
                    runner.onShowCustomView(view, callback);
                } else if (dialog != null) {
                    dialog.getDialogListener().onShowCustomView(view, callback);
                }
            }
        }

        @Override
        public void onHideCustomView() {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Default behaviour on API 14 and 15
                super.onHideCustomView();
            } else {
                // Same order as onShowCustomView, so the component that showed the custom view
                // also hides it.
                NonUiThreadRunner runner = getWebChromeClientListener();
                if (runner != null) {
                    runner.onHideCustomView();
                } else if (dialog != null) {
                    dialog.getDialogListener().onHideCustomView();
                }
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            View result = null;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Default behaviour on API 14 and 15
                result = super.getVideoLoadingProgressView();
            } else {
                // Unlike show and hide, the default view is still used here when no adapter is
                // set.
                NonUiThreadRunner runner = getWebChromeClientListener();
                if (runner != null) {
                    result = runner.getVideoLoadingProgressView();
                } else {
                    result = super.getVideoLoadingProgressView();
                }
            }
            return result;
        }

        /**
         * Opens the new window in a dialog when hosted by a {@link FragmentActivity}.
         */
        @Override
        public boolean onCreateWindow(android.webkit.WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // The parameter named dialog shadows the static field, which is why the field is
            // written as WebView.dialog throughout this method.
            boolean result = false;

            // Only dismisses; the field is overwritten below if a new dialog is shown.
            if (WebView.dialog != null) {
                WebView.dialog.dismiss();
            }

            WebWindowCallbacks listener = getWebChromeClientListener();
            // The adapter gets the first chance, and a true result means it created the window
            // itself.
            if ((listener != null && listener.onCreateWindow(view, dialog, userGesture, resultMsg))) {
                result = true;
            } else if (getContext() instanceof FragmentActivity) {
                FragmentActivity activity = ((FragmentActivity) getContext());
                if (activity == null || activity.isFinishing()) {
                    result = super.onCreateWindow(view, dialog, userGesture, resultMsg);
                } else {
                    // The dialog receives resultMsg so it can carry the new window, and returning
                    // true tells the web view a window is being created.
                    WebView.dialog = WebViewDialogFragment.newInstance(resultMsg);
                    WebView.dialog.show(activity.getSupportFragmentManager(), "web_view_dialog");
                    result = true;
                }
            } else {
                // Outside a FragmentActivity the default handling runs, which declines the new
                // window.
                result = super.onCreateWindow(view, dialog, userGesture, resultMsg);
            }
            return result;
        }

        /**
         * Dismisses the dialog opened for a new window.
         */
        @Override
        public void onCloseWindow(android.webkit.WebView window) {

            // The adapter is told first, then the dialog is closed and the shared field cleared,
            // even if the adapter already handled the close.
            WebWindowCallbacks listener = getWebChromeClientListener();
            if (listener != null)
                listener.onCloseWindow(window);

            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = null;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A new 10x10 ARGB bitmap starts fully transparent, so nothing visible is drawn as the
            // poster before a video plays.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    };

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

    }

    public WebView(Context context) {
        super(context);
        initSettings();
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    /**
     * Settings and clients are already in place from the delegated constructor when the URL starts
     * loading.
     */
    public WebView(final Context context, final String URL) {
        this(context);
        loadUrl(URL);
    }

    /**
     * Called from every constructor, so each instance is registered for resumeAllWebViews and gets
     * the same settings and clients.
     */
    private void initSettings() {
        instances.add(this);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus(View.FOCUS_DOWN);

        WebSettings settings = getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        // Together with multiple-window support below, this lets window.open reach onCreateWindow
        // without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);

        // Pinch zoom stays enabled while hideZoomControls removes the on-screen buttons.
        settings.setBuiltInZoomControls(true);
        hideZoomControls(settings);

        settings.setSupportZoom(true);
        // With overview mode, pages with a wide viewport load zoomed out to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setLoadWithOverviewMode(true);
        settings.setGeolocationEnabled(true);

        // Setting this to true enabled window.open for JS links
        settings.setSupportMultipleWindows(true);

        // Force enabling the autoplay
        settings.setMediaPlaybackRequiresUserGesture(false);

        configureCookies();

        setWebViewClient(webViewClient);

        // Calls the parent setter directly, because this class's override would only store the
        // client as the user client instead of installing it.
        super.setWebChromeClient(webChromeClient);
    }

    private void configureCookies() {
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(this, true);
        // This setter is static and applies to every web view in the process, not just this one.
        CookieManager.setAcceptFileSchemeCookies(true);
    }

	private static void hideZoomControls(WebSettings settings) {
		settings.setDisplayZoomControls(false);
	}

    private OnTitleListener titleListener;

    /**
     * Sets the listener notified when a page title is received
     * 
     * @param titleListener
     *            listener for receiving the title
     */
    public void setOnTitleListener(OnTitleListener titleListener) {
        this.titleListener = titleListener;
    }

    /**
     * Dismisses and clears the dialog opened for a new window, if any.
     */
    public static void dismissDialog() {
        // Clears the field as well as dismissing, so a later onCreateWindow or onCloseWindow does
        // not act on the old fragment.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Public, and typed as the client callbacks, though it returns the same adapter as
     * getWebChromeClientListener.
     */
    public WebViewClientCallbacks getListener() {
        return eventsListener;
    }

    private WebChromeClientCallbacks getWebChromeClientListener() {
        return eventsListener;
    }

    @Override
    public void setEventsListener(WebViewEventAdapter listener) {
        eventsListener = listener;
    }

    @Override
    public WebViewEventAdapter getEventsListener() {
        return eventsListener;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Replacing the chrome client this way never removes the internal one; the given client
        // only gets progress and geolocation events.
        userChromeClient = client;
    }

    /**
     * Resumes every live web view and the JavaScript timers, which are shared by all web views of the process.
     */
    public static void resumeAllWebViews() {
        WebView any = null;
        // Iterates over a copy, because entries of the weak set can disappear as views are
        // garbage-collected.
        for (WebView webView : new ArrayList<>(instances)) {
            webView.onResume();
            any = webView;
        }
        // JavaScript timers are global to the process, so one resumeTimers call through any live
        // view is enough; with no live view it is skipped.
        if (any != null) {
            any.resumeTimers();
        }
    }

    public static void setDialog(WebViewDialogFragment mDialog) {
        // Replaces the shared dialog without dismissing the one it held before.
        dialog = mDialog;
    }

    public interface OnTitleListener {
        public void onTitleReceived(String title);
    }

    public interface BaseListener {
        // empty interface
    }
}
