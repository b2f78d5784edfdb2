/*
 * An IOException type used as the failure type of the data-access calls, with factories that
 * either wrap a throwable or take an error body's text as the message.
 */
package com.evririo.lockscreen.dataaccess.calls;

import com.evririo.lockscreen.utils.KeepClass;

import java.io.IOException;

import okhttp3.ResponseBody;

public class DataAccessException extends IOException implements KeepClass {
    public DataAccessException(final Throwable cause) {
        super(cause);
    }

    public DataAccessException() {
        super();
    }

    public DataAccessException(final String detailMessage) {
        super(detailMessage);
    }

    public DataAccessException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public static DataAccessException from(final Throwable cause) {
        return new DataAccessException(cause);
    }

    /**
     * Reads the whole body as the message; if reading it throws, that IOException becomes the
     * cause instead.
     */
    public static DataAccessException from(final ResponseBody body) {
        try {
            final DataAccessException result = new DataAccessException(body.string());
            return result;
        } catch (IOException exception) {
            final DataAccessException result = new DataAccessException(exception);
            return result;
        }
    }

}
