/*
 * Routes page navigation for a reader. Network, file and about URLs stay in the WebView; any other
 * scheme goes to another app through an ACTION_VIEW intent. It tracks whether the main-frame load
 * failed and reports load progress and the error state to its WebChromeCallbacks listener. It also
 * keeps an ad error code and injects a script event into the page once that code is set and a page
 * has finished without error.
 */
package com.evririo.lockscreen.mznotifications.reader;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

import java.util.Locale;

class ReaderWebViewClient extends WebViewClient {
    private static final String TAG = ReaderWebViewClient.class.getCanonicalName();

    private WebChromeCallbacks listener;
    private Context mContext;
    /**
     * Set by a main-frame error; cleared by resetError before navigations, back steps and reloads.
     */
    private boolean hasError = false;
    /**
     * True only after a load that finished without error; required before the ad event can be
     * sent.
     */
    private boolean pageFinished = false;
    /**
     * Once false, no further ad event is sent from this client.
     */
    boolean canSendEvent = true;
    private boolean hasAdError = false;
    private int adErrorCode = -5;

    public ReaderWebViewClient(WebChromeCallbacks listener, Context context) {
        this.listener = listener;
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        resetError();
        final boolean overrideUrlLoading;
        if (URLUtil.isNetworkUrl(url.toLowerCase()) || URLUtil.isFileUrl(url.toLowerCase())
                || URLUtil.isAboutUrl(url.toLowerCase())) {
            Logger.i(TAG, "shouldOverrideUrlLoading: false for url:" + url);
            overrideUrlLoading = false;
        } else {
            openExternalUrl(url);
            overrideUrlLoading = true;
        }
        return overrideUrlLoading;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        listener.onProgressChanged(true, 0);
        // Also catches non-web URLs that begin loading without passing through
        // shouldOverrideUrlLoading, such as ones given to loadUrl.
        if (!URLUtil.isNetworkUrl(url.toLowerCase()) && !URLUtil.isFileUrl(url.toLowerCase())
                && !URLUtil.isAboutUrl(url.toLowerCase())) {
            openExternalUrl(url);
        }
        pageFinished = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        listener.onProgressChanged(false, 100);
        // The error flag becomes the error view's visibility, so a clean load hides any earlier
        // error view.
        listener.setRefreshEnabled(hasError);
        if (!hasError) {
            pageFinished = true;
        }
        sendAdEvent(view);
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description,
                                final String failingUrl) {
        hasError = true;
        listener.setRefreshEnabled(true);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        // Only main-frame failures count; a failed image or script does not show the error page.
        if (request.isForMainFrame()) {
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }

    @Override
    public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
        resend.sendToTarget(); // resend by default
    }

    @Override
    public void doUpdateVisitedHistory(final WebView view, final String url, final boolean isReload) {
        // The reader uses this to load its original URL after a final URL loads.
        listener.setPageLoading(url, isReload);
    }

    public void resetError() {
        hasError = false;
    }

    private boolean openExternalUrl(final String url) {
        final Uri uri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context is the application context rather
        // than an activity.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean handled;
        // If no installed app can open the URL, a toast tells the user and nothing is started.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            Logger.i(TAG, "resolveActivityForUrl: found activity to handle:" + url);
            mContext.startActivity(intent);
            handled = true;
        } else {
            Toast.makeText(mContext, R.string.mz_sdk_app_not_installed, Toast.LENGTH_SHORT).show();
            Logger.i(TAG, "resolveActivityForUrl: no activity to handle:" + url);
            handled = false;
        }
        return handled;
    }

    // Dispatches the ad error event to the page once, after it finished loading without error
    public void sendAdEvent(WebView view) {
        if (hasAdError && canSendEvent && pageFinished) {
            Logger.d(TAG, "Trigger were send to the Magazine Web App, with error code: " + adErrorCode);
            // Newer API levels build the event with the CustomEvent constructor, older ones with
            // createEvent and initCustomEvent. Locale.US keeps the code in ASCII digits.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                view.loadUrl(String.format(Locale.US, "javascript:var event = new CustomEvent(\"SDK::ShowInterstitalAd\", {detail: {nativeAdError: %d}});" +
                        "document.body.dispatchEvent(event);", adErrorCode));
            } else {
                view.loadUrl(String.format(Locale.US, "javascript:var event = document.createEvent(\"CustomEvent\");" +
                                "event.initCustomEvent(\"SDK::ShowInterstitalAd\", true, true, {nativeAdError: %d});" +
                                "document.body.dispatchEvent(event);", adErrorCode));
            }
            canSendEvent = false;
        }
    }

    public void setAdErrorCode(WebView view, int adErrorCode) {
        // Sends at once if the page has already finished; otherwise onPageFinished sends it later.
        // Calls made after the event was sent only store the code.
        this.adErrorCode = adErrorCode;
        this.hasAdError = true;
        sendAdEvent(view);
    }

    public boolean isError() {
        return hasError;
    }
}
