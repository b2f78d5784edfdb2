package com.evririo.lockscreen.utils.session;

import android.support.annotation.AnyThread;

/**
 * An object can be plugged into a long-running task to signify if the conditions have changed in such a way that any progress should be abandoned.
 */
public interface SessionObserver {

	/** @return true if changes have happened in the time since the observer was registered */
	@AnyThread
	boolean hasChanged();

}
