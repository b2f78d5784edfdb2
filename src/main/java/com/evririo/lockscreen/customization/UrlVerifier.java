/*
 * Builds the verification URL by appending the path segment "false" and the query verify=true to a
 * base URL. It treats a reply as verified only when the JSON parses into a RecommenderResponse
 * with an environment. Errors are captured in the result instead of being thrown.
 */
package com.evririo.lockscreen.customization;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.api.RecommenderResponse;

class UrlVerifier implements UrlValidator {

    private static final String TAG = UrlVerifier.class.getSimpleName();

    @NonNull
    @Override
    public String buildVerificationUrl(@NonNull String baseUrl) {
        // A base URL whose path is /api becomes one ending in /api/false?verify=true; any existing
        // query parameters are kept.
        return Uri.parse(baseUrl).buildUpon().appendPath("false").appendQueryParameter("verify", "true").build().toString();
    }

    @Override
    public UrlVerifier2.VerificationResult verifyUrl(@NonNull String urlJson) {
        Exception error = null;
        try {
            Logger.debugFormat(TAG, "verifyServerUrl() - verification json response = %s", urlJson);
            final RecommenderResponse recommenderResponse = GsonStore.getGson().fromJson(urlJson, RecommenderResponse.class);

            // A null parse result, as from empty input, or a response without an environment
            // counts as a failure with its own error message.
            if (recommenderResponse == null || recommenderResponse.getEnvironment() == null) {
                error = new Exception("response is not a valid recommendation object");
            }
        } catch (Exception e) {
            error = e;
            Logger.w(TAG, "verify() - failed to verify url", error);
        }
        // The result is verified exactly when no error was found, and it carries that error
        // otherwise.
        return new UrlVerifier2.VerificationResult(error == null, error);
    }
}
