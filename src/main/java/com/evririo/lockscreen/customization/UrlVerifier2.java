/*
 * Checks a URL by posting to a verification address built from it and letting a UrlValidator judge
 * the response body. verifyUrl blocks on the HTTP call and turns every exception into an
 * unverified result that carries that exception.
 */
package com.evririo.lockscreen.customization;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.debug.Span;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

public class UrlVerifier2 {

    private static final String TAG = UrlVerifier2.class.getSimpleName();

    private final UrlValidator urlHelper;
    private final Call.Factory httpClientFactory;

    public UrlVerifier2(@NonNull UrlValidator urlHelper, Call.Factory httpClientFactory) {
        this.urlHelper = urlHelper;
        this.httpClientFactory = httpClientFactory;
    }


    /**
     * Executes the request synchronously, so it must run off the main thread.
     */
    @WorkerThread
    public VerificationResult verifyUrl(String url) {
        VerificationResult verificationResult;
        Span span = Span.getNullSpan();
        try {
            // A null url is turned into an exception so that it ends in the catch block as a
            // failed result instead of escaping.
            if (url == null) {
                throw new NullPointerException("url is null");
            }
            String urlForVerification = urlHelper.buildVerificationUrl(url);
            // The request carries an empty form body so that it can be sent as a POST.
            FormBody cacheControl = new FormBody.Builder().build();
            Request request = new Request.Builder().url(urlForVerification).post(cacheControl).build();

            Logger.d(TAG, "connecting to " + urlForVerification);

            // The Firebase performance wrapper records network timing for this call, which runs
            // synchronously on the supplied call factory.
            Response response = FirebasePerfOkHttpClient.execute(httpClientFactory.newCall(request));
            verificationResult = urlHelper.verifyUrl(response.body().string());
        } catch (Exception e) {
            Logger.w(TAG, "url failed to verify", e);
            verificationResult = new VerificationResult(false, e);
        } finally {
            span.done();
        }
        Logger.debugFormat(TAG, "url %s verification result %s", url, verificationResult);
        return verificationResult;
    }



    /**
     * Holds the verified flag and, for failures caught in verifyUrl, the exception that ended the
     * attempt.
     */
    public static class VerificationResult {
        private final boolean verified;
        private final Exception error;

        public VerificationResult(boolean verified, Exception error) {
            this.verified = verified;
            this.error = error;
        }

        public boolean isVerified() {
            return verified;
        }

        public Exception getError() {
            return error;
        }

        @Override
        public String toString() {
            return String.format("is verified: %s, error: %s", verified, error);
        }
    }
}
