/*
 * Used by DelegatingAuthenticator below API 23: every call does nothing, and isCanceled always
 * answers false.
 */
package com.evririo.lockscreen.security.fingerprint;

public class NoOpAuthenticator implements AuthenticationDelegate {
    @Override
    public void startAuthentication() {
        // NO OP
    }

    @Override
    public void stopAuthentication() {
        // NO OP
    }

    @Override
    public void dismiss() {
        // NO OP
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}
