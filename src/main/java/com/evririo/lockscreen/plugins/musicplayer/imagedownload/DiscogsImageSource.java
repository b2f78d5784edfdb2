/*
 * Finds an image URL for an artist or album with two requests to the Discogs database API. The
 * first is a search, and its first result gives a resource URL. The second fetches that resource,
 * and its first image gives the image URL. Both requests carry the key and secret as query
 * parameters and go through VolleySyncLoader's sync call. Exceptions from either step are logged
 * rather than thrown.
 */
package com.evririo.lockscreen.plugins.musicplayer.imagedownload;

import android.net.Uri;

import com.evririo.lockscreen.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscogsImageSource implements ImageSource {

    private static final String TAG = DiscogsImageSource.class.getSimpleName();

    private static String baseUrl = "https://api.discogs.com/database/";
    private static String apiKey = "YOUR_DISCOGS_KEY";
    private static String apiSecret = "YOUR_DISCOGS_SECRET";
    private static String QUERY = "search?q=";
    private static String ARTIST = "artist";
    private static String ALBUM = "release";

    @Override
    public String getImageUri(String string, ImageSearcher.Type type) {

        // Uri.encode escapes spaces and reserved characters, so "Abbey Road" becomes
        // "Abbey%20Road" and cannot break the query string.
        string = Uri.encode(string);
        String imageSync = null;
        try {
            imageSync = searchImageUrl(string, type);
            imageSync = getImageUrlFromRelease(imageSync);
        } catch (Exception e) {
            Logger.e(TAG, "getImageUriSync (name = " + string + ")", e);
        }
        return imageSync;
    }

    private String getImageUrlFromRelease(String releaseUrl) throws JSONException {
        releaseUrl = signUrl(releaseUrl);
        String json = fetchJson(releaseUrl);
        return parseImageUrl(json);
    }

    private String parseImageUrl(String json) throws JSONException {
        // Throws JSONException when the images array is missing or empty, and only the first image
        // is used.
        return new JSONObject(json).getJSONArray("images").getJSONObject(0).getString("resource_url");
    }

    private String searchImageUrl(String string, ImageSearcher.Type type) throws JSONException {
        String url = buildSearchUrl(string, type);
        String json = fetchJson(url);
        return parseSearchResult(json);
    }

    private String parseSearchResult(String json) throws JSONException {
        try {
            return new JSONObject(json).getJSONArray("results").getJSONObject(0).getString("resource_url");
        } catch (JSONException e) {
            throw e;
        }
    }

    private String signUrl(String releaseUrl) {
        // The query starts with "?" because the resource URL from the search result is used
        // exactly as it came.
        return releaseUrl + "?key=" + apiKey + "&secret=" + apiSecret;
    }

    private String buildSearchUrl(String string, ImageSearcher.Type type) {
        StringBuilder builder = new StringBuilder(baseUrl);
        builder.append(QUERY);
        builder.append(string);
        builder.append("&type=");
        // Album, and any type other than Artist, searches releases; for example, Artist with
        // "Queen" gives the base plus "search?q=Queen&type=artist&key=...&secret=...".
        if (type == ImageSearcher.Type.Artist) {
            builder.append(ARTIST);
        } else {
            builder.append(ALBUM);
        }
        builder.append("&key=" + apiKey);
        builder.append("&secret=" + apiSecret);
        return builder.toString();
    }

    private String fetchJson(String url) {
        return VolleySyncLoader.getJsonSync(url);
    }
}
