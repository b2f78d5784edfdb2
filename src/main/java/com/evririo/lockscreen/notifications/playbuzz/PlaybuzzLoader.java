package com.evririo.lockscreen.notifications.playbuzz;

import android.net.Uri;

import com.evririo.lockscreen.ExecutorsController;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlaybuzzLoader {

    private PlaybuzzFetchTask.PlaybuzzCallback callback;

    public PlaybuzzLoader(PlaybuzzFetchTask.PlaybuzzCallback callback) {
        this.callback = callback;

    }

    /**
     * A null input is ignored and the callback is never called. Non-evririo URIs are fetched as
     * given, with no extras.
     */
    public void load(String uriString) {
        if (uriString == null) {
            return;
        }

        Uri uri = Uri.parse(uriString);
        Map<String,String> extraParams = null;

        // A evririo URI carries the real URL in its "url" parameter and "key=value" pairs
        // separated by ";" in "extraParams". Example: "a=1;b;c=x=y" gives {a=1, b="", c="x=y"}.
        if ("evririo".equals(uri.getScheme())) {
            uriString = uri.getQueryParameter("url");
            String extras = uri.getQueryParameter("extraParams");
            if (extras != null && !extras.isEmpty()) {
                // LinkedHashMap keeps the pair order for the appended query. A repeated key keeps
                // its first position and takes its last value.
                extraParams = new LinkedHashMap<>();
                for (String param : extras.split(";")) {
                    String[] split = param.split("=", 2);
                    String key = split[0];
                    String value = split.length == 1 ? "" : split[1];
                    extraParams.put(key, value);
                }
            }
        }

        PlaybuzzFetchTask fetchTask = new PlaybuzzFetchTask(uriString, callback, extraParams);
        ExecutorsController.INSTANCE.SERIAL_EXECUTOR.submit(fetchTask);
    }
}
