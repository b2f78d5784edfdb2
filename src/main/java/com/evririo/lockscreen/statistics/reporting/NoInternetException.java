/*
 * IOException with a message only, thrown by SyncWorker when data use is not allowed.
 */
package com.evririo.lockscreen.statistics.reporting;

import com.evririo.lockscreen.utils.KeepClass;

import java.io.IOException;

public class NoInternetException extends IOException implements KeepClass {
    public NoInternetException(final String message) {
        super(message);
    }
}
