package com.evririo.lockscreen.utils.session;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.Logger;

/**
 * Stores a global session, which is replaced by a new one on reset.
 */
public class SessionManager implements SessionProvider {

	/**
	 * volatile so getSession, which is not synchronized, sees the newest session from any thread.
	 */
	private volatile Session2 session = new Session2();
	@AnyThread
	public synchronized void resetSession() {
		Logger.log("Sessions", "resetSession");
		this.session = new Session2();
	}

	@AnyThread
	@NonNull
	@Override
	public Session2 getSession() {
		return this.session;
	}
}
