package com.evririo.lockscreen.customization.handling;

/**
 * Internal interface used to denote that an object can be verified.
 */
public interface Verifiable {

    /**
     * Run the verification step
     * @throws VerificationException if the object has, at this moment, an invalid state
     */
    void verify() throws VerificationException;
}
