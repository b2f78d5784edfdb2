package com.evririo.lockscreen.plugins.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import com.evririo.lockscreen.utils.Logger;

/**
 * Hands a download that a page starts to the app that views its address (a browser or download manager).
 */
public class WebDownloadListener implements DownloadListener {

    private static final String TAG = WebDownloadListener.class.getSimpleName();

    private final Context context;

    public WebDownloadListener(Context context) {
        this.context = context;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "no app for download " + url);
        }
    }
}
