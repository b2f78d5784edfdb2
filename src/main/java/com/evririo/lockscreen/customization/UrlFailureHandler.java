package com.evririo.lockscreen.customization;

import okhttp3.aa;

/**
 * handleFailure returns true when the failure led to the server URL being changed.
 */
interface UrlFailureHandler {

    boolean isResponseAccepted(aa response);

    boolean handleFailure(String url, aa response);
}
