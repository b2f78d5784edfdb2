/*
 * Session2 holds no state, so sessions differ only by identity through inherited equals.
 */
package com.evririo.lockscreen.utils.session;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

/**
 * Something that provides a session
 */
public interface SessionProvider {

	final class Session2{

	}

	@AnyThread
	@NonNull
	Session2 getSession();

}
