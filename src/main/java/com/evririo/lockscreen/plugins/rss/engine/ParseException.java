package com.evririo.lockscreen.plugins.rss.engine;

/**
 * A feed source answered with something that can't be read as a feed.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
