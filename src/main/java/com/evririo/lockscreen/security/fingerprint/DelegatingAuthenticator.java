/*
 * Chooses a fingerprint implementation once, in the constructor: SecurityHelper on API 23 and
 * later, NoOpAuthenticator below. Every interface call is forwarded to that choice, so callers
 * never check the API level themselves.
 */
package com.evririo.lockscreen.security.fingerprint;

import android.content.Context;
import android.os.Build;

public class DelegatingAuthenticator implements AuthenticationDelegate {

    public final AuthenticationDelegate delegate;

    public DelegatingAuthenticator(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            delegate = new SecurityHelper(context);
        } else {
            delegate = new NoOpAuthenticator();
        }
    }

    @Override
    public void startAuthentication() {
        delegate.startAuthentication();
    }

    @Override
    public void stopAuthentication() {
        delegate.stopAuthentication();
    }

    @Override
    public void dismiss() {
        if (delegate != null) {
            delegate.dismiss();
        }
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }
}
