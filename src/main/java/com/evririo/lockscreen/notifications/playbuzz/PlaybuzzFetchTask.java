/*
 * Fetches a JSON feed and reports its entries, or a failure, to a callback on the main thread.
 * processResponse streams the body with a JsonReader. It expects an object whose first key is
 * "items"; inside that it skips keys until one named "data" holds an array. Gson binds each array
 * element, and every element receives the same extra-parameter map given to the constructor.
 * Exceptions caught in run, such as the no-data check or a bad URL, go to error; with a null
 * callback nothing is posted.
 */
package com.evririo.lockscreen.notifications.playbuzz;

import android.os.Handler;
import android.os.Looper;

import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.utils.ResponseProcessor;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlaybuzzFetchTask extends ResponseProcessor implements Runnable {

    private String mUrl;
    private PlaybuzzCallback callback;
    private Handler mHandler;

    /**
     * May be null; the same map instance is attached to every parsed entity.
     */
    private Map<String, String> extraParams;

    public PlaybuzzFetchTask(String url, PlaybuzzCallback callback, Map<String, String> extraParams) {
        mUrl = url;
        this.callback = callback;
        this.extraParams = extraParams;
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public Object getResult() {
        return getEntries();
    }

    @Override
    public void run() {
        try {
            if (!ConnectivityStateReceiver.getInstance().isDataAllowed()) {
                throw new Exception("Connection not available");
            }

            URL url = new URL(mUrl);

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
        InputStreamReader buff = new InputStreamReader(inputStream);

        final List<PlaybuzzResponseEntity> entries = new ArrayList<>();

        try {
            com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(buff);
            // The first token must open an object; a body that starts with something else fails
            // here.
            reader.beginObject();

            String name = reader.nextName();
            // Only the first key is checked. {"items":{...}} passes, but
            // {"status":1,"items":{...}} is rejected.
            if (!name.equals("items")) {
                reader.close();
                throw new ProcessingResponseException("Bad server responce");
            }
            reader.beginObject();

            // If "items" holds no "data" key, the loop ends with an empty list, and the callback
            // still receives that empty list.
            while (true) {
                if (!reader.hasNext()) {
                    break;
                }

                name = reader.nextName();
                if (name.equals("data")) {
                    reader.beginArray();
                    readEntries(entries, reader);
                    // Reading stops right after the array's elements, and the reader is closed
                    // below, so later keys are never consumed.
                    break;
                }
                reader.skipValue();
                }
            reader.close();
            } catch (IOException e) {
            // Maps any stream-level IOException to the processing exception.
            throw new ProcessingResponseException("Bad server responce");
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onEntriesLoaded(entries);
            }
        });
    }

    /**
     * Binds elements one by one until the array ends; each must match the entity's field layout.
     */
    private void readEntries(List<PlaybuzzResponseEntity> entries, com.google.gson.stream.JsonReader reader) throws IOException {
        Gson gson = new Gson();
        while (reader.hasNext()) {
            PlaybuzzResponseEntity entity = gson.fromJson(reader, PlaybuzzResponseEntity.class);
            entity.setExtraParams(extraParams);
            entries.add(entity);
        }
    }


    public List<PlaybuzzResponseEntity> getEntries() {
        return null;
    }

    /**
     * As in the magazine task, a null callback means results and errors are dropped.
     */
    private void runOnMainThread(Runnable runnable) {
        if (callback != null) {
            mHandler.post(runnable);
        }
    }

    public interface PlaybuzzCallback {
        void onEntriesLoaded(List<PlaybuzzResponseEntity> entries);
        void error(Exception reason);
    }
}
