/*
 * Talks to a high score server over HTTP and holds per-event callbacks that the app fires into
 * themes. Score uploads and score queries are queued as tasks on a shared executor. Each task
 * builds its URL from the configured server address, the game name and the user's identifier, and
 * sends it through makeServiceCall, which returns the response body or null. Query results reach
 * the caller through IHighScoreCallback on the executor thread and are also reported to analytics.
 * The callback map is separate from the network path: setGenericCallback registers,
 * fireKeyPressedEvent dispatches synchronously and clearGenericCallbacks empties it.
 */
package com.evririo.lockscreen.highscore;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.customization.NetworkFactory;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.viewbinding.GenericCallbackInterface;
import com.evririo.lockscreen.viewbinding.util.highscores.HallOfFameResponse;
import com.evririo.lockscreen.viewbinding.util.highscores.IHighScoreCallback;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the high score server used by themes, which also dispatches generic callback events to them.
 */
public class HighScoreClient {
    private final static String TAG = HighScoreClient.class.getSimpleName();
    /**
     * Static, so uploads and queries from every instance run through the same executor.
     */
    private final static ExecutorService executor = ExecutorsController.INSTANCE.QUEUE_EXECUTOR;
    /**
     * Concurrent, so registration and dispatch may happen on different threads. Each event name
     * holds one callback, and a later registration replaces the earlier one.
     */
    private final Map<String, GenericCallbackInterface> genericCallbacks = new ConcurrentHashMap<String, GenericCallbackInterface>();

    private Context mContext;
    private final String serverUrl;

    public HighScoreClient(Context context) {
        this.mContext = context;

        // Paths are appended with no separator, so this value must end where the game name starts,
        // for example with a slash.
        serverUrl = mContext.getString(R.string.high_score_server);
    }

    public void updateHighScore(final String gameName, final String highScore) {
        Runnable scoreUploaderTask = new Runnable() {

            @Override
            public void run() {
                Logger.d(TAG, "ActiveThemeHelper.putRecord() - starts..");

                StringBuilder url = new StringBuilder();
                url.append(serverUrl);

                // With game "snake", identifier "u1" and score "120", the URL becomes the server
                // address followed by "snake/u1/120".
                url.append(gameName).append("/");
                url.append(getUserIdentifier()).append("/");
                url.append(highScore);

                Request.Builder builder = new Request.Builder().url(url.toString());
                // OkHttp requires a body for PUT, so an empty one is sent. The response is only
                // logged, and a failed upload is reported to no one.
                builder.put(RequestBody.create(null, ""));

                String serverResponse = makeServiceCall(builder);

                Logger.d(TAG, "ActiveThemeHelper.putRecord() - serverResponse: " + serverResponse);
            }
        };

        executor.submit(scoreUploaderTask);
    }

    public void retrieveBestScores(final String gameName,
                                   final IHighScoreCallback callback,
                                   final String gaCategory) {
        Runnable requestTask = new Runnable() {

            @Override
            public void run() {
                Logger.d(TAG, "ActiveThemeHelper.retrieveBestScores() - starts..");
                HallOfFameResponse data;

                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(serverUrl);

                urlBuilder.append(gameName).append("/");
                urlBuilder.append(getUserIdentifier()).append("/");

                String url = urlBuilder.toString();

                Logger.d(TAG, "Send to server: " + url);
                Request.Builder builder = new Request.Builder().url(url.toString());

                // A null result here (data disallowed, a network error or no body) makes Gson
                // return null below, which ends in notifyFailure.
                String serverResponse = makeServiceCall(builder.get());

                Logger.d(TAG, "ActiveThemeHelper.putRecord() - serverResponse: " + serverResponse);

                Gson parser = new Gson();
                try {
                    data = parser.fromJson(serverResponse, HallOfFameResponse.class);

                    if (data != null) {
                        Logger.d(TAG, "ActiveThemeHelper.retrieveBestScores() - gameName: "
                                      + data.getGameName()
                                      + " "
                                      + data.getUserRank() + " user score: "
                                      + Arrays.toString(data.getScores()));
                        // The callback runs on the executor thread, not the caller's, and before
                        // the analytics report.
                        callback.onFinishedLoading(data);
                        reportScores(data);
                    } else {
                        Logger.d(TAG, "data is null!!!");
                        notifyFailure();
                    }
                } catch (JsonSyntaxException e) {
                    Logger.d(TAG, "ActiveThemeHelper.retrieveBestScores() - exception occured!!! " + e);
                    notifyFailure();
                }
            }

            public void notifyFailure() {
                callback.onFinishedLoading(null);
            }

            private void reportScores(HallOfFameResponse data) {
                if (data != null) {
                    String userScore;
                    String bestScore;

                    // A missing rank or score is reported as the literal text "null". For example,
                    // scores holding one entry with score "900" and no user rank give best "900"
                    // and user "null".
                    if (data.getUserRank() != null && data.getUserRank().getUserRank() != null) {
                        userScore = data.getUserRank().getUserScore();
                    } else {
                        userScore = "null";
                    }
                    if (data.getScores() != null && data.getScores().length > 0 && data.getScores()[0] != null) {
                        bestScore = data.getScores()[0].getUserScore();
                    } else {
                        bestScore = "null";
                    }
                    GA google = GA.getInstance(mContext);
                    google.reportThemeHallOfFame(gaCategory, bestScore, userScore);
                }
            }
        };

        executor.submit(requestTask);
    }

    /**
     * Returns the body text whatever the HTTP status, or null when the connectivity receiver
     * disallows data, the call throws, or there is no body. It blocks, so it is only called from
     * executor tasks.
     */
    private String makeServiceCall(Request.Builder builder) {
        String response = null;

        if (ConnectivityStateReceiver.getInstance().isDataAllowed()) {
            try {
                Response resp =
                          FirebasePerfOkHttpClient.execute(NetworkFactory.getHttpClient().newCall(builder.build()));
                if (resp.body() != null) {
                    response = resp.body().string();
                }
            } catch (Exception e) {
                Logger.e(TAG, "makeServiceCall", e);
            }
        }

        return response;
    }
    
    private String getUserIdentifier() {
        String suidStr = IdentityManager.getInstance().getSuid();
        // The suid is preferred; the aid is used when the suid is null or empty.
        if (TextUtils.isEmpty(suidStr)) {
            return IdentityManager.getInstance().getAid();
        }
        
        return suidStr;
    }

    public void setGenericCallback(String eventName, GenericCallbackInterface callback) {
        genericCallbacks.put(eventName, callback);
    }

    /**
     * Dispatches on the caller's thread, and only if a callback is registered under
     * "keyPressedEvent", passing the value under "keyPressedExtra".
     */
    public void fireKeyPressedEvent(String extraValue) {
        String eventName = "keyPressedEvent";
        GenericCallbackInterface callback = genericCallbacks.get(eventName);
        if (callback != null) {
            Bundle data = new Bundle();
            data.putString("keyPressedExtra", extraValue);
            callback.onEvent(eventName, data);
        }
    }

    public void clearGenericCallbacks() {
        genericCallbacks.clear();
    }

    public int getFrameworkVersion() {
        return 1;
    }
}
