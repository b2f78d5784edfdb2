/*
 * Builds a verification URL from a server base URL and turns the JSON reply into a
 * VerificationResult.
 */
package com.evririo.lockscreen.customization;

import android.support.annotation.NonNull;

public interface UrlValidator {
    @NonNull
    String buildVerificationUrl(@NonNull String url);

    UrlVerifier2.VerificationResult verifyUrl(@NonNull String urlJson);
}
