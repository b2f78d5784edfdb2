/*
 * Reader controller that shows one web page in the app's WebView subclass, for a given source and
 * starter plugin. getReaderLayout creates the WebView for the start URL set beforehand and
 * registers the JavaScript bridges, adding the magazine bridge only for magazine URLs. The page
 * listener hands non-web schemes to other apps and records when a page has finished loading. The
 * magazine web ad fires only once both the page has finished and a trigger has been dispatched,
 * whichever comes second. finalizeReader releases the WebView.
 */
package com.evririo.lockscreen.notifications;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.UiThread;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.base.WebViewManager;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.webview.JsClientEventsBridge;
import com.evririo.lockscreen.plugins.webview.JsReportingBridge;
import com.evririo.lockscreen.plugins.webview.MagazineInteropBridge;
import com.evririo.lockscreen.plugins.webview.WebAdTrigger;
import com.evririo.lockscreen.plugins.webview.WebViewEventAdapter;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;

public class SinglePageReader extends BaseReaderController implements WebAdTrigger.WebAdTriggerListener {

    private final Activity mActivity;

    private final NotificationDAO.Source mSource;

    private ILockScreenPlugin mPlugin;

    private com.evririo.lockscreen.plugins.webview.WebView mWebView;

    private WebAdTrigger mMagazineWebAdTrigger;
    /**
     * Set on the first onPageFinished and never cleared here, so later dispatched triggers fire at
     * once.
     */
    private boolean mIsPageReady = false;

    public SinglePageReader(final Activity activity,
                            final ReaderParent readerParent,
                            final String pluginId,
                            final NotificationDAO.Source source,
                            final ILockScreenPlugin starterPlugin
                            ) {
        // Single-page reader: navigation between pages is turned off and getReaderScreenCount
        // reports 1.
        super(activity, readerParent, pluginId, false);
        mPlugin = starterPlugin;
        mActivity = activity;
        mSource = source;
        setNavigationEnabled(false);
    }

    @UiThread
    @Override
    public void requestData(final int position) {
    }

    @Override
    public NotificationDAO.Source getSource() {
        return mSource;
    }

    @Override
    public ViewGroup getReaderLayout() {
        mWebView = new com.evririo.lockscreen.plugins.webview.WebView(mActivity.getApplicationContext(),
                this.mReaderStartUrl);
        mWebView.setEventsListener(mDialogListener);
        final JsReportingBridge bridge = new JsReportingBridge(mActivity, mPlugin.getPluginId());
        mWebView.addJavascriptInterface(bridge, "webReport");
        final JsClientEventsBridge jsClientEventsBridge = new JsClientEventsBridge(mActivity, mPlugin);
        mWebView.addJavascriptInterface(jsClientEventsBridge, "StartClientEventsBridge");

        // Add magazine interop bridge if related URL
        if (AppUtils.isMagazineUrl(mReaderStartUrl)) {
            final MagazineInteropBridge magazineInteropBridge =
                    new MagazineInteropBridge(mActivity, mPlugin);
            mWebView.addJavascriptInterface(magazineInteropBridge, "StartMagazineInteropBridge");
        }


        return mWebView;
    }

    @Override
    public boolean handleBackButton() {
        final boolean isHandled;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            isHandled = true;
        } else {
            getParent().hideReader(true);
            isHandled = false;
        }
        return isHandled;
    }

    @Override
    public int getReaderScreenCount() {
        return 1;
    }

    @Override
    public void finalizeReader() {
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.loadUrl("about:blank");
            mWebView.freeMemory();
            WebViewManager.getInstance().removeHolder(mWebView);
            mWebView = null;
        }
    }

    private final WebViewEventAdapter mDialogListener = new WebViewEventAdapter() {
        private final String TAG = WebViewEventAdapter.class.getSimpleName();

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			final boolean ret;
			if (!URLUtil.isNetworkUrl(url.toLowerCase()) && !URLUtil.isFileUrl(url.toLowerCase())
					&& !URLUtil.isAboutUrl(url.toLowerCase())) {
				ret = launchExternalUrl(url);
			} else {
                Logger.d(TAG, "shouldOverrideUrlLoading: false for url:" + url);
				ret = false;
			}
			return ret;
		}

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon){
            // Repeats the scheme check for page loads that start without passing through
            // shouldOverrideUrlLoading; the launch result is not needed here.
            if (!URLUtil.isNetworkUrl(url.toLowerCase()) && !URLUtil.isFileUrl(url.toLowerCase())
                    && !URLUtil.isAboutUrl(url.toLowerCase())) {
                launchExternalUrl(url);
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // The ready flag is set before the attempt so that a trigger already dispatched can
            // fire now.
            mIsPageReady = true;
            tryToTriggerMagazineWebAd();
        }

        private boolean launchExternalUrl(final String url) {
            final boolean ret;
            final Uri uriUrl = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);

            // Resolving first avoids ActivityNotFoundException when no installed app handles the
            // URL. When one does, the current LockerActivity's plugin panel is hidden and the app
            // is started in a new task.
            if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                Logger.d(TAG, "resolveActivityForUrl: found activity to handle:" + url);

                LockerActivity activity = LockerActivity.getCurrentActivity();
                if (activity != null) {
                    activity.showPanelPlugin(false);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
                ret = true;
            } else {
                Logger.d(TAG, "resolveActivityForUrl: no activity to handle:" + url);
                ret = false;
            }

            return ret;
        }
    };

    private void tryToTriggerMagazineWebAd() {
        // Needs both a dispatched trigger and a finished page; whichever arrives second makes the
        // call.
        if (mMagazineWebAdTrigger != null && mIsPageReady) {
            mMagazineWebAdTrigger.triggerWebAd(mWebView);
        }
    }

    @Override
    public void dispatchWebAdTrigger(WebAdTrigger webAdHelper) {
        // Stores the trigger and fires it at once if the page has already finished; otherwise
        // onPageFinished will fire it.
        mMagazineWebAdTrigger = webAdHelper;
        tryToTriggerMagazineWebAd();
    }

    @Override
    public boolean canHandleTrigger() {
        // Only magazine start URLs accept web ad triggers, matching the URLs that get the magazine
        // bridge.
        return AppUtils.isMagazineUrl(mReaderStartUrl);
    }

}
