package com.evririo.lockscreen.customization.handling;

/**
 * Thrown when data from the server, a push message or a store fails its verification.
 */
public class VerificationException extends Exception {

    public VerificationException(String message) {
        super(message);
    }

    public VerificationException(Throwable cause) {
        super(cause);
    }

    public VerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
