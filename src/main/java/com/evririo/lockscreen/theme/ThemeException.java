package com.evririo.lockscreen.theme;

/**
 * A theme could not be created or loaded.
 */
public class ThemeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ThemeException(String message, Throwable cause) {
        super(message, cause);
    }
}
