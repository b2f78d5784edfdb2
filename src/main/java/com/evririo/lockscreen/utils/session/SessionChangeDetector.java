/*
 * Detects session replacement: each check records the provider's current session and reports
 * whether it differs from the session seen at the previous check.
 */
package com.evririo.lockscreen.utils.session;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicReference;

public class SessionChangeDetector implements SessionObserver {

	private final AtomicReference<SessionProvider.Session2> lastSession = new AtomicReference<SessionProvider.Session2>();

	private final SessionProvider sessionProvider;

	public SessionChangeDetector(@NonNull SessionProvider sessionProvider) {
		this.sessionProvider = sessionProvider;
	}

	@AnyThread
	@Override
	public boolean hasChanged() {
		SessionProvider.Session2 session = sessionProvider.getSession();
		// Atomic swap; the first call compares against null and so reports a change.
		SessionProvider.Session2 s = lastSession.getAndSet(session);
		return !session.equals(s);
	}
}
