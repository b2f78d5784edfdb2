package com.evririo.lockscreen.utils;

/**
 * Failure of a data access object to read or write its store.
 */
public class DAOException extends Exception {

    public DAOException(String message) {
        super(message);
    }

    public DAOException(Throwable cause) {
        super(cause);
    }
}
