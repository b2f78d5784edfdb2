package com.evririo.lockscreen.pushmessaging.actions;

/**
 * Thrown when a push action fails to execute, e.g. its activity cannot be started.
 * <p>Unlike {@link com.evririo.lockscreen.customization.handling.VerificationException} it does not
 * mean that the action is invalid, only that carrying it out failed.
 */
public class ActionException extends Exception {

    public ActionException(Throwable cause) {
        super(cause);
    }
}
