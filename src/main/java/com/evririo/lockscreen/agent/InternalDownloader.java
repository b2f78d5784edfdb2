/*
 * Downloads the upgrade APK itself over a plain URLConnection into the app's cache directory,
 * blocking the calling thread until the copy ends. It keeps no state beyond the base class keys.
 * Any exception along the way becomes a download failure.
 */
package com.evririo.lockscreen.agent;

import android.content.Context;
import android.content.SharedPreferences;

import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

final class InternalDownloader extends AbstractDownloader {
    private static final String TAG = InternalDownloader.class.getSimpleName();

    public InternalDownloader(Context context)
    {
        super(context);
    }

    /**
     * Consulted only when the file exists and the URL matches, so any such file counts as
     * finished. Since IN_PROGRESS is never returned, startDownload never reaches resumeDownload2
     * for this class.
     */
    @Override
    protected DownloadStatus checkDownloadStatus() {
        // For Internal downloader default status is completed.
        return DownloadStatus.DOWNLOAD_ALREADY_COMPLETED;
    }

    @Override
    protected void startNewDownload() {
        try {
            URL url = upgradeData.getUrl();
            // The 10-second limit applies to connecting and, separately, to each read.
            final int milliseconds = 10000;

            final URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(milliseconds);
            urlConnection.setReadTimeout(milliseconds);
            urlConnection.connect();

            // 100 KB input buffer; data is copied to the file in 4096-byte chunks.
            final int extendedBufferSize = 100 * 1024;

            final InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream(), extendedBufferSize);
            final File file = new File(getDownloadFilePath());
            try {
                final OutputStream out = new FileOutputStream(file);
                // The nested finally blocks close the output and then the input, even when a read
                // or write throws.
                try {
                    final byte[] buffer = new byte[4096];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                inputStream.close();
            }

            // change apk's file permissions
            final Process chmod = Runtime.getRuntime().exec("chmod 644 "
                    + file.getAbsolutePath());
            // The cache directory is private to the app, so the file is made readable to others;
            // waitFor makes sure this is done before the install is queued.
            chmod.waitFor();

            onDownloadSucceeded2();
        } catch (Exception e) {
            Logger.w(TAG, e);
            // The base handler deletes the partial file and reports the root-cause message.
            onDownloadFailed2(GA.getRootCauseMessage(e));
        }
    }

    @Override
    protected final void resumeDownload2() {
        // manual download cannot be resumed if interrupted. must be restarted
        Assert.assertTrueLegacy(false, "manual download doesn't support resume!");
    }

    @Override
    protected final void loadExtraState(SharedPreferences sharedPreferences) {
    }

    @Override
    protected final void saveExtraState(SharedPreferences.Editor editor) {
    }

    @Override
    protected final void clearExtraState(SharedPreferences.Editor editor) {
    }

    @Override
    protected final String getDownloadFilePath()
    {
        return mContext.getCacheDir() + File.separator + mFileName;
    }

    @Override
    public String getName() {
        return "Internal";
    }
}
