/*
 * Fetches one page of Hubbl items over HTTP and turns each into a FeedMessage. fetch() builds the
 * URI through the overridable buildRequestUri(), issues a GET with its own timeouts, decodes the
 * JSON body with Gson and converts each data entry in order. Any non-200 status, malformed JSON,
 * empty result or unsuccessful flag ends in ParseException, while network errors propagate as
 * IOException.
 */
package com.evririo.lockscreen.plugins.rss.engine.hubbl;

import android.net.Uri;

import com.evririo.lockscreen.customization.NetworkFactory;
import com.evririo.lockscreen.plugins.rss.engine.FeedMessage;
import com.evririo.lockscreen.plugins.rss.engine.FeedSource;
import com.evririo.lockscreen.plugins.rss.engine.ParseException;
import com.evririo.lockscreen.utils.Logger;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

/**
 * Parser of the Hubbl JSON api.
 */
public class HubblFeedParser  implements FeedSource {

    private static final String TAG = HubblFeedParser.class.getSimpleName();
    protected final String baseUrl;

    public HubblFeedParser(String url) {
        this.baseUrl = url;
    }

    @Override
    public List<FeedMessage> fetch() throws IOException, ParseException {
        final Uri reqUrl = buildRequestUri();
        Logger.d(TAG, String.format("parse: reqUrl=%s", reqUrl));

        final Request request = new Request.Builder()
                .url(reqUrl.toString())
                .get()
                .build();
        // Derives a client from the shared one with a 15 s connect timeout and 20 s read and write
        // timeouts, and the shared client keeps its own settings.
        final okhttp3.Response response = FirebasePerfOkHttpClient.execute(NetworkFactory.getHttpClient().newBuilder()
                .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                        .readTimeout(20000L, TimeUnit.MILLISECONDS).writeTimeout(20000L, TimeUnit.MILLISECONDS).build()
                .newCall(request));

        if (response.code() != HttpURLConnection.HTTP_OK) {
            // The body is closed on every path: here before the early throw, and below in finally
            // whether or not Gson succeeds.
            response.body().close();
            throw new ParseException(response.message());
        }
        final Response hubblResponse;
        try {
            hubblResponse = new Gson().fromJson(response.body().charStream(), Response.class);
        } catch (final JsonParseException e) {
            throw new ParseException(e);
        } finally {
            response.body().close();
        }

        final List<FeedMessage> res = new ArrayList<>();

        // An empty body makes fromJson return null, which lands here as "response is empty".
        if (hubblResponse == null || hubblResponse.getResult() == null) {
            throw new ParseException("response is empty");
        } else if (!hubblResponse.getResult().getSuccessFlag() ||
                hubblResponse.getResult().getData() == null) {
            throw new ParseException("response is unsuccessful: " +
                    hubblResponse.getResult());
        }

        // One item that fails in toMessage, such as one with no caption, aborts the whole fetch
        // and no messages are returned.
        for (final Item item : hubblResponse.getResult().getData()) {
            res.add(item.toMessage());
        }
        return res;
    }

    /**
     * Builds the request uri
     *
     * @return the base url as uri
     */
    protected Uri buildRequestUri() {
        return Uri.parse(baseUrl);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()  + "[baseUrl=" + baseUrl + ", " + super.toString() + "]";
    }
}
