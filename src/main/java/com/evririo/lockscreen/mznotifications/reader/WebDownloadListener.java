/*
 * Hands each download the WebView starts to the system DownloadManager. It saves into the public
 * Downloads directory under a name guessed from the URL, Content-Disposition and MIME type, and
 * shows a notification during and after the download.
 */
package com.evririo.lockscreen.mznotifications.reader;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

public class WebDownloadListener implements DownloadListener {
    private Context mContext;

    public WebDownloadListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Example: a URL ending in report.pdf with no Content-Disposition is usually saved as
        // report.pdf.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
        // Lets the media scanner index the finished file.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        downloadManager.enqueue(request);
    }
}
