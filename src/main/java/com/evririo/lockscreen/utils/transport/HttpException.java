/*
 * IOException subtype that adds nothing but a message-only constructor.
 */
package com.evririo.lockscreen.utils.transport;

import java.io.IOException;

public class HttpException extends IOException {
    public HttpException(final String message) {
        super(message);
    }
}
