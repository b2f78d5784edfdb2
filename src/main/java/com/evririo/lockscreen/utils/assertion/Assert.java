package com.evririo.lockscreen.utils.assertion;

import android.os.Looper;

import com.evririo.lockscreen.utils.Logger;

/**
 * Class supports assertions. Failed assertions are logged as an exception with complete stack trace.
 */
public class Assert {

    /**
     * Log tag for failed assertions.
     */
    private static final String TAG = Assert.class.getSimpleName();

    // prevent instantiating
    private Assert() {
    }

    /**
     * Marks a point that should not be reached. Does nothing.
     */
    public static void assertNotReached() throws AssertionError {
    }

    /**
     * Marks a no-op point. Does nothing.
     */
    public static void assertNoOp() throws AssertionError {
    }

    /**
     * Assert that the caller is not on the main (UI) thread. Logs an error if it is.
     */
    public static void assertWorkerThread() throws AssertionError {
        assertTrue("must not be called on the main thread",
                Looper.getMainLooper().getThread() != Thread.currentThread());
    }

    /**
     * Make assertion with {@code false} expression and logs message to logcat
     *
     * @param message the assertion error message
     */
    public static void fail(String message) throws AssertionError {
        // Despite the throws clause, this only logs, and execution continues after the call.
        assertTrue(message, false);
    }

    /**
     * Assert that an expression is true. Logs an error if it is not.
     *
     * @param errorMessage the assertion error message
     * @param expression the expression to validate
     */
      public static void assertTrue(String errorMessage, boolean expression) throws AssertionError {
        // The error is created but never thrown. Creating it records the caller's stack trace for
        // the log.
        if (!expression) {
            AssertionError ex = new AssertionError(errorMessage);
            Logger.logThrowable(TAG, ex);
        }
    }

    /**
     * Assert that an expression is true. Logs an error if it is not.
     *
     * @param expression the expression to validate
     * @param errorMessage the assertion error message
     */
    @Deprecated
    public static void assertTrueLegacy(boolean expression, String errorMessage) throws AssertionError {
        // The arguments are in the reverse order of assertTrue.
        assertTrue(errorMessage, expression);
    }
}
