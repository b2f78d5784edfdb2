/*
 * Base for HTTP requests whose response body is parsed by a subclass. makeRequest builds an OkHttp
 * request and sends it through the shared client wrapped by Firebase performance tracing. It
 * rejects any status but 200, streams the body into processResponse and logs the status and
 * elapsed time. After a request returns, the subclass exposes its parsed value through getResult.
 */
package com.evririo.lockscreen.utils;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.customization.NetworkFactory;
import com.evririo.lockscreen.utils.transport.HttpException;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ResponseProcessor<T> {

    private static final String TAG = ResponseProcessor.class.getSimpleName();

    /**
     * Set only when a response carries Content-Length, and clamped to 0 when that value is
     * negative. A response without the header keeps the value from the previous request.
     */
    protected int contentLength = 0;

    public enum HttpMethod {
        GET,
        POST
    }

    /**
     * The caller closes the stream right after this returns, so implementations must finish
     * reading first. contentEncoding is null when the header is absent.
     */
    public abstract void processResponse(InputStream inputStream, String contentEncoding) throws ProcessingResponseException;
    public abstract T getResult();

    public void fetch(@NonNull URL url) throws IOException, ProcessingResponseException {
        // A plain GET with no extra headers.
        makeRequest(url, Collections.emptyList(), HttpMethod.GET);
    }

    public void makeRequest(@NonNull URL url,
            @NonNull List<NameValuePair> headers,
            @NonNull HttpMethod httpMethod) throws IOException, ProcessingResponseException {
        final long startTime = System.nanoTime();

        Request.Builder requestBuilder;
        try {
            requestBuilder = new Request.Builder().url(url);
        } catch (IllegalArgumentException e) {
            // OkHttp rejects a URL it can't use with IllegalArgumentException. Rewrapping it as
            // IOException lets callers handle it like any network failure.
            throw new IOException("error for url=" + url, e);
        }

        switch (httpMethod) {
            // For POST the pairs become form fields in the body, not headers. Every other method
            // sends a GET with each pair as a request header.
            case POST:
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (NameValuePair nvp : headers) {
                    formBuilder.add(nvp.getName(), nvp.getValue());
                }
                requestBuilder.post(formBuilder.build());
                break;
            default:
                requestBuilder.get();
                for (NameValuePair nvp : headers) {
                    requestBuilder.addHeader(nvp.getName(), nvp.getValue());
                }
        }
        // executeRequest throws on any failure, so this log line only runs after a 200 response
        // has been fully processed.
        final int statusCode = executeRequest(requestBuilder.build());
        Logger.d(TAG, String.format("makeRequest finished. url=[%s] responseCode=%d execTime=%d ms",
                url, statusCode, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)));
    }

    private int executeRequest(Request request) throws IOException, HttpException, IllegalStateException, ProcessingResponseException {
        final Response response = FirebasePerfOkHttpClient.execute(NetworkFactory.getHttpClient().newCall(request));
        final int responseCode = response.code();
        final List<String> contentLengthHeaders = response.headers("Content-Length");
        // Get the content length if possible
        if (contentLengthHeaders.size() > 0) {
            // Only the first Content-Length value is used. A non-numeric value makes parseInt
            // throw NumberFormatException.
            contentLength = Integer.parseInt(contentLengthHeaders.get(0));
            if (contentLength < 0) {
                contentLength = 0;
            }
        }

        // Only exactly 200 counts as success, so other 2xx codes such as 204 also throw.
        if (200 != responseCode) {
            // trying to close body to unlock resources
            response.body().close();
            throw new HttpException("Server response code: " + responseCode);
        }

        if (response.body() == null) {
            throw new HttpException("no response entity");
        }

        // Get the content encoding and hand the body stream to the subclass.
        final String encoding = response.header("Content-Encoding");
        // The finally block closes the body even when processResponse throws, which releases the
        // connection.
        try {
            processResponse(response.body().byteStream(), encoding);
        } finally {
            response.body().close();
        }
        return responseCode;
    }

    public static class ProcessingResponseException extends Exception {

        private static final long serialVersionUID = -7022894557549394180L;

        public ProcessingResponseException(Throwable cause) {
            super(cause);
        }

        public ProcessingResponseException(String message) {
            super(message);
        }
    }

}
