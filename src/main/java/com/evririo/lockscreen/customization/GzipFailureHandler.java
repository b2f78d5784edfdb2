/*
 * Recognises one server failure, a 400 response whose message is MALFORMED_GZIP. When it occurs,
 * the stored zip-requests flag is switched off and the failed request is reported to analytics.
 * isResponseAccepted decides whether a response is that failure, and handleFailure does the
 * disabling and always reports the failure as handled.
 */
package com.evririo.lockscreen.customization;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.Resource;

import okhttp3.Response;

/**
 * Disables zip requests when the server reports a malformed gzip body.
 */
final class GzipFailureHandler implements UrlFailureHandler {
    private static final String TAG = GzipFailureHandler.class.getSimpleName();

    private final GA analytics;
    private Resource<Boolean> zipEnabled;

    public GzipFailureHandler(final GA ga) {
        this(ga, Application.getInstance().getSettings().settingsCache.zipRequestsEnabled);
    }

    /**
     * Lets a caller supply the flag instead of the one in the application's settings cache.
     */
    GzipFailureHandler(final GA ga, final Resource<Boolean> zipEnabled) {
        analytics = ga;
        this.zipEnabled = zipEnabled;
    }

    @Override
    public boolean isResponseAccepted(final Response response) {
        if (response != null) {
            Logger.debugFormat(TAG, "error code = %S, error message = %s", response.code(), response.message());
        }

        // A null response, any other status code, or status 400 with a different message all give
        // false.
        final boolean shouldHandle = response != null && response.code() == 400 && "MALFORMED_GZIP".equals(response.message());

        Logger.debugFormat(TAG, "should handle: %s", shouldHandle);
        return shouldHandle;
    }

    @Override
    public boolean handleFailure(final String request, final Response response) {
        // The response is not checked again here, and nothing in this class sets the flag back to
        // true once it is false.
        zipEnabled.set(false);
        Logger.d(TAG, "handleZipFailure() - zip request feature disabled!");

        analytics.reportConnectionFailedWithDetail("Zip error", request);

        return true;
    }
}
