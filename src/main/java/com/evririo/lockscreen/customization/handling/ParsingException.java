package com.evririo.lockscreen.customization.handling;

/**
 * Thrown when the data of a setter can't be parsed.
 */
public class ParsingException extends Exception {

    public ParsingException(String message) {
        super(message);
    }

    public ParsingException(Throwable cause) {
        super(cause);
    }
}
