/*
 * Contract for judging an HTTP response and reacting when a URL fails.
 */
package com.evririo.lockscreen.customization;

import okhttp3.Response;

interface UrlFailureHandler {

    boolean isResponseAccepted(Response response);

    boolean handleFailure(String url, Response response);
}
