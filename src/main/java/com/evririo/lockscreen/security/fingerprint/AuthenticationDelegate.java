package com.evririo.lockscreen.security.fingerprint;

/**
 * Common contract for fingerprint listening, so callers need no API-level checks of their own.
 */
public interface AuthenticationDelegate {
    /**
     * Starts listening for fingerprint authentication.
     */
    void startAuthentication();

    /**
     * Stops listening for fingerprint authentication.
     */
    void stopAuthentication();

    /**
     * Dismisses any message shown to the user.
     */
    void dismiss();

    /**
     * Whether authentication was canceled.
     */
    boolean isCanceled();
}
