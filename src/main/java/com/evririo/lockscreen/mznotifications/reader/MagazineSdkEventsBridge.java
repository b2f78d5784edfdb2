package com.evririo.lockscreen.mznotifications.reader;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.evririo.lockscreen.mznotifications.MagazineEventsListener;
import com.evririo.lockscreen.mznotifications.interstitials.InterstitialTrigger;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;

/**
 * JavaScript interface of the magazine web app ("MagazineSdkEventsBridge"): hands its content,
 * feed and article events to the listener and the reader. The page calls it on the web view's
 * bridge thread; view work is posted to the main thread.
 */
class MagazineSdkEventsBridge implements KeepClass {
    private static final String TAG = MagazineSdkEventsBridge.class.getSimpleName();

    private final Handler mainHandler;
    private final MagazineEventsListener eventsListener;
    private final ContentDisplayListener contentDisplayListener;
    private InterstitialTrigger webViewAdMediator;

    MagazineSdkEventsBridge(Context context, MagazineEventsListener eventsListener, MagazineReaderView reader) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.eventsListener = eventsListener;
        this.contentDisplayListener = reader;
    }

    void setWebViewAdMediator(InterstitialTrigger webViewAdMediator) {
        this.webViewAdMediator = webViewAdMediator;
    }

    @JavascriptInterface
    public void onContentDisplayed() {
        Logger.d(TAG, "onContentDisplayed");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                contentDisplayListener.onContentDisplayed();
                eventsListener.onContentDisplayed();
            }
        });
    }

    @JavascriptInterface
    public void onInitFeedsLoaded() {
        Logger.d(TAG, "onInitFeedsLoaded");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                eventsListener.onInitFeedsLoaded();
            }
        });
    }

    /**
     * @return true when the listener handled the click, so the page must not open the article
     */
    @JavascriptInterface
    public boolean onArticleClicked(String url) {
        Logger.d(TAG, "onArticleClicked: " + url);
        return eventsListener.onArticleClicked(url);
    }
}
