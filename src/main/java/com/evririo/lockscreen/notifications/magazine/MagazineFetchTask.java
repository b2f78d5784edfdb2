/*
 * Downloads a JSON array of magazine entries and reports the result to a callback on the main
 * thread. run refuses to continue when data use is not allowed, fills user data into the URL
 * through the replace helper, and passes the URL to the inherited fetch. processResponse parses
 * the stream with Gson, drops null elements and rejects an empty result. Any exception caught in
 * run is posted to the callback's error method. Both kinds of report go through a main-looper
 * handler and are skipped when the callback is null.
 */
package com.evririo.lockscreen.notifications.magazine;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.plugins.utils.ReplaceUrlHelper;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.ResponseProcessor;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MagazineFetchTask extends ResponseProcessor implements Runnable {

    private final static String TAG = MagazineFetchTask.class.getCanonicalName();

    private String mUrl;
    private MagazineCallback callback;
    private Handler mHandler;

    private ReplaceUrlHelper mReplaceUrlHelper;

    public MagazineFetchTask(String url, MagazineCallback callback) {
        mUrl = url;
        this.callback = callback;
        // The handler is bound to the main looper, so the task can be built on any thread and
        // still deliver results on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        mReplaceUrlHelper = ReplaceUrlHelper.getInstance();
    }

    @Override
    public Object getResult() {
        return getEntries();
    }

    @Override
    public void run() {
        try {
            // Throwing here sends the no-data case down the same error path as network failures.
            if (!ConnectivityStateReceiver.getInstance().isDataAllowed()) {
                throw new Exception("Connection not available");
            }

            // A malformed URL after substitution throws here and is reported through
            // callback.error.
            URL url = new URL(mReplaceUrlHelper.replaceUserData(mUrl));

            Logger.d(TAG, "Magazine notification url = " + url);

            fetch(url);
        } catch (final Exception e) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(e);
                }
            });
        }
    }

    @Override
    public void processResponse(InputStream inputStream, String url) throws ProcessingResponseException {
        // InputStreamReader without a charset uses the platform default to decode the body.
        BufferedReader buff = new BufferedReader(new InputStreamReader(inputStream));

        final List<MagazineResponseEntity> entries = new ArrayList<>();
        try {
            Gson gson = new Gson();
            MagazineResponseEntity[] responceArray = gson
                    .fromJson(buff, MagazineResponseEntity[].class);
            // Gson returns null when the body holds no JSON value, so the null check covers an
            // empty response.
            if ((responceArray != null)) {
                for (MagazineResponseEntity e : responceArray) {
                    if (e != null)
                        entries.add(e);
                }
            }
            // Both "[]" and "[null]" end up here, because null elements were skipped.
            if (entries.isEmpty()) {
                throw new ProcessingResponseException("empty response");
            }
        } catch (JsonSyntaxException e) {
            // Turns Gson syntax errors into the processing exception this method declares.
            throw new ProcessingResponseException(e);
        }

        // Success is posted only after parsing finishes without an exception; the posted runnable
        // captures the final list.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onEntriesLoaded(entries);
            }
        });

    }

    public List<MagazineResponseEntity> getEntries() {
        return null;
    }

    /**
     * With a null callback nothing is posted, so both success and error go unreported.
     */
    private void runOnMainThread(Runnable runnable) {
        if (callback != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * Callback of this class. Used to report results of the execution.
     *
     */
    public interface MagazineCallback {
        /**
         * This method is called when tasks successfully completed
         *
         * @param entries
         *            list of fetched entries
         */
        void onEntriesLoaded(@NonNull List<MagazineResponseEntity> entries);

        /**
         * This is called when task was failed
         *
         * @param reason
         *            the cause of the failure
         */
        void error(@NonNull Exception reason);
    }
}
