/*
 * Injects a JavaScript snippet that dispatches a Start::ShowInterstitalAd custom event on the page
 * body, carrying the stored error code. It then latches, so later calls do nothing.
 */
package com.evririo.lockscreen.plugins.webview;

import android.support.annotation.Nullable;

import java.util.Locale;

import com.evririo.lockscreen.utils.Logger;

/**
 * Dispatches the interstitial ad event to the page of a {@link WebView}, at most once.
 */
public final class WebAdTrigger {

    public static final String TAG = WebAdTrigger.class.getCanonicalName();

    private boolean triggered = false;
    /**
     * Sent as detail.nativeAdError; the no-argument constructor keeps this default.
     */
    private int errorCode = -5;

    public WebAdTrigger() {
    }

    public WebAdTrigger(final int errorCode) {
        this.errorCode = errorCode;
    }

    public void triggerWebAd(@Nullable WebView webView) {
        // A null web view leaves the latch unset, so a later call can still fire.
        if(webView != null && !triggered) {
            Logger.d(TAG, "Magazine WebAd triggered, with error code: " + errorCode);
            // Locale.US keeps the %d digits ASCII in the script.
            webView.loadUrl(String.format(Locale.US,
                    "javascript:var event = new CustomEvent(\"Start::ShowInterstitalAd\", {detail: {nativeAdError: %d}});" +
                            "document.body.dispatchEvent(event);", errorCode));
            triggered = true;
        }
    }

    public boolean isTriggered() {
        return triggered;
    }

    public interface WebAdTriggerListener {
        boolean canHandleTrigger();
        void dispatchWebAdTrigger(WebAdTrigger trigger);
    }
}
